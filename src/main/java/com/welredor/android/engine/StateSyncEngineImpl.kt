/*
 * Runs a JavaScript query script inside an engine from EngineImplementationFactory. Kotlin data
 * goes in as JSON written into generated snippets on a global `qm` object, and state-change
 * callbacks come back out as observables. create must succeed first; until it does, and after
 * close, the other entry points that use the engine throw IllegalStateException. The intended
 * order is to seed `qm.c_events` and `qm.i_state`, then call start, where `qm.init` consumes both
 * globals and nulls them. Later data and session updates apply only for the user id published by
 * the last start. All public methods synchronize on the instance, so the engine and the last-*
 * fields change one call at a time.
 */
package com.welredor.android.engine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.Logger
import com.welredor.android.common.WelredorOutOfMemoryException
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.lookalike.api.model.LookalikeData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject

/**
 * When engineTracker is null, the `?.` calls skip their argument lists too, so the extra
 * `JSON.stringify` evaluations made only for tracking never run.
 */
internal class StateSyncEngineImpl(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineTracker: EngineTracker?
) : StateSyncEngine {
    /**
     * Serializes Environment for the init, updateEnvironment and migrateViaEventsCache snippets.
     */
    private val environmentAdapter = moshi.adapter(Environment::class.java)
    private val eventListAdapter: JsonAdapter<List<Event>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Event::class.java)
    )
    /**
     * Used both ways: it serializes maps into snippets, and it parses the script's state-change
     * JSON and the merged migrated state.
     */
    private val queryStatesAdapter: JsonAdapter<Map<String, StateSyncQueryState>> = moshi.adapter(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            StateSyncQueryState::class.java
        )
    )

    /**
     * Null before create succeeds and after close; each public entry point reads it under the
     * instance lock.
     */
    private var engine: EngineImplementation? = null

    /**
     * Holds Some(userId) only after startEngine has finished. startEngine sets it to empty before
     * it reinitializes, and isUserId compares against it.
     */
    private val userIdSubject: BehaviorSubject<Option<String>> = BehaviorSubject.createDefault(Option.empty())

    /**
     * Holds the latest full map parsed by onStateChange. startEngine resets it to empty.
     */
    private val queryStateSubject: BehaviorSubject<Map<String, StateSyncQueryState>> =
        BehaviorSubject.createDefault(emptyMap())

    /**
     * switchMap drops the previous user's inner stream whenever the user id changes, and emits
     * nothing while the id is empty. Because the subject replays its latest value, publishing "u1"
     * emits ("u1", current map) at once. distinctUntilChanged then suppresses consecutive equal
     * pairs.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, StateSyncQueryState>>> =
        userIdSubject.switchMap { maybeUserId ->
            when (maybeUserId) {
                is Some -> queryStateSubject.map { maybeUserId.t to it }.distinctUntilChanged()
                else -> Observable.empty()
            }
        }

    override fun querySegmentsObservable(): Observable<Pair<String, List<Int>>> =
        queryStatesObservable.map { (userId, internal) -> userId to internal.segments() }

    /**
     * These record the data last pushed by startEngine or updateData, so updateData can skip a
     * call whose three arguments all equal the previous ones.
     */
    private var lastTpd: Map<String, List<String>>? = null
    private var lastLookalike: LookalikeData? = null
    private var lastSegments: Set<String>? = null

    override fun engineScheduler(): Scheduler = engineFactory.scheduler()

    @Synchronized
    override fun close() {
        engine?.close()
        engine = null
    }

    @Synchronized
    override fun create(script: String) {
        // Closes any previous engine first. engine is assigned only after the script evaluates
        // successfully, so if evaluation throws, no engine is left and the new one is closed.
        engine?.close()
        engine = null
        // Callbacks are registered before the script is evaluated, so any callback raised while
        // the script loads already reaches this instance.
        val newEngine = engineFactory.create()
        newEngine.setCallbacks(
            onStateChange = { onStateChange(it) },
            onErrors = { onErrors(it) }
        )

        try {
            // The script must define a top-level create(). Its result becomes `qm`, which every
            // later snippet addresses.
            newEngine.evaluate(
                """
                        const globalThis = this;
                        var qm;
                        
                        $script
                        
                        qm = create();
                    """.trimIndent()
            )
        } catch (oom: OutOfMemoryError) {
            // Out-of-memory errors from script evaluation are rethrown as
            // WelredorOutOfMemoryException. Every other entry point that evaluates script does
            // the same.
            newEngine.close()
            throw WelredorOutOfMemoryException(oom)
        } catch (t: Throwable) {
            newEngine.close()
            throw t
        }

        // Tracked only after evaluation succeeds, just before the engine is published.
        engineTracker?.trackCall("script", mapOf("js" to script))
        engine = newEngine
    }

    @Synchronized
    override fun setEventsCache(cachedEvents: List<Event>) {
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        try {
            // `qm.c_events` is read by the next `qm.init` and by migrateViaEventsCache. init nulls
            // it, so it must be set again before each of those.
            currentEngine.evaluate("qm.c_events = ${this.eventListAdapter.toJson(cachedEvents)}")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    @Synchronized
    override fun updateInternalState(internal: Map<String, StateSyncQueryState>) {
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")

        try {
            val keys = queryIds(currentEngine)
            // Drops states the script does not know. For example, internal {a, b} with queryIds
            // {a} writes only {"a": …} to `qm.i_state`.
            val filtered = internal.filterKeys { keys.contains(it) }
            currentEngine.evaluate("qm.i_state = ${queryStatesAdapter.toJson(filtered)}")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    @Synchronized
    override fun start(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) {
        logger.d { "JAVASCRIPT: updateScript(userId = $userId, sessionId = $sessionId)" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        startEngine(currentEngine, userId, sessionId, thirdParty, segments, lookalike)

        logger.d { "JAVASCRIPT: updateScript($sessionId) end" }
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String) {
        // Silently ignored unless userId matches the user published by the last completed start,
        // so it is a no-op before any start.
        if (!isUserId(userId)) return
        logger.d { "JAVASCRIPT: updateSession" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        updateEnvironment(currentEngine, Environment(session = sessionId))
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        if (!isUserId(userId)) return

        // Compared by equals on the unfiltered inputs, the same values startEngine records. The
        // last-* fields are updated before the engine is touched.
        if (thirdParty == lastTpd && lookalike == lastLookalike && segments == lastSegments) return
        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = segments
        logger.d { "JAVASCRIPT: updateData(userId = $userId, segments = $segments" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        // As in startEngine, only segments the script knows as query ids are passed on.
        updateEnvironment(currentEngine, mapDataToEnvironment(thirdParty, lookalike, segments.intersect(queryIds(currentEngine))))
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        externalQueryState: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) {
        logger.d { "JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, segments = $segments)" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        // The nested calls re-enter this instance's monitor, which the JVM allows on the same
        // thread. They reset the events cache to [] and the internal state to {} so init starts
        // from empty caches.
        setEventsCache(emptyList())
        updateInternalState(emptyMap())
        // Passing false skips the environment update, because the engine is reinitialized just
        // below.
        updateExternalState(externalQueryState, false)

        // Then start
        startEngine(currentEngine, userId, sessionId, thirdParty, segments, lookalike)

        logger.d { "JAVASCRIPT: updateUser($sessionId) end" }
    }

    @Synchronized
    override fun processEvents(events: List<Event>) {
        logger.d { "JAVASCRIPT: processEvents(${events.size})" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialized")
        processEvents(currentEngine, events)
    }

    @Synchronized
    override fun calculateDelta(
        queryState: Map<String, StateSyncQueryState>,
        lastSentState: Map<String, StateSyncQueryState>
    ): String {
        logger.d { "JAVASCRIPT: calculateDelta($queryState, $lastSentState)" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialised.")
        return calculateDelta(currentEngine, queryState, lastSentState)
    }

    @Synchronized
    override fun updateExternalState(externalState: String, evaluate: Boolean): String {
        logger.d { "JAVASCRIPT: updateExternalState($externalState)" }
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialised.")
        val result = updateExternalState(currentEngine, externalState)
        // With evaluate set, an empty Environment is pushed after the external state is applied.
        // The returned string is whatever `qm.updateExternalState` produced.
        if (evaluate) updateEnvironment(currentEngine, Environment())
        return result
    }

    @Synchronized
    override fun migrateDirect(legacyState: Map<String, StateSyncQueryState>) {
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialised.")
        migrateDirect(currentEngine, legacyState)
    }

    @Synchronized
    override fun migrateViaCache(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) {
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialised.")
        val lookalikeJson = asJsonMap(lookalike)

        // Unlike start and updateData, the full segment set goes in here, not its intersection
        // with queryIds.
        val tpd = mapToSegmentsMap(thirdParty, segments)

        migrateViaCache(
            engine = currentEngine,
            environment = Environment(session = sessionId, lookalikeJson = lookalikeJson, tpd = tpd)
        )
    }

    @Synchronized
    override fun mergeMigratedStates(): Pair<Map<String, StateSyncQueryState>, String> {
        val currentEngine = engine ?: throw IllegalStateException("Engine not initialised.")
        return mergeMigratedStates(currentEngine)
    }

    private fun startEngine(
        engine: EngineImplementation,
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    ) {
        // Both subjects are cleared first, so queryStatesObservable goes quiet while the engine is
        // reinitialized for the new user.
        userIdSubject.onNext(Option.empty())
        queryStateSubject.onNext(emptyMap())

        val queryIds = queryIds(engine)
        // First-party segments are narrowed to known query ids. For example, segments {s1, s2}
        // with queryIds {s1, q2} gives {s1}.
        val fp = segments.intersect(queryIds)
        // init receives empty third-party and lookalike data. The real data arrives through the
        // updateEnvironment call below.
        initialize(engine, Environment(session = sessionId, tpd = emptyMap(), lookalikeJson = emptyMap()))

        // The unfiltered segments are stored so that they match what updateData compares against.
        lastTpd = thirdParty
        lastLookalike = lookalike
        lastSegments = segments
        updateEnvironment(engine, mapDataToEnvironment(thirdParty, lookalike, fp))

        // Published last, so observers receive query states only after the initial data has been
        // applied.
        userIdSubject.onNext(Option.just(userId))
    }

    private fun evaluateAndLog(engine: EngineImplementation, script: String): Any? {
        logger.d { "JAVASCRIPT: $script" }

        try {
            return engine.evaluate(script)
        } catch (t: Throwable) {
            // Any throwable from evaluation is rethrown as EngineExecutionThrowable carrying the
            // script text.
            throw EngineExecutionThrowable(script, t)
        }
    }

    private fun initialize(engine: EngineImplementation, environment: Environment): Any? {
        try {
            val env = environmentAdapter.toJson(environment)
            // Passes the current `qm.i_state` and `qm.c_events` globals, as set by
            // updateInternalState and setEventsCache.
            val script = "qm.init(qm.i_state,$env,qm.c_events)"
            engineTracker?.trackCall(
                "init",
                mapOf(
                    "internal_state" to engine.getAttribute("qm.i_state"),
                    "environment" to env,
                    "event_history" to engine.getAttribute("qm.c_events")
                )
            )
            return evaluateAndLog(engine, script).also {
                // Runs only when init returns normally. It nulls both caches, so a later init
                // without reseeding receives null for each.
                engine.evaluate("qm.i_state = null;\nqm.c_events = null;")
            }
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    /**
     * Returns a JSON string for the given JS expression. A null global yields "null", while an
     * undefined one makes JSON.stringify return undefined, which fails the String check below.
     */
    private fun EngineImplementation.getAttribute(attribute: String): String = evaluateAndReturnString(this, "JSON.stringify($attribute)")

    private fun evaluateAndReturnString(
        engine: EngineImplementation,
        script: String
    ): String {
        val scriptResult = engine.evaluate(script)
        return scriptResult as? String
            ?: throw IllegalArgumentException("returning an incorrect type: $scriptResult")
    }

    private fun queryIds(engine: EngineImplementation): Set<String> {
        try {
            // Re-evaluated on every call, so each caller filters against the script's current
            // query ids.
            val scriptResult = evaluateAndLog(engine, "qm.queryIds()")

            // Accepted only when the script returns a list made entirely of strings
            return (scriptResult as? List<*>).toOption().flatMap { list ->
                @Suppress("UNCHECKED_CAST")
                if (list.all { it is String }) Some(list as List<String>) else None
            }.map {
                it.toSet()
            }.getOrElse { throw IllegalArgumentException("queryIds is returning an incorrect type: $scriptResult") }
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun updateEnvironment(engine: EngineImplementation, environment: Environment) {
        try {
            val env = environmentAdapter.toJson(environment)
            val script = "qm.updateEnvironment($env)"
            engineTracker?.trackCall("updateEnvironment", mapOf("environment" to env))
            // The script's return value is ignored here.
            evaluateAndLog(engine, script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun processEvents(engine: EngineImplementation, events: List<Event>) {
        try {
            val evts = eventListAdapter.toJson(events)
            val script = "qm.process($evts)"
            engineTracker?.trackCall("process", mapOf("events" to evts))
            evaluateAndLog(engine, script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun calculateDelta(
        engine: EngineImplementation,
        stateMap: Map<String, StateSyncQueryState>,
        lastSentState: Map<String, StateSyncQueryState>
    ): String {
        try {
            // Shadows the parameter, so from here on stateMap is the serialized JSON text.
            val stateMap = queryStatesAdapter.toJson(stateMap)
            val lastSent = queryStatesAdapter.toJson(lastSentState)

            val script = "qm.calculateDelta($stateMap, $lastSent)"
            engineTracker?.trackCall("calculateDelta", mapOf("stateMap" to stateMap, "lastSent" to lastSent))
            val scriptResult = evaluateAndLog(engine, script)
            return scriptResult as? String
                ?: throw IllegalArgumentException("calculateDelta returning an incorrect type: $scriptResult")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun updateExternalState(engine: EngineImplementation, externalState: String): String {
        try {
            // externalState is inserted verbatim, not serialized, so it must already be JS
            // expression text. For example, "{}" produces `qm.updateExternalState({})`.
            val script = "qm.updateExternalState($externalState)"
            engineTracker?.trackCall("updateExternalState", mapOf("externalState" to externalState))
            val scriptResult = evaluateAndLog(engine, script)
            return scriptResult as? String
                ?: throw IllegalArgumentException("updateExternalState returning an incorrect type: $scriptResult")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun migrateDirect(
        engine: EngineImplementation,
        legacyState: Map<String, StateSyncQueryState>
    ) {
        try {
            // This assignment bypasses evaluateAndLog, so it is neither logged nor wrapped. The
            // result is kept in `qm.directState` for mergeMigratedStates.
            engine.evaluate("qm.l_state = ${queryStatesAdapter.toJson(legacyState)}")
            engineTracker?.trackCall("migrateDirect", mapOf("legacyState" to engine.getAttribute("qm.l_state")))
            evaluateAndLog(engine, "qm.directState = qm.migrateDirect(qm.l_state)")
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun migrateViaCache(
        engine: EngineImplementation,
        environment: Environment
    ) {
        try {
            val env = environmentAdapter.toJson(environment)
            // Reads `qm.c_events` as it stands, so setEventsCache must precede this, and init must
            // not run in between, because init nulls it. The result is kept in `qm.cacheState`.
            val script = "qm.cacheState = qm.migrateViaEventsCache($env, qm.c_events)"
            engineTracker?.trackCall(
                "migrateViaEventsCache",
                mapOf("environment" to env, "eventsCache" to engine.getAttribute("qm.c_events"))
            )
            evaluateAndLog(engine, script)
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun mergeMigratedStates(engine: EngineImplementation): Pair<Map<String, StateSyncQueryState>, String> {
        try {
            engineTracker?.trackCall(
                "mergeMigratedStates",
                mapOf(
                    "legacyState" to engine.getAttribute("qm.l_state"),
                    "directState" to engine.getAttribute("qm.directState"),
                    "cacheState" to engine.getAttribute("qm.cacheState")
                )
            )
            // The script must return a two-element array: the internal state map at index 0 and
            // the external state at index 1.
            evaluateAndLog(engine, "qm.internalAndExternalState = qm.mergeMigratedStates(qm.l_state, qm.directState, qm.cacheState)")
            val internal = engine.getAttribute("qm.internalAndExternalState[0]")
            val external = engine.getAttribute("qm.internalAndExternalState[1]")
            // A "null" at index 0 parses to null and raises IllegalArgumentException. The external
            // state is returned as raw JSON text.
            val internalDeserialized = queryStatesAdapter.fromJson(internal)
                ?: throw IllegalArgumentException("Unable to parse internal state")

            val result = internalDeserialized to external

            // The four migration globals are cleared only after a successful merge. On an
            // exception they stay set.
            engine.evaluate(
                """
                    qm.l_state = null;
                    qm.directState = null;
                    qm.cacheState = null;
                    qm.internalAndExternalState = null;
                """.trimIndent()
            )

            return result
        } catch (oom: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(oom)
        }
    }

    private fun mapDataToEnvironment(
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ): Environment {
        val tpd = mapToSegmentsMap(thirdParty, segments)
        val lookalikeJson = asJsonMap(lookalike)

        return Environment(tpd = tpd, lookalikeJson = lookalikeJson)
    }

    // Third-party segments per provider, with first-party segments added under "1p"
    private fun mapToSegmentsMap(
        thirdParty: Map<String, List<String>>,
        segments: Set<String>
    ): MutableMap<String, Map<String, Boolean>> {
        // For example, thirdParty {"p": ["x", "y"]} with segments {"s"} gives {"p": {"x": true,
        // "y": true}, "1p": {"s": true}}. A provider already keyed "1p" is overwritten by the line
        // below.
        val mapped = thirdParty.mapValues { it.value.map { x -> x to true }.toMap() }.toMutableMap()
        mapped["1p"] = segments.map { it to true }.toMap()
        return mapped
    }

    /**
     * Each model id maps to {"1p": weights}. With associate, a repeated id keeps the last model's
     * weights.
     */
    private fun asJsonMap(lookalike: LookalikeData): Map<String, Map<String, Map<String, Double>>> =
        lookalike.models.associate { it.id to mapOf("1p" to it.weights) }

    /**
     * False while no user is published, because an empty Option gives null.
     */
    private fun isUserId(userId: String): Boolean = userIdSubject.value?.orNull() == userId

    private fun onStateChange(updatedQueries: String) {
        engineTracker?.trackCall("state_change", mapOf("delta" to updatedQueries))
        // The parsed map replaces the previous value rather than merging with it. A "null" payload
        // becomes an empty map, and malformed JSON throws from Moshi.
        val map = queryStatesAdapter.fromJson(updatedQueries) ?: emptyMap()
        queryStateSubject.onNext(map)
    }

    private fun onErrors(errors: String) {
        // The script's error text is forwarded unchanged.
        errorReporter.report(errors)
    }
}
