/*
 * Checks that Config.toString renders every section with the values set through its withers, and
 * that the value factories give a Left for inputs outside their range. The factories return an
 * Either, and right() unwraps accepted values so the whole config can be built in one expression.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Unwraps the accepted value of a factory's Either, keeping the config expression below
     * readable.
     */
    private static <T> T right(Either<Error, T> value) {
        return value.getRightOrThrow();
    }

    @Test
    public void toStringPrintsEverySectionWithItsValues() {
        final Config config = new Config(
                ConfigWithoutIntegration.Common.getDefault()
                        .withSandboxEnabled(true)
                        .withLogLevel(LogLevel.DEBUG)
                        .withLocaleOverride(right(LocaleInfo.create(Locale.GERMANY))),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                                right(ProjectId.create(77)),
                                right(LoginUuid.create("0b7c1a4e-2f1d-4a3b-9c8d-7e6f5a4b3c2d"))))
                        .withEvents(Config.Integration.Privonor.Events.newBuilder()
                                .withDefaultQueryPeriodMillis(250L)
                                .build()),
                ConfigWithoutIntegration.Payments.getDefault()
                        .withTheme(theme -> theme.withSize(ConfigWithoutIntegration.Payments.Theme.SIZE_LARGE)
                                .withStyle(ConfigWithoutIntegration.Payments.Theme.Style.forDark()))
                        .withPendingOrderStatusQueryRetryProfileOverride(new ConfigWithoutIntegration.Payments.RetryProfile.Uniform(
                                right(PositiveInteger.create(4)), right(PositiveInteger.create(250))))
                        .withRedirectTimeoutSecs(7)
                        .withRedirectButtonText("Back to game"),
                ConfigWithoutIntegration.Analytics.getDefault().withGameEngine("unity").withGameEngineVersion("6.0"));

        final String text = config.toString();

        // Only substrings are checked, so section order and extra lines do not matter;
        // Locale.GERMANY prints as de_DE, and the retry profile prints its two numbers in the
        // order they were given to Uniform.
        for (String expected : new String[]{
                "Common:", "Sandbox: true", "LogLevel: DEBUG", "LocaleOverride: de_DE",
                "Payments:", "RedirectTimeout: 7 sec(s)", "RedirectButtonText: 'Back to game'",
                "Uniform(maxNumAttempts=4 intervalMillis=250)", "Theme:",
                "Analytics:", "GameEngine: unity", "GameEngineVersion: 6.0",
                "Integration: Privonor"}) {
            // The message carries the whole printed text, so a failure shows what was actually
            // produced.
            assertTrue(expected + " in:\n" + text, text.contains(expected));
        }

        // A Payments without a theme still prints.
        assertTrue(ConfigWithoutIntegration.Payments.getDefault().withTheme((ConfigWithoutIntegration.Payments.Theme) null)
                .toString().contains("Theme:"));
    }

    @Test
    public void valueFactoriesRefuseWhatTheirNamesExclude() {
        // Each input sits just outside its factory's range: zero for project ids and positive
        // integers, a negative client id, a malformed UUID, the root locale with no language, and
        // a JWT string with only two dot-separated parts instead of the standard three.
        assertTrue(ProjectId.create(0).isLeft());
        assertTrue(LoginUuid.create("not-a-uuid").isLeft());
        assertTrue(OAuth2ClientId.create(-3).isLeft());
        assertTrue(PositiveInteger.create(0).isLeft());
        assertTrue(LocaleInfo.create(Locale.ROOT).isLeft());
        assertTrue(JWT.parse("a.b").isLeft());
    }
}
