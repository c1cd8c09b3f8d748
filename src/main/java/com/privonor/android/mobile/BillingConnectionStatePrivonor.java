/*
 * Holds the connection state objects of the billing client. A private abstract State answers false
 * to every is* query and keeps the name that toString returns. The four stateless states are
 * singletons that each override one query. The two authenticated states share IAuthenticated, so
 * callers can read the auth future, the managers and the pending purchases query without knowing
 * which of the two is current. AuthenticatedWithProducts wraps an Authenticated and forwards those
 * reads to it. Replacing a part rebuilds the wrapper around an updated inner copy, and the
 * products fetch and cache carry over.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The connection states of BillingClientImplPrivonor: Disconnected -> Connecting -> Connected ->
 * Authenticated -> AuthenticatedWithProducts, and the terminal Closed. The states are immutable
 * except for the products request cache of AuthenticatedWithProducts, which the client changes
 * under its monitor.
 */
final class BillingConnectionStatePrivonor {
    /**
     * Private: the class only groups the nested state types and is never instantiated.
     */
    private BillingConnectionStatePrivonor() {
    }

    /**
     * Answers false to every is* query; each state overrides its own. toString() gives the name.
     */
    private abstract static class State implements IBillingConnectionStatePrivonor {
        /**
         * Fixed by each subclass's constructor and returned by toString, e.g. in state logs and
         * wrong-state messages.
         */
        private final @NonNull String name;

        private State(@NonNull String name) {
            this.name = name;
        }

        @Override public boolean isDisconnected() {
            return false;
        }

        @Override public boolean isConnecting() {
            return false;
        }

        @Override public boolean isConnected() {
            return false;
        }

        @Override public boolean isAuthenticated() {
            return false;
        }

        @Override public boolean isClosed() {
            return false;
        }

        /**
         * Final, so every state decides through its own isClosed; the runnable runs at once on the
         * caller's thread, or not at all once Closed.
         */
        @Override public final void ifNotClosed(Runnable runnable) {
            if (!isClosed()) {
                runnable.run();
            }
        }

        @Override public final String toString() {
            return name;
        }
    }

    static final class Disconnected extends State {
        /**
         * One private constructor and one instance, so a Disconnected state can be compared by
         * reference.
         */
        private static final Disconnected INSTANCE = new Disconnected();

        private Disconnected() {
            super("Disconnected");
        }

        static Disconnected getInstance() {
            return INSTANCE;
        }

        @Override public boolean isDisconnected() {
            return true;
        }
    }

    static final class Connecting extends State {
        private static final Connecting INSTANCE = new Connecting();

        private Connecting() {
            // The name comes from getStaticName, so messages that name the state before one exists
            // match toString.
            super(getStaticName());
        }

        static Connecting getInstance() {
            return INSTANCE;
        }

        static String getStaticName() {
            return "Connecting";
        }

        @Override public boolean isConnecting() {
            return true;
        }
    }

    /**
     * Like the other singletons, it carries no data; the authenticated states hold all per-session
     * data.
     */
    static final class Connected extends State {
        private static final Connected INSTANCE = new Connected();

        private Connected() {
            super(getStaticName());
        }

        static Connected getInstance() {
            return INSTANCE;
        }

        static String getStaticName() {
            return "Connected";
        }

        @Override public boolean isConnected() {
            return true;
        }
    }

    static final class Closed extends State {
        private static final Closed INSTANCE = new Closed();

        private Closed() {
            super("Closed");
        }

        static Closed getInstance() {
            return INSTANCE;
        }

        /**
         * The only state for which ifNotClosed skips its runnable.
         */
        @Override public boolean isClosed() {
            return true;
        }
    }

    /**
     * A state reached by authenticating: it holds the authentication future, the managers and the
     * pending purchases query. The with* methods return a copy of the same kind of state with one
     * part replaced.
     */
    interface IAuthenticated extends IBillingConnectionStatePrivonor {
        /**
         * Names the authenticated states as a group, for wrong-state messages.
         */
        static String getStaticName() {
            // Both authenticated states use the name "Authenticated" for this group, although
            // AuthenticatedWithProducts prints itself under its own name.
            return Authenticated.getStaticName();
        }

        CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

        /**
         * Returns a new state and leaves the receiver unchanged; the managers and the other
         * futures are carried over.
         */
        IAuthenticated withAuthFuture(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture);

        /**
         * Empty when no events are configured.
         */
        Optional<PrivonorEventManager> getEventManager();

        PrivonorPurchaseManager getPurchaseManager();

        /**
         * The purchases query in flight, which later callers join; empty when there is none.
         */
        Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

        /**
         * A null future clears the pending query.
         */
        IAuthenticated withPurchasesQueryFuture(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture);
    }

    static final class Authenticated extends State implements IAuthenticated {
        private final @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;
        private final @Nullable PrivonorEventManager eventManager;
        private final @NonNull PrivonorPurchaseManager purchaseManager;
        private final @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

        /**
         * Follows Connected; the event manager is null when no events are configured.
         */
        Authenticated(@NonNull Connected prev,
                      @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                      @Nullable PrivonorEventManager eventManager,
                      @NonNull PrivonorPurchaseManager purchaseManager) {
            // A state reached from Connected starts with no pending purchases query.
            this(authFuture, eventManager, purchaseManager, null);
        }

        private Authenticated(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                              @Nullable PrivonorEventManager eventManager,
                              @NonNull PrivonorPurchaseManager purchaseManager,
                              @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {
            super(getStaticName());
            this.authFuture = authFuture;
            this.eventManager = eventManager;
            this.purchaseManager = purchaseManager;
            this.purchasesQueryFuture = purchasesQueryFuture;
        }

        static String getStaticName() {
            return "Authenticated";
        }

        @Override public boolean isAuthenticated() {
            return true;
        }

        @Override public CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
            return authFuture;
        }

        /**
         * The copy keeps the same managers and the same pending query; only the auth future
         * differs.
         */
        @Override public Authenticated withAuthFuture(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            return new Authenticated(authFuture, eventManager, purchaseManager, purchasesQueryFuture);
        }

        @Override public Optional<PrivonorEventManager> getEventManager() {
            return Optional.ofNullable(eventManager);
        }

        @Override public PrivonorPurchaseManager getPurchaseManager() {
            return purchaseManager;
        }

        @Override public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
            return Optional.ofNullable(purchasesQueryFuture);
        }

        /**
         * Passing null makes getPurchasesQueryFuture return empty in the copy, so the next caller
         * starts a new query.
         */
        @Override public Authenticated withPurchasesQueryFuture(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {
            return new Authenticated(authFuture, eventManager, purchaseManager, purchasesQueryFuture);
        }
    }

    /**
     * Authenticated with the store's virtual items being fetched or fetched, once for this state.
     * The products request cache maps a request's signature to its pending request; the copies
     * made by the with* methods share the fetch and the cache.
     */
    static final class AuthenticatedWithProducts extends State implements IAuthenticated {
        /**
         * The inner state supplies the auth future, the managers and the pending purchases query;
         * this class adds only the items fetch and the cache.
         */
        private final @NonNull Authenticated authenticated;
        public final @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture;
        /**
         * A plain HashMap shared by every copy of this state, so each access must hold the
         * client's monitor. Two requests share an entry only when their signatures are equal.
         */
        public final @NonNull HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests;

        AuthenticatedWithProducts(@NonNull Authenticated authenticated,
                                  @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture) {
            // The public constructor starts an empty cache; only the private copies reuse an
            // existing map.
            this(authenticated, fetchedVirtualItemsFuture, new HashMap<>());
        }

        private AuthenticatedWithProducts(@NonNull Authenticated authenticated,
                                          @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedVirtualItemsFuture,
                                          @NonNull HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> productsRequests) {
            // This name differs from the group name returned by IAuthenticated.getStaticName,
            // which is "Authenticated".
            super("AuthenticatedWithProducts");
            this.authenticated = authenticated;
            this.fetchedVirtualItemsFuture = fetchedVirtualItemsFuture;
            this.productsRequests = productsRequests;
        }

        @Override public boolean isAuthenticated() {
            return true;
        }

        @Override public CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture() {
            return authenticated.getAuthFuture();
        }

        @Override public AuthenticatedWithProducts withAuthFuture(CompletableFuture<Either<BillingResult, AuthPayload>> authFuture) {
            // Example: after a reauthentication the new wrapper holds an inner Authenticated with
            // the new auth future, plus the same items future and the same cache map, so cached
            // product requests outlive the token change.
            return new AuthenticatedWithProducts(authenticated.withAuthFuture(authFuture), fetchedVirtualItemsFuture, productsRequests);
        }

        @Override public Optional<PrivonorEventManager> getEventManager() {
            return authenticated.getEventManager();
        }

        @Override public PrivonorPurchaseManager getPurchaseManager() {
            return authenticated.getPurchaseManager();
        }

        @Override public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture() {
            return authenticated.getPurchasesQueryFuture();
        }

        @Override public AuthenticatedWithProducts withPurchasesQueryFuture(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture) {
            // Same as withAuthFuture: only the inner state's purchases query changes, while the
            // items future and the shared cache map are carried over.
            return new AuthenticatedWithProducts(authenticated.withPurchasesQueryFuture(purchasesQueryFuture), fetchedVirtualItemsFuture, productsRequests);
        }
    }
}
