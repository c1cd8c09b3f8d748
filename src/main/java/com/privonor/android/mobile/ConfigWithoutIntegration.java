/*
 * Holds an immutable configuration in three sections, general settings, payment-screen settings
 * and analytics tags, each reached through a getter on the outer object. Each section offers a
 * lazily created default instance and with-methods that build a new object, so a value is
 * customized by chaining calls such as getDefault().withX(..).withY(..) while the earlier objects
 * stay unchanged. Payments copies itself into a mutable ProxyState before each change. Choices
 * with several kinds (activity, image, close button, style, retry profile) are small class
 * families read back through instanceof-based fold methods, and the toString methods print nested
 * sections using separators and placeholders for unset values.
 */
package com.privonor.android.mobile;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Bundles one Common, one Payments and one Analytics section. The constructor is package-private,
 * so instances come from code in this package. The fields are final and never reassigned.
 */
public class ConfigWithoutIntegration
{
    protected final Common     common;
    protected final Payments   payments;
    protected final Analytics  analytics;

    ConfigWithoutIntegration(
            Common common,
            Payments payments,
            Analytics analytics)
    {
        this.common    = common;
        this.payments  = payments;
        this.analytics = analytics;
    }

    public Analytics getAnalytics()
    {
        return analytics;
    }

    public Common getCommon()
    {
            return common;
    }

    public Payments getPayments()
    {
            return payments;
    }

    @Override
    public String toString()
    {
        // The payments section must be non-null here, because its two-argument toString is called
        // directly; common and analytics go through string concatenation, which prints a null as
        // "null". Passing "\n  -> " and "  " makes each payments item start on its own arrowed
        // line and nests the theme items one level deeper, as "\n    -> ".
        return
            "Common:\n" +
            "  -> " + common + "\n" +
            "Payments:\n" +
            "  -> " + payments.toString("\n  -> ", "  ") + "\n" +
            "Analytics:\n" +
            "  -> " + analytics;
    }

    /**
     * Two free-form strings with no validation; both are null in the default instance, and
     * with-methods replace one of them at a time.
     */
    public final static class Analytics
    {
        private final String gameEngine;
        private final String gameEngineVersion;

        Analytics(
                String gameEngine,
                String gameEngineVersion)
        {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        /**
         * The JVM initializes DefaultHolder on the first call here, so the shared default is
         * created lazily and only once; every caller then gets the same object.
         */
        public static Analytics getDefault()
        {
            return DefaultHolder.instance;
        }

        public String getGameEngine()
        {
            return gameEngine;
        }

        public String getGameEngineVersion()
        {
            return gameEngineVersion;
        }

        @Override
        public String toString()
        {
            // Uses the same "\n  -> " separator as the outer toString, so standalone output lines
            // up with the nested form.
            return toString("\n  -> ");
        }

        public String toString(String separator)
        {
            // Builds two labelled lines and hands them, with the caller's separator, to
            // ListUtils.reduceToString; a null field appears as the text "null".
            return
                ListUtils.reduceToString(
                    List.of(
                        "GameEngine: " + gameEngine,
                        "GameEngineVersion: " + gameEngineVersion
                    ),
                    separator
                );
        }

        /**
         * Returns a new Analytics with only the engine replaced; this object is untouched, so
         * results must be kept or chained, e.g.
         * getDefault().withGameEngine(a).withGameEngineVersion(b).
         */
        public Analytics withGameEngine(
                String value)
        {
            return new Analytics(
                    value,
                    gameEngineVersion
            );
        }

        public Analytics withGameEngineVersion(
                String value)
        {
            return new Analytics(
                    gameEngine,
                    value
            );
        }

        /**
         * Holds the shared default with both strings null; it is created when getDefault first
         * touches this class.
         */
        private final static class DefaultHolder
        {
            public final static Analytics instance =
                    new Analytics(
                            null,
                            null
                    );
        }
    }

    /**
     * General and localization settings. Four settings are public final fields read directly,
     * while sandbox and locale settings are private and go through getters; all seven are final,
     * so a change always means a new Common.
     */
    public final static class Common
    {
        // General
        //
        private final boolean sandboxEnabled;

        /**
         * A null log level is accepted by the public constructor and would print as "null" in
         * toString.
         */
        public final LogLevel  logLevel;
        public final boolean   skipNonExistentProductsOnQuery;
        public final boolean   deferredAuthenticationEnabled;
        public final boolean   debugEnabled;

        // Localization
        //
        private final LocaleInfo localeOverride;
        private final boolean    fallbackToDeviceLocale;

        Common()
        {
            // Defaults: sandbox off, log level ERROR, skip non-existent products on, deferred
            // authentication on, debug off, no locale override, no fallback to the device locale.
            // The argument order must follow the seven-parameter constructor.
            this(
                false,
                LogLevel.ERROR,
                true, // SkipNonExistentProductsOnQuery
                true, // DeferredAuthentication
                false, // Debug
                null,
                false
            );
        }

        /**
         * Stores the arguments as given, without checks, so any combination including null
         * logLevel or null localeOverride is accepted.
         */
        public Common(
                boolean sandboxEnabled,
                LogLevel logLevel,
                boolean skipNonExistentProductsOnQuery,
                boolean deferredAuthenticationEnabled,
                boolean debugEnabled,
                LocaleInfo localeOverride,
                boolean fallbackToDeviceLocale)
        {
            this.sandboxEnabled                 = sandboxEnabled;
            this.logLevel                       = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.deferredAuthenticationEnabled  = deferredAuthenticationEnabled;
            this.debugEnabled                   = debugEnabled;
            this.localeOverride                 = localeOverride;
            this.fallbackToDeviceLocale         = fallbackToDeviceLocale;
        }

        public static Common getDefault()
        {
            return DefaultHolder.instance;
        }

        public Optional<LocaleInfo> getLocaleOverride()
        {
            // Wraps the nullable field so callers cannot read the missing-override case as a
            // LocaleInfo.
            return Optional.ofNullable(localeOverride);
        }

        public boolean isFallbackToDeviceLocale()
        {
            return fallbackToDeviceLocale;
        }

        public boolean isSandboxEnabled()
        {
            return sandboxEnabled;
        }

        @Override
        public String toString()
        {
            return toString("\n  -> ");
        }

        public String toString(String separator)
        {
            // Produces seven labelled lines in constructor order and hands them to
            // ListUtils.reduceToString with the caller's separator; only the locale override has a
            // placeholder ("n/a"), the others print their raw values.
            return
                ListUtils.reduceToString(
                    List.of(
                        "Sandbox: " + sandboxEnabled,
                        "LogLevel: " + logLevel,
                        "SkipNonExistentProductsOnQuery: " + skipNonExistentProductsOnQuery,
                        "DeferredAuthentication: " + deferredAuthenticationEnabled,
                        "Debug: " + debugEnabled,
                        "LocaleOverride: " + Optional.ofNullable(localeOverride).map(LocaleInfo::toString).orElse("n/a"),
                        "FallbackToDeviceLocale: " + fallbackToDeviceLocale
                    ),
                    separator
                );
        }

        /**
         * Each with-method passes every current field through the seven-argument constructor and
         * swaps in the new value at one position. Five of the seven parameters are booleans, so
         * putting the value in the wrong slot still compiles but silently changes another setting.
         */
        public Common withDebugEnabled(boolean value)
        {
            return new Common(
                    sandboxEnabled,
                    logLevel,
                    skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled,
                    value,
                    localeOverride,
                    fallbackToDeviceLocale
            );
        }

        public Common withDeferredAuthenticationEnabled(boolean value)
        {
            return new Common(
                    sandboxEnabled,
                    logLevel,
                    skipNonExistentProductsOnQuery,
                    value,
                    debugEnabled,
                    localeOverride,
                    fallbackToDeviceLocale
            );
        }

        public Common withFallbackToDeviceLocale(boolean value)
        {
            return new Common(
                    sandboxEnabled,
                    logLevel,
                    skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled,
                    debugEnabled,
                    localeOverride,
                    value
            );
        }

        /**
         * Passing null clears the override, which makes getLocaleOverride return an empty
         * Optional.
         */
        public Common withLocaleOverride(LocaleInfo value)
        {
            return new Common(
                    sandboxEnabled,
                    logLevel,
                    skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled,
                    debugEnabled,
                    value,
                    fallbackToDeviceLocale
            );
        }

        public Common withLogLevel(LogLevel value)
        {
            return new Common(
                    sandboxEnabled,
                    value,
                    skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled,
                    debugEnabled,
                    localeOverride,
                    fallbackToDeviceLocale
            );
        }

        public Common withSandboxEnabled(boolean value)
        {
            return new Common(
                    value,
                    logLevel,
                    skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled,
                    debugEnabled,
                    localeOverride,
                    fallbackToDeviceLocale
            );
        }

        public Common withSkipNonExistentProductsOnQuery(boolean value)
        {
            return new Common(
                    sandboxEnabled,
                    logLevel,
                    value,
                    deferredAuthenticationEnabled,
                    debugEnabled,
                    localeOverride,
                    fallbackToDeviceLocale
            );
        }

        /**
         * Created on the first getDefault call through the no-argument constructor, so it carries
         * the defaults listed there.
         */
        private final static class DefaultHolder
        {
            public final static Common instance =
                    new Common();
        }
    }

    public final static class Payments
    {
        /**
         * Orientation lock codes: 0 for portrait and 1 for landscape, listed in the
         * ActivityOrientationLock annotation.
         */
        public final static int ACTIVITY_ORIENTATION_LOCK_PORTRAIT  = 0;
        public final static int ACTIVITY_ORIENTATION_LOCK_LANDSCAPE = 1;

        /**
         * Redirect condition codes: 0, 1, 2 and (1 << 2) - 1 = 3, which has both lower bits set;
         * redirectConditionToString names exactly these four values.
         */
        public final static int REDIRECT_CONDITION_DISABLED               = 0;
        public final static int REDIRECT_CONDITION_SUCCESS                        = 1;
        public final static int REDIRECT_CONDITION_SUCCESS_OR_CANCELED =  1 << 1;
        public final static int REDIRECT_CONDITION_ANY                            = (1 << 2) - 1;

        /**
         * Boxed Integer fields let null stand for not set, which a primitive int could not
         * express.
         */
        private final URL     redirectUrl;
        private final Integer redirectTimeoutSecs;
        private final String  redirectButtonText;
        private final Integer redirectCondition;
        private final Theme   theme;
        private final CloseButton closeButton;
        private final Activity activity;
        private final Integer activityOrientationLock;
        private final String  customUserId;
        private final boolean buyButtonSolutionEnabled;

        private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;

        /**
         * Four activity kinds. System, WebView and CustomTabs carry no data and each has one
         * shared instance in its InstanceHolder; TrustedWebActivity carries an optional Image and
         * is created anew by each factory call.
         */
        public static abstract class Activity
        {
            public final static class WebView extends Activity
            {
                /**
                 * The JVM initializes this holder on the first forWebView call, so exactly one
                 * WebView is created.
                 */
                private final static class InstanceHolder
                {
                    public final static WebView instance = new WebView();
                }
            }

            public final static class System extends Activity
            {
                private final static class InstanceHolder
                {
                    public final static System instance = new System();
                }
            }

            public final static class CustomTabs extends Activity
            {
                private final static class InstanceHolder
                {
                    public final static CustomTabs instance = new CustomTabs();
                }
            }

            public final static class TrustedWebActivity extends Activity
            {
                /**
                 * Three image kinds for a TrustedWebActivity: a shared Default, a drawable id or a
                 * file path. Callers read them back through fold.
                 */
                public static abstract class Image
                {
                    public static Default forDefault()
                    {
                            // Default has a private constructor, so the instance in its holder is
                            // the only one that exists.
                            return Default.InstanceHolder.INSTANCE;
                    }

                    public static DrawableId forDrawableId(int id)
                    {
                            // Each call creates a new object; the id is stored as given, without
                            // checks.
                            return new DrawableId(id);
                    }

                    public static Filepath forFilepath(String path)
                    {
                            return new Filepath(path);
                    }

                    /**
                     * Checks the runtime type in the order DrawableId, Filepath, Default and calls
                     * the matching handler with the cast value (Default gets none). Any other
                     * subclass is logged through Logger.error and yields null, so the handlers are
                     * not called at all.
                     */
                    public <T> T fold(
                                    Function<DrawableId, T> onDrawableId,
                                    Function<Filepath, T> onFilepath,
                                    Supplier<T> onDefault)
                    {
                        if (this instanceof DrawableId)
                                return onDrawableId.apply((DrawableId) this);
                        else if (this instanceof Filepath)
                                return onFilepath.apply((Filepath) this);
                        else if (this instanceof Default)
                                return onDefault.get();
                        else {
                                Logger.error(Error.of("Unsupported activity type '%s'", this.getClass().getSimpleName()));
                                return null;
                        }
                    }

                    /**
                     * Carries no data; its private constructor keeps INSTANCE as the single
                     * object.
                     */
                    public final static class Default extends Image
                    {
                            private Default()
                            {
                            }

                            final static class InstanceHolder
                            {
                                    static final Default INSTANCE = new Default();
                            }
                    }

                    /**
                     * Holds an int drawable id exactly as passed to forDrawableId.
                     */
                    public final static class DrawableId extends Image
                    {
                            private final int id;

                            DrawableId(int id)
                            {
                                    this.id = id;
                            }

                            public int getId()
                            {
                                    return id;
                            }
                    }

                    /**
                     * Holds a path string exactly as passed to forFilepath; null is not rejected.
                     */
                    public final static class Filepath extends Image
                    {
                            private final String path;

                            Filepath(String path)
                            {
                                    this.path = path;
                            }

                            public String getPath()
                            {
                                    return path;
                            }
                    }
                }

                /**
                 * Null when the activity was built with forTrustedWebActivity(), so readers of
                 * getImage must allow for a missing image.
                 */
                private final Image image;

                TrustedWebActivity(Image image)
                {
                    this.image = image;
                }

                public Image getImage()
                {
                    return image;
                }
            }

            /**
             * The three data-free kinds return shared instances, so repeated calls give the same
             * object; the TrustedWebActivity factories below return a new object on each call.
             */
            public static System forSystem()
            {
                return System.InstanceHolder.instance;
            }

            public static WebView forWebView()
            {
                return WebView.InstanceHolder.instance;
            }

            public static CustomTabs forCustomTabs()
            {
                return CustomTabs.InstanceHolder.instance;
            }

            /**
             * Accepts null as well, which gives the same result as forTrustedWebActivity().
             */
            public final static TrustedWebActivity forTrustedWebActivityWithImage(TrustedWebActivity.Image image)
            {
                    return new TrustedWebActivity(image);
            }

            public final static TrustedWebActivity forTrustedWebActivity()
            {
                    return new TrustedWebActivity(null);
            }

            public boolean isSystem()
            {
                // The subclasses are final, so the instanceof check matches exactly that kind.
                return (this instanceof System);
            }

            public boolean isWebView()
            {
                return (this instanceof WebView);
            }

            public boolean isCustomTabs()
            {
                return (this instanceof CustomTabs);
            }

            public boolean isTrustedWebActivity()
            {
                    return (this instanceof TrustedWebActivity);
            }

            public <T> T fold(
                    Supplier<T> onSystem,
                    Supplier<T> onWebView,
                    Supplier<T> onCustomTabs,
                    Function<TrustedWebActivity, T> onTrustedWebActivity)
            {
                // Tests System, WebView and CustomTabs in that order; anything else is cast to
                // TrustedWebActivity. An Activity subclass other than these four would throw
                // ClassCastException at that cast.
                if (this.isSystem())
                    return onSystem.get();
                else if (this.isWebView())
                    return onWebView.get();
                else if (this.isCustomTabs())
                    return onCustomTabs.get();
                else
                    return onTrustedWebActivity.apply((TrustedWebActivity) this);
            }

            /**
             * Returns the mapper's result for a TrustedWebActivity and null for the other three
             * kinds, so a mapper that itself returns null cannot be told apart from a different
             * kind.
             */
            public <T> T mapIfTrustedWebActivity(Function<TrustedWebActivity, T> mapper)
            {
                return this.fold(
                        () -> null,
                        () -> null,
                        () -> null,
                        mapper
                );
            }
        }

        /**
         * Two visibility choices, each a shared singleton. A null close button in Payments means
         * not set and toString prints "<auto>".
         */
        public static abstract class CloseButton
        {
            protected CloseButton() {}

            public final static class Show extends CloseButton {
                static final Show instance = new Show();

                Show() {}

                @Override
                public boolean isVisible() {
                    return true;
                }
            }

            public final static class Hide extends CloseButton {
                static final Hide instance = new Hide();

                Hide() {}

                @Override
                public boolean isVisible() {
                    return false;
                }
            }

            /**
             * Show answers true and Hide answers false.
             */
            public abstract boolean isVisible();

            public static CloseButton show() {
                // Always the same Show instance, so identity comparison between two show() results
                // holds.
                return Show.instance;
            }

            public static CloseButton hide() {
                return Hide.instance;
            }
        }

        /**
         * SOURCE retention means the annotation exists only for compile-time lint checks of the 0
         * and 1 codes; at runtime any Integer is accepted.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                ACTIVITY_ORIENTATION_LOCK_PORTRAIT,
                ACTIVITY_ORIENTATION_LOCK_LANDSCAPE
        })
        public @interface ActivityOrientationLock {}

        /**
         * Also checked only at compile time. The four listed codes match the four cases of
         * redirectConditionToString.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                REDIRECT_CONDITION_DISABLED,
                REDIRECT_CONDITION_SUCCESS,
                REDIRECT_CONDITION_SUCCESS_OR_CANCELED,
                REDIRECT_CONDITION_ANY
        })
        public @interface RedirectCondition {}

        /**
         * Creating this default calls Theme.getDefault(), so Theme's own holder is initialized
         * first and the default Payments shares that Theme instance.
         */
        private static final class DefaultHolder
        {
            static final Payments instance =
                    new Payments();
        }

        Payments()
        {
            // Defaults: everything unset (null) except the shared default Theme, and the
            // buy-button solution off. The order follows the eleven-parameter constructor.
            this(
                    null,
                    null,
                    null,
                    null,
                    Theme.getDefault(),
                    null,
                    null,
                    null,
                    null,
                    false,
                    null
            );
        }

        /**
         * Maps the four condition codes to labels, e.g. 2 gives "successful_or_canceled" and 3
         * gives "any". Any other value, such as 5, gives an empty string instead of failing.
         */
        static String redirectConditionToString(int condition)
        {
                switch (condition) {
                case REDIRECT_CONDITION_DISABLED: return "none";
                case REDIRECT_CONDITION_SUCCESS: return "successful";
                case REDIRECT_CONDITION_SUCCESS_OR_CANCELED: return "successful_or_canceled";
                case REDIRECT_CONDITION_ANY: return "any";
                default: return "";
                }
        }

        /**
         * Stores all eleven values as given, without checks; null means unset for every reference
         * field.
         */
        public Payments(
                URL     redirectUrl,
                Integer redirectTimeoutSecs,
                String  redirectButtonText,
                Integer redirectCondition,
                Theme   theme,
                CloseButton closeButton,
                Activity activity,
                @ActivityOrientationLock Integer activityOrientationLock,
                String customUserId,
                boolean buyButtonSolutionEnabled,
                RetryProfile pendingOrderStatusQueryRetryProfileOverride)
        {
            this.redirectUrl      = redirectUrl;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.redirectCondition  = redirectCondition;
            this.theme = theme;
            this.closeButton = closeButton;
            this.activity            = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.customUserId = customUserId;
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
        }

        /**
         * Copies this object's eleven fields into a mutable ProxyState, lets the mutator change
         * it, then builds a fresh Payments from it; this object is never modified. A new Payments
         * field has to be copied in ProxyState's constructor and passed in toPayments, or every
         * with-call loses its value.
         */
        private Payments copyWith(Consumer<ProxyState> mutator)
        {
            ProxyState proxy = new ProxyState(this);
            mutator.accept(proxy);

            return proxy.toPayments();
        }

        public static Payments getDefault()
        {
            return DefaultHolder.instance;
        }

        public Activity getActivity()
        {
            return activity;
        }

        /**
         * May return null when no lock was set; isActivityOrientationLock handles that case.
         */
        public @ActivityOrientationLock Integer getActivityOrientationLock()
        {
            return activityOrientationLock;
        }

        public CloseButton getCloseButton() {
            return closeButton;
        }

        public String getCustomUserId()
        {
            return customUserId;
        }

        public RetryProfile getPendingOrderStatusQueryRetryProfileOverride()
        {
            return pendingOrderStatusQueryRetryProfileOverride;
        }

        public String getRedirectButtonText()
        {
            return redirectButtonText;
        }

        public @RedirectCondition Integer getRedirectCondition()
        {
            return redirectCondition;
        }

        public Integer getRedirectTimeoutSecs()
        {
            return redirectTimeoutSecs;
        }

        public URL getRedirectUrl()
        {
            return redirectUrl;
        }

        public Theme getTheme()
        {
            return theme;
        }

        public boolean isActivityOrientationLock(
                @ActivityOrientationLock int value)
        {
            // The null check must come first: comparing an Integer with an int unboxes it, which
            // throws NullPointerException on null. For example, with no lock set the result is
            // false, and with lock 1 and value 1 it is true.
            return activityOrientationLock != null &&
                    activityOrientationLock == value;
        }

        public boolean isBuyButtonSolutionEnabled() {
            return buyButtonSolutionEnabled;
        }

        /**
         * Each with-method below replaces one field through copyWith and keeps the other ten.
         * Passing null clears a reference field back to unset.
         */
        public Payments withActivity(
                Activity activity)
        {
            return copyWith(state -> {
                state.activity = activity;
            });
        }

        public Payments withActivityOrientationLock(
                @ActivityOrientationLock Integer value)
        {
            return copyWith(state -> {
                state.activityOrientationLock = value;
            });
        }

        public Payments withBuyButtonSolutionEnabled(
                boolean buyButtonSolutionEnabled) {
            return copyWith(state -> {
                state.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            });
        }

        public Payments withCloseButton(
                CloseButton closeButton) {
            return copyWith(state -> {
                state.closeButton = closeButton;
            });
        }

        public Payments withCustomUserId(
                String customUserId)
        {
            return copyWith(state -> {
                state.customUserId = customUserId;
            });
        }

        public Payments withPendingOrderStatusQueryRetryProfileOverride(
                RetryProfile pendingOrderStatusQueryRetryProfileOverride)
        {
            return copyWith(state -> {
                state.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
            });
        }

        public Payments withRedirectButtonText(
                String redirectButtonText)
        {
            return copyWith(state -> {
                state.redirectButtonText = redirectButtonText;
            });
        }

        public Payments withRedirectCondition(
                @RedirectCondition Integer redirectCondition)
        {
            return copyWith(state -> {
                state.redirectCondition = redirectCondition;
            });
        }

        public Payments withRedirectTimeoutSecs(
                Integer redirectTimeoutSecs)
        {
            return copyWith(state -> {
                state.redirectTimeoutSecs = redirectTimeoutSecs;
            });
        }

        public Payments withRedirectUrl(
                URL url)
        {
            return copyWith(state -> {
                state.redirectUrl = url;
            });
        }

        public Payments withTheme(
                Theme theme)
        {
            return copyWith(state -> {
                state.theme = theme;
            });
        }

        /**
         * The mutator receives the current theme, which is null if withTheme(null) was called
         * earlier, and its result is stored as is. For example, withTheme(t ->
         * t.withSize(Theme.SIZE_LARGE)) keeps the current style and sets size 2.
         */
        public Payments withTheme(Function<Theme, Theme> mutator)
        {
            return withTheme(mutator.apply(theme));
        }

        @Override
        public String toString()
        {
            // Uses ", " with no indent, so the output fits on one line except for the theme's own
            // line breaks.
            return toString(", ", "");
        }

        public String toString(String separator, String indent)
        {
            // Each line shows a placeholder when its field is null, except the timeout and button
            // text, which print "null sec(s)" and "'null'". indent only affects the theme block:
            // with indent "  " its items become "\n    -> Size: ..." and "\n    -> Style: ...".
            // Close button and activity show their class simple name, e.g. "Activity: CustomTabs".
            return
                ListUtils.reduceToString(
                    List.of(
                        "RedirectUrl: " + OptionalUtils.fold(
                            Optional.ofNullable(redirectUrl),
                            URL::toString,
                            () -> "<default>"
                        ),
                        "RedirectTimeout: " + redirectTimeoutSecs + " sec(s)",
                        "RedirectButtonText: '" + redirectButtonText + "'",
                        "RedirectCondition: " + Optional.ofNullable(redirectCondition).map(Payments::redirectConditionToString).orElse("<default>"),
                        "Theme:\n" +
                                indent + "  -> " + Optional.ofNullable(theme).map((t) -> t.toString("\n" + indent + "  -> ")).orElse("<default>"),
                        "CloseButton: " + Optional.ofNullable(closeButton).map((close) -> close.getClass().getSimpleName()).orElse("<auto>"),
                        "Activity: " + Optional.ofNullable(activity).map((act) -> act.getClass().getSimpleName()).orElse("<auto>"),
                        "ActivityOrientationLock: " + Optional.ofNullable(activityOrientationLock).flatMap((lock) -> {
                            switch (lock) {
                            case ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                return Optional.of("Portrait");
                            case ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                return Optional.of("Landscape");
                            default:
                                return Optional.empty();
                            }
                        }).orElse("<none>"),
                        "CustomUserId: " + Optional.ofNullable(customUserId).orElse("<none>"),
                        "UseBuyButtonSolution: " + buyButtonSolutionEnabled,
                        "PendingOrderStatusQueryRetryProfileOverride: " + (
                                pendingOrderStatusQueryRetryProfileOverride != null ?
                                        pendingOrderStatusQueryRetryProfileOverride.toString() :
                                        "<none>"
                        )
                    ),
                    separator
                );
        }

        /**
         * Size and style for the payment screen; both nullable, and null prints "<default>". Theme
         * is immutable, and withSize or withStyle return new objects.
         */
        public final static class Theme
        {
            /**
             * Sizes are numbered 0, 1 and 2 by adding one each time; sizeToString and the Size
             * annotation list the same three values.
             */
            public final static int SIZE_SMALL  = 0;
            public final static int SIZE_MEDIUM = SIZE_SMALL + 1;
            public final static int SIZE_LARGE  = SIZE_MEDIUM + 1;

            private final Integer size;
            private final Style   style;

            Theme()
            {
                // Both parts unset; this is the shape of the shared default theme.
                this(null, null);
            }

            public Theme(
                    Integer size,
                    Style   style)
            {
                this.size  = size;
                this.style = style;
            }

            public static Theme getDefault()
            {
                return DefaultHolder.instance;
            }

            /**
             * Returns "small", "medium" or "large" for 0, 1 or 2 and an empty string for any other
             * value.
             */
            static String sizeToString(int size)
            {
                    switch (size) {
                    case SIZE_SMALL: return "small";
                    case SIZE_MEDIUM: return "medium";
                    case SIZE_LARGE: return "large";
                    default: return "";
                    }
            }

            public Integer getSize()
            {
                return size;
            }

            public Style getStyle()
            {
                return style;
            }

            @Override
            public String toString()
            {
                return toString(", ");
            }

            public String toString(String separator)
            {
                // Produces two lines; for size 1 the first reads "Size: medium". The style line
                // shows the subclass name followed by its id in parentheses, so a custom style can
                // be told apart from the built-in ones.
                return
                    ListUtils.reduceToString(
                        List.of(
                            "Size: " + Optional.ofNullable(size).map(Theme::sizeToString).orElse("<default>"),
                            "Style: " + Optional.ofNullable(style).map((st) -> st.getClass().getSimpleName() + " (id=" + st.getId() + ")").orElse("<default>")
                        ),
                        separator
                    );
            }

            /**
             * Returns a new Theme with only the size replaced; null makes it unset again.
             */
            public Theme withSize(Integer size)
            {
                return new Theme(size, style);
            }

            public Theme withStyle(Style style)
            {
                return new Theme(size, style);
            }

            /**
             * A style is identified by its id string. Light and Dark are shared singletons with
             * fixed ids, and Custom carries whatever id the caller supplies.
             */
            public static abstract class Style
            {
                private final String id;

                protected Style(String id)
                {
                    this.id = id;
                }

                public final static class Custom extends Style
                {
                    Custom(String id)
                    {
                        super(id);
                    }
                }

                public final static class Light extends Style
                {
                    /**
                     * Single shared instance returned by forLight.
                     */
                    final static Light instance = new Light();

                    Light()
                    {
                        super("63295a9a2e47fab76f7708e1");
                    }
                }

                public final static class Dark extends Style
                {
                    final static Dark instance = new Dark();

                    Dark()
                    {
                        super("63295aab2e47fab76f7708e3");
                    }
                }

                public String getId()
                {
                    return id;
                }

                @Override
                public String toString()
                {
                    // Returns only the id, while Theme.toString adds the subclass name in front of
                    // it.
                    return getId();
                }

                public static Style forCustom(String id)
                {
                    // Creates a new Custom on each call and stores the id unchecked, so null or
                    // empty ids are accepted.
                    return new Custom(id);
                }

                public static Style forLight()
                {
                    return Light.instance;
                }

                public static Style forDark()
                {
                    return Dark.instance;
                }
            }

            /**
             * Compile-time only, like the other IntDef annotations; the size field itself is a
             * plain Integer.
             */
            @Retention(RetentionPolicy.SOURCE)
            @IntDef({
                Theme.SIZE_SMALL,
                Theme.SIZE_MEDIUM,
                Theme.SIZE_LARGE
            })
            public @interface Size {}

            /**
             * Created on the first getDefault call, with both size and style null.
             */
            private final static class DefaultHolder
            {
                public final static Theme instance =
                        new Theme();
            }
        }

        /**
         * A mutable mirror of all eleven Payments fields, used only inside copyWith so a
         * with-method can change one field before a new Payments is built.
         */
        private final static class ProxyState
        {
            public URL redirectUrl;
            public Integer redirectTimeoutSecs;
            public String redirectButtonText;
            public Integer redirectCondition;
            public Theme theme;
            public CloseButton closeButton;
            public Activity activity;
            public Integer activityOrientationLock;
            public String  customUserId;
            public boolean buyButtonSolutionEnabled;

            public RetryProfile pendingOrderStatusQueryRetryProfileOverride;

            /**
             * Copies references, so the new Payments shares the Theme, Activity, CloseButton, URL
             * and RetryProfile objects with the old one.
             */
            public ProxyState(Payments other)
            {
                this.redirectUrl            = other.redirectUrl;
                this.redirectTimeoutSecs    = other.redirectTimeoutSecs;
                this.redirectButtonText     = other.redirectButtonText;
                this.redirectCondition      = other.redirectCondition;
                this.theme = other.theme;
                this.closeButton = other.closeButton;
                this.activity               = other.activity;
                this.activityOrientationLock = other.activityOrientationLock;
                this.customUserId = other.customUserId;
                this.buyButtonSolutionEnabled = other.buyButtonSolutionEnabled;
                this.pendingOrderStatusQueryRetryProfileOverride = other.pendingOrderStatusQueryRetryProfileOverride;
            }

            public Payments toPayments()
            {
                // The arguments follow the Payments constructor order. Several neighbouring
                // parameters share a type, so a misordered pair still compiles but swaps settings.
                return new Payments(
                        redirectUrl,
                        redirectTimeoutSecs,
                        redirectButtonText,
                        redirectCondition,
                        theme,
                        closeButton,
                        activity,
                        activityOrientationLock,
                        customUserId,
                        buyButtonSolutionEnabled,
                        pendingOrderStatusQueryRetryProfileOverride
                );
            }
        }

        /**
         * Two retry kinds, Uniform and ExponentialBackout. Their values are stored as
         * PositiveInteger and unwrapped with getValue in the getters and in toString.
         */
        public static abstract class RetryProfile {
            <T> T fold(
                    Function<Uniform, T> onUniform,
                    Function<ExponentialBackout, T> onExponentialBackout
            ) throws IllegalStateException
            {
                // Dispatches on the runtime type; any subclass other than the two below throws
                // IllegalStateException instead of returning a value.
                if (this instanceof Uniform)
                    return onUniform.apply((Uniform) this);
                else if (this instanceof ExponentialBackout)
                    return onExponentialBackout.apply((ExponentialBackout) this);
                else
                    throw new IllegalStateException("Unexpected retry profile");
            }

            /**
             * An attempt limit plus one interval in milliseconds, both required; a null argument
             * only fails later, when a getter or toString calls getValue on it.
             */
            public final static class Uniform extends RetryProfile {
                private final PositiveInteger maxNumAttempts;
                private final PositiveInteger intervalMillis;

                public Uniform(
                        PositiveInteger maxNumAttempts,
                        PositiveInteger intervalMillis)
                {
                    this.maxNumAttempts = maxNumAttempts;
                    this.intervalMillis = intervalMillis;
                }

                public int getIntervalMillis()
                {
                    return intervalMillis.getValue();
                }

                public int getMaxNumAttempts()
                {
                    return maxNumAttempts.getValue();
                }

                @Override
                public String toString() {
                    // Formats the numbers with the device's default locale, e.g.
                    // "Uniform(maxNumAttempts=3 intervalMillis=500)" for the values 3 and 500.
                    return String.format(
                            Locale.getDefault(),
                            "%s(maxNumAttempts=%d intervalMillis=%d)",
                            this.getClass().getSimpleName(),
                            maxNumAttempts.getValue(),
                            intervalMillis.getValue()
                    );
                }
            }

            /**
             * Two required values (attempt limit and base interval) and two optional ones (maximum
             * interval and random extra delay); null marks an optional value as absent.
             */
            public final static class ExponentialBackout extends RetryProfile {
                private final PositiveInteger maxNumAttempts;
                private final PositiveInteger baseIntervalMillis;
                private final PositiveInteger maxIntervalMillis;
                private final PositiveInteger maxRandomExtraDelayMillis;

                public ExponentialBackout(
                        PositiveInteger maxNumAttempts,
                        PositiveInteger baseIntervalMillis,
                        PositiveInteger maxIntervalMillis,
                        PositiveInteger maxRandomExtraDelayMillis)
                {
                    this.maxNumAttempts             = maxNumAttempts;
                    this.baseIntervalMillis         = baseIntervalMillis;
                    this.maxIntervalMillis          = maxIntervalMillis;
                    this.maxRandomExtraDelayMillis  = maxRandomExtraDelayMillis;
                }

                /**
                 * The shorter constructors pass null for the values they omit, so the two-argument
                 * form leaves both optional limits absent.
                 */
                public ExponentialBackout(
                        PositiveInteger maxNumAttempts,
                        PositiveInteger baseIntervalMillis,
                        PositiveInteger maxIntervalMillis)
                {
                    this(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
                }

                public ExponentialBackout(
                        PositiveInteger maxNumAttempts,
                        PositiveInteger baseIntervalMillis)
                {
                    this(maxNumAttempts, baseIntervalMillis, null, null);
                }

                public int getBaseIntervalMillis()
                {
                    return baseIntervalMillis.getValue();
                }

                public Integer getMaxIntervalMillis()
                {
                    // Returns a boxed Integer so absence stays null, whereas the required values
                    // come back as plain ints.
                    return maxIntervalMillis != null ? maxIntervalMillis.getValue() : null;
                }

                public int getMaxNumAttempts()
                {
                    return maxNumAttempts.getValue();
                }

                public Integer getMaxRandomExtraDelayMillis()
                {
                    return maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : null;
                }

                @Override
                public String toString() {
                    return String.format(
                            Locale.getDefault(),
                            "%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
                            this.getClass().getSimpleName(),
                            maxNumAttempts.getValue(),
                            baseIntervalMillis.getValue(),
                            maxIntervalMillis != null ? maxIntervalMillis.getValue() : "<none>",
                            maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : "<none>"
                    );
                }
            }
        }
    }
}
