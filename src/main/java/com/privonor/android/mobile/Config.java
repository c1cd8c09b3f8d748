/*
 * Builds configuration objects: Config adds an Integration to the common, payments and analytics
 * parts held by its superclass, and every with method returns a fresh object instead of changing
 * the current one. Integration has three branches. Auto holds a list of allowed integrations,
 * Privonor holds an Authentication and optional Events, and GooglePlay wraps another Integration
 * as its alternative in one of two variants. Consumers tell the branches apart through the fold
 * methods on Integration, GooglePlay and Authentication, which pick one handler by concrete type
 * or by the asForX methods. Events settings come only from a Builder, which fills in defaults when
 * build is called.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Copies made by the with methods share every unchanged part with the original by reference, so
 * two Configs can point at the same Common, Payments, Analytics or Integration object.
 */
public final class Config
        extends ConfigWithoutIntegration
{
    /**
     * Set once in the constructor and never checked for null; toString would throw
     * NullPointerException if it were null.
     */
    private final Integration integration;

    public Config(Common common, Integration integration, Payments payments, Analytics analytics)
    {
        // The superclass keeps common, payments and analytics, and the with methods below read
        // them back through the inherited fields.
        super(common, payments, analytics);
        this.integration = integration;
    }

    public Integration getIntegration()
    {
        return this.integration;
    }

    @Override
    public String toString()
    {
        // Only the simple class name is printed, so an Auto integration adds the line
        // "Integration: Auto". A GooglePlay variant shows as WithUserChoice or
        // WithAlternativeOnly, and nothing inside the integration, such as its authentication, is
        // printed.
        return super.toString() + "\nIntegration: " + this.integration.getClass().getSimpleName();
    }

    /**
     * Rebuilds the whole Config around the new analytics value; the other three parts are passed
     * along unchanged.
     */
    public Config withAnalytics(Analytics analytics)
    {
        return new Config(this.common, this.integration, this.payments, analytics);
    }

    /**
     * The updater receives the current analytics and its result goes through the plain overload,
     * so the new value can be derived from the old one. The other three Function overloads below
     * follow the same pattern.
     */
    public Config withAnalytics(Function<Analytics, Analytics> analyticsUpdater)
    {
        return withAnalytics(analyticsUpdater.apply(this.analytics));
    }

    public Config withCommon(Common common)
    {
        return new Config(common, this.integration, this.payments, this.analytics);
    }

    public Config withCommon(Function<Common, Common> commonUpdater)
    {
        return withCommon(commonUpdater.apply(this.common));
    }

    /**
     * Swapping only the integration keeps this Config's common, payments and analytics parts.
     */
    public Config withIntegration(Integration integration)
    {
        return new Config(this.common, integration, this.payments, this.analytics);
    }

    public Config withIntegration(Function<Integration, Integration> integrationUpdater)
    {
        return withIntegration(integrationUpdater.apply(this.integration));
    }

    public Config withPayments(Payments payments)
    {
        return new Config(this.common, this.integration, payments, this.analytics);
    }

    public Config withPayments(Function<Payments, Payments> paymentsUpdater)
    {
        return withPayments(paymentsUpdater.apply(this.payments));
    }

    /**
     * fold assumes every Integration is an Auto, a Privonor or a GooglePlay. Any new subclass must
     * be handled there as well.
     */
    public static abstract class Integration
    {
        /**
         * The result starts with an empty allowed list; entries are added through
         * withAllowedIntegration.
         */
        public static Auto forAuto()
        {
            return new Auto();
        }

        /**
         * Package-private, as is forGooglePlayWithChoice. The given integration becomes the
         * alternative, with the GooglePlay defaults of lazy on and query mirroring off.
         */
        static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(Integration alternativeIntegration)
        {
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        static GooglePlay.WithUserChoice forGooglePlayWithChoice(Integration alternativeIntegration)
        {
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        /**
         * The returned Privonor has null Events until withEvents is used.
         */
        public static Privonor forPrivonor(Privonor.Authentication authentication)
        {
            return new Privonor(authentication);
        }

        <T> T fold(
                Function<Auto, T> onAuto,
                Function<Privonor, T> onPrivonor,
                Function<GooglePlay, T> onGooglePlay)
        {
            // Anything that is neither Auto nor Privonor is cast to GooglePlay below. A further
            // Integration subclass would fail there with a ClassCastException unless it gets its
            // own branch here.
            if (this instanceof Auto)
            {
                // Exactly one handler runs per call: for forAuto() only onAuto is applied, and
                // onPrivonor and onGooglePlay are never called.
                return onAuto.apply((Auto) this);
            }

            if (this instanceof Privonor)
            {
                return onPrivonor.apply((Privonor) this);
            }

            // Both WithUserChoice and WithAlternativeOnly land here; GooglePlay.fold tells them
            // apart.
            return onGooglePlay.apply((GooglePlay) this);
        }

        /**
         * Holds other integrations in insertion order. withAllowedIntegration keeps them unique by
         * identity, but the list-taking constructor accepts any list, duplicates included.
         */
        public static final class Auto
                extends Integration
        {
            /**
             * Stored as given, without a copy. The no-argument constructor uses
             * Collections.emptyList(), which cannot be modified, so additions go through
             * withAllowedIntegration.
             */
            private final List<Integration> allowedIntegrations;

            public Auto()
            {
                this(Collections.emptyList());
            }

            public Auto(List<Integration> allowedIntegrations)
            {
                this.allowedIntegrations = allowedIntegrations;
            }

            public List<Integration> getAllowedIntegrations()
            {
                return this.allowedIntegrations;
            }

            public Auto withAllowedIntegration(Integration allowedIntegration)
            {
                // Duplicates are found by reference, not by equals. Adding the same instance again
                // returns this unchanged, while two distinct instances are both kept even if they
                // look alike.
                if (this.allowedIntegrations.stream().anyMatch(integration -> integration == allowedIntegration))
                {
                    return this;
                }

                // Copies into a new list sized for one more entry, so neither this Auto nor its
                // list changes. Example: from [a], adding b gives a new Auto with [a, b] while the
                // original still reports [a].
                List<Integration> allowedIntegrations = new ArrayList<>(this.allowedIntegrations.size() + 1);
                allowedIntegrations.addAll(this.allowedIntegrations);
                allowedIntegrations.add(allowedIntegration);
                return new Auto(allowedIntegrations);
            }
        }

        /**
         * Pairs an Authentication with Events. The one-argument constructor leaves events null, so
         * callers of getEvents must handle null.
         */
        public static final class Privonor
                extends Integration
        {
            private final Authentication authentication;

            private final Events events;

            public Privonor(Authentication authentication)
            {
                this(authentication, null);
            }

            public Privonor(Authentication authentication, Events events)
            {
                this.authentication = authentication;
                this.events = events;
            }

            public Authentication getAuthentication()
            {
                return this.authentication;
            }

            public Events getEvents()
            {
                return this.events;
            }

            /**
             * Each with method carries the other field across, so withAuthentication and
             * withEvents can be chained in either order with the same result.
             */
            public Privonor withAuthentication(Authentication authentication)
            {
                return new Privonor(authentication, this.events);
            }

            public Privonor withEvents(Events events)
            {
                return new Privonor(this.authentication, events);
            }

            /**
             * The constructor is private, so instances come only from Builder.build. Every
             * reference field may be null; only the free-purchase flag always has a value.
             */
            public static final class Events
            {
                private final IPrivonorEventListener eventListener;

                private final EventQueryPeriod defaultQueryPeriod;

                private final EventQueryProfile queryProfileIfExpectingPurchases;

                private final boolean externalFreePurchaseHandlingEnabled;

                private Events(
                        IPrivonorEventListener eventListener,
                        EventQueryPeriod defaultQueryPeriod,
                        EventQueryProfile queryProfileIfExpectingPurchases,
                        boolean externalFreePurchaseHandlingEnabled)
                {
                    this.eventListener = eventListener;
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                public static Builder newBuilder()
                {
                    return new Builder();
                }

                public EventQueryPeriod getDefaultQueryPeriod()
                {
                    return this.defaultQueryPeriod;
                }

                public IPrivonorEventListener getEventListener()
                {
                    return this.eventListener;
                }

                public EventQueryProfile getQueryProfileIfExpectingPurchases()
                {
                    return this.queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled()
                {
                    return this.externalFreePurchaseHandlingEnabled;
                }

                public static final class Builder
                {
                    /**
                     * Serves both as the starting period of a fresh Builder and as the replacement
                     * for zero or negative periods in build.
                     */
                    public static final long DEFAULT_QUERY_PERIOD_MILLIS = 5000;

                    private IPrivonorEventListener eventListener = null;

                    /**
                     * Boxed so a caller can pass null, which build turns into a null
                     * EventQueryPeriod instead of the default.
                     */
                    private Long defaultQueryPeriodMillis = DEFAULT_QUERY_PERIOD_MILLIS;

                    private EventQueryProfile queryProfileIfExpectingPurchases = null;

                    private boolean externalFreePurchaseHandlingEnabled = false;

                    /**
                     * Private, so newBuilder is the only entry point.
                     */
                    private Builder()
                    {
                    }

                    /**
                     * Example: 2000L gives a 2000 period, 0L or -1L gives 5000, null gives no
                     * period, and an untouched builder gives 5000. build reads the current fields
                     * each time, so calling it twice yields two separate Events with the same
                     * values.
                     */
                    public Events build()
                    {
                        // A null period stays null; non-positive periods fall back to the default.
                        return new Events(
                                this.eventListener,
                                Optional.ofNullable(this.defaultQueryPeriodMillis)
                                        .map(defaultQueryPeriodMillis -> new EventQueryPeriod(
                                                defaultQueryPeriodMillis > 0
                                                        ? defaultQueryPeriodMillis
                                                        : DEFAULT_QUERY_PERIOD_MILLIS))
                                        .orElse(null),
                                this.queryProfileIfExpectingPurchases,
                                this.externalFreePurchaseHandlingEnabled);
                    }

                    /**
                     * As with the other setters, the last call wins and this is returned so calls
                     * can be chained before build.
                     */
                    public Builder withDefaultQueryPeriodMillis(Long defaultQueryPeriodMillis)
                    {
                        this.defaultQueryPeriodMillis = defaultQueryPeriodMillis;
                        return this;
                    }

                    public Builder withEventListener(IPrivonorEventListener eventListener)
                    {
                        this.eventListener = eventListener;
                        return this;
                    }

                    public Builder withExternalFreePurchaseHandlingEnabled(boolean externalFreePurchaseHandlingEnabled)
                    {
                        this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                        return this;
                    }

                    public Builder withQueryProfileIfExpectingPurchases(EventQueryProfile queryProfileIfExpectingPurchases)
                    {
                        this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                        return this;
                    }
                }
            }

            /**
             * Each of the six nested subclasses returns non-empty from exactly one asForX method
             * and empty from the rest. fold relies on that to identify the variant, since
             * instanceof ForOAuth2 is also true for ForSocialWithOAuth2 and ForWidget.
             */
            public static abstract class Authentication
                    implements IAuthentication
            {
                /**
                 * Shared by every variant and exposed through getProjectId.
                 */
                private final ProjectId projectId;

                /**
                 * Protected, so only subclasses call it; the nested ones pass projectId straight
                 * through.
                 */
                protected Authentication(ProjectId projectId)
                {
                    this.projectId = projectId;
                }
                /**
                 * Defaults to NATIVE_DEVICE_ID and to not forcing logout of existing JWTs.
                 */
                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid)
                {
                    return forAutoJWT(projectId, loginUuid, ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID, false);
                }

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid, ForAutoJWT.DeviceIdGenerationMethod deviceIdGenerationMethod, boolean forceLogoutExistingJWTs)
                {
                    return new ForAutoJWT(projectId, loginUuid, deviceIdGenerationMethod, forceLogoutExistingJWTs);
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt)
                {
                    return new ForJWT(projectId, jwt);
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId)
                {
                    return new ForOAuth2(projectId, loginUuid, oauth2ClientId);
                }

                public static ForSocial forSocial(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken)
                {
                    return new ForSocial(projectId, loginUuid, socialProvider, socialAccessToken);
                }

                /**
                 * Overloads forSocial: adding an OAuth2 client id yields ForSocialWithOAuth2
                 * instead of ForSocial.
                 */
                public static ForSocialWithOAuth2 forSocial(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LoginUtils.SocialProvider socialProvider, String socialAccessToken)
                {
                    return new ForSocialWithOAuth2(projectId, loginUuid, oauth2ClientId, socialProvider, socialAccessToken);
                }

                /**
                 * Package-private. It always passes a null locale, so the ForWidget it returns
                 * reports an empty getLocale().
                 */
                static ForWidget forWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId)
                {
                    return new ForWidget(projectId, loginUuid, oauth2ClientId, null);
                }

                public abstract Optional<ForAutoJWT> asForAutoJWT();

                public abstract Optional<ForJWT> asForJWT();

                public abstract Optional<ForOAuth2> asForOAuth2();

                public abstract Optional<ForSocial> asForSocial();

                public abstract Optional<ForSocialWithOAuth2> asForSocialWithOAuth2();

                public abstract Optional<ForWidget> asForWidget();

                /**
                 * Maps the non-empty asForX result through its handler. Candidates are tried in
                 * the order OAuth2, JWT, AutoJWT, Widget, SocialWithOAuth2, Social. Each nested
                 * subclass fills one slot only, so the order does not change which handler runs.
                 * For example, a ForWidget is empty in asForOAuth2 and reaches onWidget rather
                 * than onOAuth2.
                 */
                public <T> T fold(
                        Function<ForOAuth2, ? extends T> onOAuth2,
                        Function<ForJWT, ? extends T> onJWT,
                        Function<ForAutoJWT, ? extends T> onAutoJWT,
                        Function<ForWidget, ? extends T> onWidget,
                        Function<ForSocialWithOAuth2, ? extends T> onSocialWithOAuth2,
                        Function<ForSocial, ? extends T> onSocial)
                {
                    // Every alternative after the first is passed as a lambda, so its asForX call
                    // and mapping happen only if OptionalUtils.or invokes that lambda.
                    return OptionalUtils.or(
                            OptionalUtils.or(
                                    OptionalUtils.or(
                                            OptionalUtils.or(
                                                    OptionalUtils.or(
                                                            asForOAuth2().map(onOAuth2),
                                                            () -> asForJWT().map(onJWT)),
                                                    () -> asForAutoJWT().map(onAutoJWT)),
                                            () -> asForWidget().map(onWidget)),
                                    () -> asForSocialWithOAuth2().map(onSocialWithOAuth2)),
                            () -> asForSocial().map(onSocial)).get();
                }

                public ProjectId getProjectId()
                {
                    return this.projectId;
                }

                public static final class ForAutoJWT
                        extends Authentication
                {
                    private final LoginUuid loginUuid;

                    private final DeviceIdGenerationMethod deviceIdGenerationMethod;

                    private final boolean forceLogoutExistingJWTs;

                    /**
                     * Private; instances are created through the forAutoJWT factories.
                     */
                    private ForAutoJWT(ProjectId projectId, LoginUuid loginUuid, DeviceIdGenerationMethod deviceIdGenerationMethod, boolean forceLogoutExistingJWTs)
                    {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.deviceIdGenerationMethod = deviceIdGenerationMethod;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT()
                    {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForJWT> asForJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget()
                    {
                        return Optional.empty();
                    }

                    public DeviceIdGenerationMethod getDeviceIdGenerationMethod()
                    {
                        return this.deviceIdGenerationMethod;
                    }

                    public LoginUuid getLoginUuid()
                    {
                        return this.loginUuid;
                    }

                    public boolean isForceLogoutExistingJWTs()
                    {
                        return this.forceLogoutExistingJWTs;
                    }

                    public enum DeviceIdGenerationMethod
                    {
                        RANDOM_UUID, NATIVE_DEVICE_ID
                    }
                }

                public static final class ForJWT
                        extends Authentication
                {
                    private final JWT jwt;

                    private ForJWT(ProjectId projectId, JWT jwt)
                    {
                        super(projectId);
                        this.jwt = jwt;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT()
                    {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget()
                    {
                        return Optional.empty();
                    }

                    public JWT getJwt()
                    {
                        return this.jwt;
                    }
                }

                /**
                 * Unlike the other variants this is not final. ForSocialWithOAuth2 and ForWidget
                 * extend it to reuse the login uuid and client id, and both override asForOAuth2
                 * to empty so only a plain ForOAuth2 reports itself there.
                 */
                public static class ForOAuth2
                        extends Authentication
                {
                    private final LoginUuid loginUuid;

                    private final OAuth2ClientId oauth2ClientId;

                    /**
                     * Private, like the other subclass constructors, but still reachable from the
                     * two subclasses because they are nested in the same outer class.
                     */
                    private ForOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId)
                    {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForSocial> asForSocial()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget()
                    {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid()
                    {
                        return this.loginUuid;
                    }

                    public OAuth2ClientId getOAuth2ClientId()
                    {
                        return this.oauth2ClientId;
                    }
                }

                public static final class ForSocial
                        extends Authentication
                {
                    private final LoginUuid loginUuid;

                    private final LoginUtils.SocialProvider socialProvider;

                    private final String socialAccessToken;

                    private ForSocial(
                            ProjectId projectId,
                            LoginUuid loginUuid,
                            LoginUtils.SocialProvider socialProvider,
                            String socialAccessToken)
                    {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial()
                    {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget()
                    {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid()
                    {
                        return this.loginUuid;
                    }

                    public String getSocialAccessToken()
                    {
                        return this.socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider()
                    {
                        return this.socialProvider;
                    }
                }

                public static final class ForSocialWithOAuth2
                        extends ForOAuth2
                {
                    private final LoginUtils.SocialProvider socialProvider;

                    private final String socialAccessToken;

                    private ForSocialWithOAuth2(
                            ProjectId projectId,
                            LoginUuid loginUuid,
                            OAuth2ClientId oauth2ClientId,
                            LoginUtils.SocialProvider socialProvider,
                            String socialAccessToken)
                    {
                        super(projectId, loginUuid, oauth2ClientId);
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                    /**
                     * Without this override the inherited asForOAuth2 would return this, leaving
                     * the object non-empty in two slots. fold would then run onOAuth2, which it
                     * checks first.
                     */
                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2()
                    {
                        return Optional.of(this);
                    }

                    public String getSocialAccessToken()
                    {
                        return this.socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider()
                    {
                        return this.socialProvider;
                    }
                }

                public static final class ForWidget
                        extends ForOAuth2
                {
                    private final LocaleInfo locale;

                    private ForWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LocaleInfo locale)
                    {
                        super(projectId, loginUuid, oauth2ClientId);
                        this.locale = locale;
                    }

                    /**
                     * Overridden to empty for the same reason as in ForSocialWithOAuth2, so fold
                     * reaches onWidget.
                     */
                    @Override
                    public Optional<ForOAuth2> asForOAuth2()
                    {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget()
                    {
                        return Optional.of(this);
                    }

                    /**
                     * Package-private; wraps the nullable locale so callers get an empty Optional
                     * instead of null.
                     */
                    Optional<LocaleInfo> getLocale()
                    {
                        return Optional.ofNullable(this.locale);
                    }
                }
            }
        }

        /**
         * Package-private abstract base for the two Google Play variants. The alternative
         * integration and both flags are fixed at construction, and each subclass's with methods
         * return modified copies.
         */
        static abstract class GooglePlay
                extends Integration
        {
            /**
             * The integration used alongside Google Play. It is returned as is and may itself be
             * any Integration, including Auto or Privonor.
             */
            private final Integration alternativeIntegration;

            /**
             * True under the one-argument constructor.
             */
            private final boolean lazyAlternativeIntegration;

            /**
             * False under the one-argument constructor.
             */
            private final boolean mirrorProductQueryingForAlternativeIntegration;

            protected GooglePlay(Integration alternativeIntegration)
            {
                this(alternativeIntegration, true, false);
            }

            protected GooglePlay(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration)
            {
                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            <T> T fold(
                    Function<WithUserChoice, ? extends T> onUserChoice,
                    Function<WithAlternativeOnly, ? extends T> onAlternativeOnly)
            {
                // Any GooglePlay that is not a WithUserChoice is cast to WithAlternativeOnly, so a
                // further subclass would throw ClassCastException here.
                if (this instanceof WithUserChoice)
                {
                    return onUserChoice.apply((WithUserChoice) this);
                }

                return onAlternativeOnly.apply((WithAlternativeOnly) this);
            }

            /**
             * Returned as stored, so it may be another GooglePlay, which callers can fold again.
             */
            public Integration getAlternativeIntegration()
            {
                return this.alternativeIntegration;
            }

            public boolean isLazyAlternativeIntegration()
            {
                return this.lazyAlternativeIntegration;
            }

            public boolean isMirroringProductQueriesForAlternativeIntegration()
            {
                return this.mirrorProductQueryingForAlternativeIntegration;
            }

            public static final class WithAlternativeOnly
                    extends GooglePlay
            {
                public WithAlternativeOnly(Integration alternativeIntegration)
                {
                    super(alternativeIntegration);
                }

                private WithAlternativeOnly(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration)
                {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }

                /**
                 * Returns a copy through the private three-argument constructor, carrying over the
                 * alternative and the mirroring flag while this instance keeps its own value.
                 * Example: new WithAlternativeOnly(x).withLazyAlternativeIntegration(false) gives
                 * lazy false, mirroring false and alternative x.
                 */
                public WithAlternativeOnly withLazyAlternativeIntegration(boolean lazyAlternativeIntegration)
                {
                    return new WithAlternativeOnly(getAlternativeIntegration(), lazyAlternativeIntegration, isMirroringProductQueriesForAlternativeIntegration());
                }


                /**
                 * Keeps the lazy flag and changes only mirroring, so this and
                 * withLazyAlternativeIntegration can be chained in either order.
                 */
                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingForAlternativeIntegration)
                {
                    return new WithAlternativeOnly(getAlternativeIntegration(), isLazyAlternativeIntegration(), mirrorProductQueryingForAlternativeIntegration);
                }
            }

            /**
             * Has the same fields and copy methods as WithAlternativeOnly. Only the type differs,
             * and GooglePlay.fold uses that type to pick onUserChoice.
             */
            public static final class WithUserChoice
                    extends GooglePlay
            {
                public WithUserChoice(Integration alternativeIntegration)
                {
                    super(alternativeIntegration);
                }

                private WithUserChoice(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration)
                {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }

                /**
                 * Returns a WithUserChoice rather than a plain GooglePlay, so the variant survives
                 * the change and later copies and folds still see it.
                 */
                public WithUserChoice withLazyAlternativeIntegration(boolean lazyAlternativeIntegration)
                {
                    return new WithUserChoice(getAlternativeIntegration(), lazyAlternativeIntegration, isMirroringProductQueriesForAlternativeIntegration());
                }


                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(boolean mirrorProductQueryingForAlternativeIntegration)
                {
                    return new WithUserChoice(getAlternativeIntegration(), isLazyAlternativeIntegration(), mirrorProductQueryingForAlternativeIntegration);
                }
            }
        }
    }
}
