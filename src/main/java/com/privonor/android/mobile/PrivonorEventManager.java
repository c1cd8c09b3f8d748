/*
 * Polls a server for events on a single-thread scheduler, using the shortest period among the
 * registered query profiles. It caches each successful result, tells listeners on the main thread
 * about events it has not cached before, and lets callers read events or mark them consumed on the
 * server. Each run is a one-shot task that ends by calling reschedule(), which chains the runs
 * into periodic polling. start() must run first: no job exists until it has created the executor
 * and set the credentials. All mutable state is shared under stateLock between caller threads, the
 * scheduler thread and thread-pool callbacks.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
final class PrivonorEventManager
{
    /**
     * Set by start() and cleared by shutdown(); consumeEvent() refuses to run while it is null.
     */
    private AuthToken authToken;

    /**
     * Set by start() and kept through shutdown(); reschedule() creates no job while it is null.
     */
    private ProjectId projectId;

    private final FocusMonitor focusMonitor;

    private final List<IListener> listeners = new ArrayList<>();

    /**
     * Non-null exactly while the manager is running, so reschedule(), consumeEvent() and the query
     * result handler test it to tell whether the manager has been started.
     */
    private ScheduledExecutorService executorService = null;

    /**
     * The in-flight query's future; only the run that created it clears it, and getEvents() hands
     * it to callers while a query is running.
     */
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> pendingEventsFuture = null;

    /**
     * A caller's future created when no cache exists or the cache is too old; the next query
     * result completes it, whether that result is an error or a list of events.
     */
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> eventsRequestFuture = null;

    /**
     * Null until the first successful query while running; each later successful query replaces
     * it, and shutdown() drops it.
     */
    private EventCache eventCache = null;

    /**
     * Ids whose consumption has started; a second request for the same id is rejected until a
     * cache refresh or shutdown() clears the set.
     */
    private final HashSet<Integer> pendingConsumedEventIds = new HashSet<>(16);

    /**
     * The current run, compared by identity inside each run to see whether reschedule() has
     * replaced it.
     */
    private ScheduledJob scheduledJob = null;

    /**
     * Keyed by profile id, so applying a profile with an id already present replaces it and
     * restarts its counters.
     */
    private final Map<String, QueryProfileHolder> queryProfileHolders = new HashMap<>();

    /**
     * Cached minimum period of all profiles; null means reschedule() must compute it again from
     * queryProfileHolders.
     */
    private EventQueryPeriod queryPeriod = null;

    /**
     * Zero or below means no previous tick, so the next tick measures an elapsed time of 0.
     */
    private long lastTickTimeMillis = -1;

    private final Object stateLock = new Object();

    private final ThreadPool threadPool;

    /**
     * Returning an empty Optional from a listener neither consumes the event nor stops it from
     * reaching the next listener.
     */
    public enum ListenerResult
    {
        /** The event should be consumed once all listeners have been notified */
        CONSUME,

        /**
         * Event has been handled, don't try to pass it to other listeners.
         * If not consumed, the event stays cached and available through {@link #getEvents()}.
         */
        HANDLED
    }

    /**
     * Creates no executor or job; nothing is polled until start() is called.
     */
    public PrivonorEventManager(FocusMonitor focusMonitor, ThreadPool threadPool)
    {
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    public AuthToken getAuthToken()
    {
        return authToken;
    }

    public ProjectId getProjectId()
    {
        return projectId;
    }

    @SuppressWarnings("unused")
    public static final class QueryProfileArgs
    {
        private final String id;
        private final EventQueryProfile profile;

        public QueryProfileArgs(String id, EventQueryProfile profile)
        {
            this.id = id;
            this.profile = profile;
        }

        public String getId() { return this.id; }
        public EventQueryProfile getProfile() { return this.profile; }
    }

    /**
     * Schedules a single run after the full period, or at once if waitFull is false. The run
     * queries the server only when nothing is in flight, then ticks the profiles and calls
     * reschedule(true) to queue the next run. Returns a Left if scheduling throws, for example
     * when the executor has already been shut down.
     */
    private Either<Error, ScheduledJob> createJob(ProjectId projectId, AuthToken authToken, EventQueryPeriod period, ScheduledExecutorService executorService, boolean waitFull)
    {
        try
        {
            // Set below while the caller, reschedule(), still holds stateLock, so it is in place
            // before the job's last synchronized block can run.
            final ScheduledJob[] ownJob = new ScheduledJob[1];
            final var future = executorService.schedule(() -> {
                try
                {
                    final CompletableFuture<Either<Error, List<PrivonorEvent>>> ownEventsFuture;
                    Long elapsedTimeMillis = null;

                    // While paused, no query is made and elapsedTimeMillis stays null, so the
                    // profiles are not ticked. lastTickTimeMillis is set to -1 so that the first
                    // tick after resuming counts as 0 ms rather than the whole pause.
                    if (!this.focusMonitor.isPaused())
                    {
                        final long currentTimeMillis = System.currentTimeMillis();

                        synchronized (this.stateLock)
                        {
                            // A query from an earlier run may still be in flight; this run then
                            // starts no second query and leaves that one to finish.
                            if (this.pendingEventsFuture == null)
                            {
                                Logger.debug("[PrivonorEventManager] No pending events query future found, creating a new one..");
                                ownEventsFuture = new CompletableFuture<>();
                                this.pendingEventsFuture = ownEventsFuture;
                            }
                            else
                            {
                                Logger.debug("[PrivonorEventManager] Already have a pending events query future, re-using it..");
                                ownEventsFuture = null;
                            }

                            // Example: the last tick was at 10000 and now is 15000, so elapsed is
                            // 5000. On the first tick the stored time equals now, so elapsed is 0.
                            if (this.lastTickTimeMillis <= 0)
                                this.lastTickTimeMillis = currentTimeMillis;

                            elapsedTimeMillis = currentTimeMillis - this.lastTickTimeMillis;
                            this.lastTickTimeMillis = currentTimeMillis;
                        }

                        // Only the job that created the pending future performs the query
                        if (ownEventsFuture != null)
                        {
                            // The server call and the JSON parsing both run on the shared thread
                            // pool; the callback below gets either the error or the parsed list.
                            FutureUtils.ifCompleted(
                                FutureUtils.flatMapRight(
                                    Server.queryEventsAsync(projectId, authToken, this.threadPool.getExecutorService()),
                                    array -> {
                                        try
                                        {
                                            final List<PrivonorEvent> events = new ArrayList<>(64);
                                            Logger.debug(String.format(Locale.getDefault(), "[PrivonorEventManager] Received %s event(s)", array.length()));

                                            // A single element that fails PrivonorEvent.parse is
                                            // logged and skipped. A JSON exception, such as a
                                            // missing "id" or "data", fails the whole batch as a
                                            // Left.
                                            for (int i = 0; i < array.length(); ++i)
                                            {
                                                final JSONObject element = array.getJSONObject(i);
                                                final var eventId = element.getInt("id");

                                                final var parsedEvent = PrivonorEvent.parse(eventId, element.getJSONObject("data"));
                                                parsedEvent.voidFold(error -> {
                                                    Logger.errorD(Error.of("[PrivonorEventManager] Failed to parse event (id=%d): %s\n%s", eventId, error, element));
                                                }, events::add);
                                            }

                                            return FutureUtils.completedAsRight(events);
                                        }
                                        catch (Exception e)
                                        {
                                            return FutureUtils.completedAsLeft(Error.of(e, "Failed to parse events"));
                                        }
                                    },
                                    this.threadPool.getExecutorService()
                                ),
                                result -> {
                                    // On error the cache stays as it was, and the failure reaches
                                    // getEvents() callers through ownEventsFuture.
                                    result.voidFold(error -> {
                                        Logger.error(error);
                                        FutureUtils.completeAsLeft(ownEventsFuture, error);
                                    }, received -> {
                                        List<PrivonorEvent> newEvents;
                                        List<IListener> listenersCopy = null;

                                        synchronized (this.stateLock)
                                        {
                                            // cachedEvents is the live list inside the current
                                            // cache, or an empty list. newEvents is collected
                                            // eagerly before that list is cleared. Example: cache
                                            // ids {1,2} and received ids {2,3} give newEvents {3},
                                            // and the cache becomes {2,3}, so events missing from
                                            // the response leave the cache.
                                            final var cachedEvents = (this.eventCache != null) ? this.eventCache.getEvents() : new ArrayList<PrivonorEvent>(32);

                                            // Keep only the events that aren't cached yet
                                            newEvents = received.stream().filter(event ->
                                                cachedEvents.stream().noneMatch(x -> x.getId() == event.getId())
                                            ).collect(Collectors.toList());

                                            // Only save events into cache if the manager is running.
                                            // If it's no longer the case, the cache must have been freed and invalidated.
                                            if (this.executorService != null)
                                            {
                                                cachedEvents.clear();
                                                cachedEvents.addAll(received);
                                                this.eventCache = new EventCache(cachedEvents, currentTimeMillis);
                                                // After a refresh, any id may be consumed again,
                                                // including one whose earlier consumption failed.
                                                this.pendingConsumedEventIds.clear();
                                            }

                                            // Shallow copy the list of listeners for further processing
                                            if (!newEvents.isEmpty() && !this.listeners.isEmpty())
                                                listenersCopy = List.copyOf(this.listeners);
                                        }

                                        // Listeners are only notified about newly received events
                                        if (listenersCopy != null)
                                        {
                                            var finalListeners = listenersCopy;
                                            // Runs on the main thread after the lock is released.
                                            // Each new event goes to the listeners in order until
                                            // one returns HANDLED.
                                            MainThreadScheduler.schedule(() -> {
                                                List<PrivonorEvent> deferredConsumedEvents = null;

                                                for (final var event : newEvents)
                                                {
                                                    for (final var listener : finalListeners)
                                                    {
                                                        // CONSUME records the event but keeps passing it to
                                                        // later listeners. If two listeners return CONSUME,
                                                        // the event is recorded twice, and the second
                                                        // consumeEvent call is rejected as already in
                                                        // progress and logged.
                                                        final var optResult = listener.onEvent(event);

                                                        if (optResult.isPresent())
                                                        {
                                                            final var listenerResult = optResult.get();

                                                            if (listenerResult == ListenerResult.CONSUME)
                                                            {
                                                                if (deferredConsumedEvents == null)
                                                                    deferredConsumedEvents = new ArrayList<>(newEvents.size());

                                                                deferredConsumedEvents.add(event);
                                                            }
                                                            else if (listenerResult == ListenerResult.HANDLED)
                                                                break;
                                                        }
                                                    }
                                                }

                                                // Consumption is deferred until all listeners have been notified
                                                if (deferredConsumedEvents != null)
                                                {
                                                    // Each consumption runs asynchronously, and its
                                                    // outcome is only logged; no listener is told about
                                                    // it.
                                                    deferredConsumedEvents.forEach(event -> FutureUtils.voidFold(consumeEvent(event),
                                                        error -> Logger.error(Error.of("[PrivonorEventManager] Deferred event consumption on query failed (id=%d): %s", event.getId(), error.toString())),
                                                        unused -> Logger.debug(String.format(Locale.getDefault(), "[PrivonorEventManager] Successfully consumed an event on query (id=%d)", event.getId())),
                                                        this.threadPool.getExecutorService()
                                                    ));
                                                }
                                            });
                                        }

                                        // ownEventsFuture is the same object that getEvents()
                                        // callers received, so they get the full received list,
                                        // not only the new events.
                                        FutureUtils.completeAsRight(ownEventsFuture, received);
                                    });

                                    // Runs after both the success and the error branch, so a
                                    // waiting early request is completed and the in-flight marker
                                    // is cleared in either case.
                                    synchronized (this.stateLock)
                                    {
                                        if (this.eventsRequestFuture != null)
                                        {
                                            Logger.debug("[PrivonorEventManager] Have an early events request, completing it..");

                                            final var requestFuture = this.eventsRequestFuture;
                                            this.eventsRequestFuture = null;
                                            requestFuture.complete(result);
                                        }

                                        if (this.pendingEventsFuture != ownEventsFuture)
                                            Logger.errorD("[PrivonorEventManager] Expected an event query future, but it's either missing or invalid");

                                        // Cleared so that the next run starts a fresh query
                                        // instead of reusing the finished one.
                                        this.pendingEventsFuture = null;
                                    }
                                },
                                this.threadPool.getExecutorService()
                            );
                        }
                    }
                    else
                        this.lastTickTimeMillis = -1L;

                    // The query may still be running at this point; only this run's scheduling
                    // work is done.
                    Logger.debug("[PrivonorEventManager] The query job has been completed.");

                    synchronized (this.stateLock)
                    {
                        // Profiles are ticked once per unpaused run. An expired profile whose
                        // period was the current minimum resets queryPeriod, so reschedule()
                        // chooses the next fastest or stops polling.
                        if (elapsedTimeMillis != null)
                        {
                            Logger.debugF("[PrivonorEventManager] Updating stored query profiles (count=%d)..", this.queryProfileHolders.size());
                            final var finalElapsedTimeMillis = (long)elapsedTimeMillis;

                            this.queryProfileHolders.values().removeIf(holder -> {
                                final boolean result = holder.tick(finalElapsedTimeMillis);

                                if (result)
                                {
                                    Logger.debugF("[PrivonorEventManager] Profile '%s' has expired, removing..", holder.getId());

                                    if (this.queryPeriod != null && this.queryPeriod.equals(holder.getProfile().getPeriod()))
                                        this.queryPeriod = null;
                                }

                                return result;
                            });

                        }

                        // A job cancelled while running has already been replaced by reschedule(),
                        // so it leaves the new job in place and doesn't reschedule.
                        if (this.scheduledJob != ownJob[0])
                            return;

                        // Cleared so that the reschedule below creates the next run instead of
                        // seeing this finished one as still active.
                        this.scheduledJob = null;
                    }

                    // Waits the full period before the next run. If no profiles remain,
                    // queryPeriod is null and no further run is scheduled.
                    reschedule(true);
                }
                catch (Exception e)
                {
                    // When an exception lands here, the reschedule call above is skipped.
                    Logger.error(Error.of(e, "[PrivonorEventManager] Event querying has failed"));
                }

            }, waitFull ? period.getPeriodMillis() : 0L, TimeUnit.MILLISECONDS);

            // Built after schedule() returns, while the lock held by reschedule() keeps the run
            // from reading ownJob[0] too early.
            ownJob[0] = new ScheduledJob(future, period);
            return Either.right(ownJob[0]);
        }
        catch (Exception e)
        {
            return Either.left(Error.of(e, "Failed to create a new query job"));
        }
    }

    /**
     * Does nothing unless the manager is running. Otherwise it works out the period, replaces a
     * job whose period no longer matches, and starts a job if none is active. waitFull is false
     * when called from start() and from applying or purging a profile, and true when called from a
     * finished run.
     */
    private void reschedule(boolean waitFull)
    {
        Logger.debugF("[PrivonorEventManager] Trying to re-schedule the query job (start_immediately=%b)", !waitFull);

        synchronized (this.stateLock)
        {
            if (this.executorService != null)
            {
                // Example: profiles with periods of 5000 ms and 1000 ms give a queryPeriod of 1000
                // ms.
                if (this.queryPeriod == null && !this.queryProfileHolders.isEmpty())
                {
                    this.queryPeriod = this.queryProfileHolders.values().stream()
                        .map(holder -> holder.getProfile().getPeriod())
                        .min(Comparator.comparingLong(EventQueryPeriod::getPeriodMillis))
                        .orElse(null);

                    Logger.debugF("[PrivonorEventManager] Re-evaluated current query period: %s.",
                        (this.queryPeriod != null) ? (this.queryPeriod.getPeriodMillis() + "ms") : "n/a"
                    );
                }

                if (this.scheduledJob != null && (this.queryPeriod == null || !this.queryPeriod.equals(this.scheduledJob.getPeriod())))
                {
                    Logger.debug("[PrivonorEventManager] The query period has changed, trying to stop current query job..");

                    // cancel(false) does not interrupt a running job. Cancelling succeeds unless the
                    // job has finished; a running job then finishes its run and leaves the new job
                    // in place.
                    if (this.scheduledJob.future.cancel(false))
                    {
                        this.scheduledJob = null;
                        Logger.debug("[PrivonorEventManager] Gracefully cancelled current pending job.");
                    }
                }

                // A job needs a period, a project ID and a token. If createJob fails, scheduledJob
                // stays null, so the next reschedule() call tries again.
                if (this.scheduledJob == null && this.queryPeriod != null && this.projectId != null && this.authToken != null)
                {
                    Logger.debugF("[PrivonorEventManager] Starting a new query job (period=%dms project_id=%s auth_token=%s)", this.queryPeriod.getPeriodMillis(), this.projectId.value, "***");

                    this.scheduledJob = createJob(
                        this.projectId,
                        this.authToken,
                        this.queryPeriod,
                        this.executorService,
                        waitFull
                    ).getRightOr(error -> {
                        Logger.error(error.withPrefix("Failed to schedule a new query job: "));
                        return null;
                    });
                }
                else
                {
                    if (this.queryPeriod == null)
                        Logger.debug("[PrivonorEventManager] No query profiles available to schedule a new query job.");
                    else if (this.projectId == null || this.authToken == null)
                        Logger.error("[PrivonorEventManager] Scheduling a new query job requires a project ID and/or an authentication token.");
                }
            }
        }
    }

    /**
     * A listener already present, by equals, is not added again.
     */
    public void addListener(IListener listener)
    {
        synchronized (this.stateLock)
        {
            if (!this.listeners.contains(listener))
                this.listeners.add(listener);
        }
    }

    public void applyQueryProfile(QueryProfileArgs args)
    {
        applyQueryProfile(args.getId(), args.getProfile());
    }

    /**
     * Registers or replaces a profile by id, then reschedules with an immediate start. If the
     * active job's period is unchanged, that job is kept and no extra query is made.
     */
    public void applyQueryProfile(String id, EventQueryProfile profile)
    {
        synchronized (this.stateLock)
        {
            // With no profiles, no ticks have been counted, so time that passed before the first
            // profile is not charged against its timeout.
            if (this.queryProfileHolders.isEmpty())
                this.lastTickTimeMillis = -1;

            // Example: the current period is 1000 ms. A new 500 ms profile clears queryPeriod, and
            // reschedule() moves to 500 ms. A new 2000 ms profile leaves 1000 ms as it is.
            final var replaced = this.queryProfileHolders.put(id, new QueryProfileHolder(id, profile));

            // The period is reset when the new profile is faster, or when the replaced profile
            // may have set the minimum.
            if (this.queryPeriod != null && (this.queryPeriod.greater(profile.getPeriod())
                || (replaced != null && this.queryPeriod.equals(replaced.getProfile().getPeriod()))))
                this.queryPeriod = null;
        }

        Logger.debugF("[PrivonorEventManager] Applying a query profile:\n\tPeriod: %dms\n\tMaxTickCount: %s\n\tTimeout: %s",
            profile.getPeriod().getPeriodMillis(),
            profile.getMaxTickCount() > 0   ? profile.getMaxTickCount() : "n/a",
            profile.getTimeoutMillis() > 0  ? profile.getTimeoutMillis() + "ms" : "n/a"
        );

        // Called outside the lock; reschedule() takes stateLock itself.
        reschedule(false);
    }

    /**
     * Marks the id as pending under the lock, then waits for getEvents(), which may be the cache
     * or a query in flight. It asks the server to mark the event only if the id is present in that
     * list. The id stays in pendingConsumedEventIds after completion, whether the call succeeded
     * or failed, until the next refresh.
     */
    public CompletableFuture<Either<Error, Void>> consumeEvent(int id)
    {
        Logger.debugF("[PrivonorEventManager] Consuming an event (id=%d)", id);

        synchronized (this.stateLock)
        {
            if (this.executorService == null || this.authToken == null)
            {
                return FutureUtils.completedAsLeft(Error.of(
                    "The manager needs to be running to be able to consume events (id=%d)",
                    id
                ));
            }

            if (this.pendingConsumedEventIds.contains(id))
                return FutureUtils.completedAsLeft(Error.of("Event is already being consumed (id=%d)", id));

            this.pendingConsumedEventIds.add(id);
        }

        return FutureUtils.flatMapRight(getEvents(), events -> {
            return events.stream().anyMatch(event -> event.getId() == id) ?
                FutureUtils.dropRight(
                    Server.markEventAsync(
                        this.authToken,
                        id,
                        this.threadPool.getExecutorService()
                    ),
                    this.threadPool.getExecutorService()
                ) :
                FutureUtils.completedAsLeft(Error.of("Failed to consume a non-existent event (id=%d)", id));
        }, this.threadPool.getExecutorService());
    }

    public CompletableFuture<Either<Error, Void>> consumeEvent(PrivonorEvent event)
    {
        return consumeEvent(event.getId());
    }

    /**
     * A timeout of -1 means an existing cache is never treated as stale.
     */
    public CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents()
    {
        return getEvents(-1);
    }

    /**
     * In order of precedence, it returns a request already waiting, then the in-flight query, then
     * the cache. Example: cache time 10000, now 16000 and a timeout of 5000 give 6000 > 5000, so
     * the result waits for a new query.
     */
    public CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents(long cacheTimeoutMillis)
    {
        CompletableFuture<Either<Error, List<PrivonorEvent>>> result = null;
        boolean requeryCache = false;

        synchronized (this.stateLock)
        {
            if (this.eventsRequestFuture != null)
                result = this.eventsRequestFuture;
            // Have an active query: report success with events list after it finishes
            else if (this.pendingEventsFuture != null)
                result = this.pendingEventsFuture;
            // Otherwise report prepared cached events
            else
            {
                if (this.eventCache != null)
                {
                    if (cacheTimeoutMillis >= 0)
                        requeryCache = System.currentTimeMillis() - this.eventCache.getTimestampMillis() > cacheTimeoutMillis;

                    if (!requeryCache)
                        result = FutureUtils.completedAsRight(List.copyOf(this.eventCache.getEvents()));
                    else
                    {
                        Logger.debug("[PrivonorEventManager] Received a request, but the events cache is too old and needs to be forcefully re-queried; delaying the result until after the cache refresh.");
                        this.eventsRequestFuture = result = new CompletableFuture<>();
                    }
                }
                else
                {
                    Logger.debug("[PrivonorEventManager] Received a request, but the events cache hasn't been allocated yet; deferring the result until after the first query completion.");
                    this.eventsRequestFuture = result = new CompletableFuture<>();
                    // With no cache, the internal profile is only added when no other profile
                    // exists; otherwise the next regular run fills the waiting request.
                    requeryCache = this.queryProfileHolders.isEmpty();
                }
            }
        }

        // Called outside the lock because applyQueryProfile() locks and reschedules. The fixed id
        // makes repeated calls replace that profile rather than add another. When the manager is
        // stopped, no job starts, and the future waits for a later query.
        if (requeryCache)
            applyQueryProfile(ForcedRequeryProfileHolder.instance);

        return result;
    }

    public void purgeQueryProfile(QueryProfileArgs args)
    {
        purgeQueryProfile(args.getId());
    }

    /**
     * An unknown id removes nothing, but reschedule still runs. Removing the last profile leaves
     * queryPeriod null, which cancels the active job and stops polling.
     */
    public void purgeQueryProfile(String id)
    {
        synchronized (this.stateLock)
        {
            final var profile = this.queryProfileHolders.remove(id);

            if (this.queryPeriod != null && profile != null && this.queryPeriod.equals(profile.getProfile().getPeriod()))
                this.queryPeriod = null;
        }

        reschedule(false);
    }

    public void removeListener(IListener listener)
    {
        synchronized (this.stateLock)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * Keeps projectId and the listeners, so a later start() resumes with them. cancel(true)
     * interrupts a run in progress, and shutdownNow() is called outside the lock.
     */
    public void shutdown()
    {
        ExecutorService executorService;

        synchronized (this.stateLock)
        {
            this.authToken = null;
            this.eventCache = null;
            this.pendingConsumedEventIds.clear();
            executorService = this.executorService;
            this.executorService = null;

            if (this.scheduledJob != null)
            {
                this.scheduledJob.future.cancel(true);
                this.scheduledJob = null;
            }

            this.queryPeriod = null;
            this.queryProfileHolders.clear();
            this.lastTickTimeMillis = -1L;
        }

        if (executorService != null)
            executorService.shutdownNow();
    }

    /**
     * May be called again while running to change credentials; the executor is created only if
     * none exists. The current job keeps the credentials it was created with, and the next run
     * scheduled by reschedule() reads the new fields.
     */
    public Either<Error, Void> start(ProjectId projectId, AuthToken authToken)
    {
        Logger.debugF("[PrivonorEventManager] Starting (project_id=%s auth_token=%s)", projectId.value, "***");

        synchronized (this.stateLock)
        {
            this.projectId = projectId;
            this.authToken = authToken;

            if (this.executorService == null)
            {
                final var executorService = new ScheduledThreadPoolExecutor(1);
                // Cancelled runs are removed from the executor's queue right away instead of
                // waiting for their delay to pass.
                executorService.setRemoveOnCancelPolicy(true);
                this.executorService = executorService;

                this.scheduledJob = null;
                this.queryPeriod = null;
                this.lastTickTimeMillis = -1L;
            }
        }

        reschedule(false);
        return Either.rightUnit();
    }

    /**
     * onEvent is called on the main thread, once per newly cached event, in the order the
     * listeners were added.
     */
    @FunctionalInterface
    @SuppressWarnings("unused")
    public interface IListener
    {
        Optional<ListenerResult> onEvent(PrivonorEvent event);
    }

    /**
     * The holder class delays creating the internal profile until getEvents() first needs it; the
     * JVM's class initialisation runs it once.
     */
    private static final class ForcedRequeryProfileHolder
    {
        public static final QueryProfileArgs instance;

        static {
            instance = new QueryProfileArgs("__internal_forced_requery_profile__", EventQueryProfile.once());
        }
    }

    /**
     * Tracks how much of a profile's tick budget and time budget remains. A limit of zero or below
     * means that dimension never expires, so a profile with both limits at zero or below stays
     * until purged.
     */
    private static final class QueryProfileHolder
    {
        private final String id;
        private final EventQueryProfile profile;
        private long numTicksLeft;
        private long timeLeftMillis;

        public QueryProfileHolder(String id, EventQueryProfile profile)
        {
            this.id = id;
            this.profile = profile;
            this.numTicksLeft = profile.getMaxTickCount();
            this.timeLeftMillis = profile.getTimeoutMillis();
        }

        public String getId() { return this.id; }
        public long getNumTicksLeft() { return this.numTicksLeft; }
        public EventQueryProfile getProfile() { return this.profile; }
        public long getTimeLeftMillis() { return this.timeLeftMillis; }

        /**
         * Expired when either limit is set and used up; a limit that is not set never counts.
         */
        public boolean isExpired()
        {
            return (this.profile.getMaxTickCount() > 0 && this.numTicksLeft <= 0)
                || (this.profile.getTimeoutMillis() > 0 && this.timeLeftMillis <= 0);
        }

        /**
         * Counts one tick and subtracts the elapsed time. Example: a timeout of 10000 with 4000 ms
         * ticks gives 6000, then 2000, then -2000, which is stored as -1, so the third tick
         * reports expiry. A maxTickCount of 3 expires on the third tick.
         */
        public boolean tick(long elapsedTimeMillis)
        {
            if (this.profile.getMaxTickCount() > 0 && this.numTicksLeft > 0)
                --this.numTicksLeft;

            if (this.profile.getTimeoutMillis() > 0 && this.timeLeftMillis > 0)
            {
                if ((this.timeLeftMillis -= elapsedTimeMillis) <= 0)
                    this.timeLeftMillis = -1;
            }

            return isExpired();
        }
    }

    /**
     * Holds the live list that each successful query clears and refills; getEvents() gives callers
     * a copy of it, not the list itself.
     */
    private static final class EventCache
    {
        private final List<PrivonorEvent> events;
        private final long timestampMillis;

        public EventCache(List<PrivonorEvent> events, long timestampMillis)
        {
            this.events = events;
            this.timestampMillis = timestampMillis;
        }

        public List<PrivonorEvent> getEvents() { return this.events; }
        public long getTimestampMillis() { return this.timestampMillis; }
    }

    /**
     * The period is kept so that reschedule() can tell whether the job has to be replaced after
     * profiles change.
     */
    private static final class ScheduledJob
    {
        private final ScheduledFuture<?> future;
        private final EventQueryPeriod period;

        public ScheduledJob(ScheduledFuture<?> future, EventQueryPeriod period)
        {
            this.future = future;
            this.period = period;
        }

        public ScheduledFuture<?> getFuture() { return this.future; }
        public EventQueryPeriod getPeriod() { return this.period; }
    }
}
