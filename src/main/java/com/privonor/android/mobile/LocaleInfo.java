package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A locale and, where its country has one, its currency.
 */
public final class LocaleInfo {
    @NonNull private final Locale locale;

    private LocaleInfo(@NonNull Locale locale) {
        this.locale = locale;
    }

    /**
     * A locale without a language gives a left Error.
     */
    public static Either<Error, LocaleInfo> create(Locale locale) {
        return Either.ofBoolean(locale != null && !locale.getLanguage().isEmpty(),
                () -> Error.of("Locale must have a language"),
                () -> new LocaleInfo(locale));
    }

    /**
     * The device's locale.
     */
    public static LocaleInfo getDefault() {
        return new LocaleInfo(Locale.getDefault());
    }

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    public Optional<NonEmptyString> getCurrencyCode() {
        try {
            return NonEmptyString.of(Currency.getInstance(locale).getCurrencyCode());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * For example de_DE.
     */
    @NonNull
    @Override
    public String toString() {
        return locale.toString();
    }
}
