/*
 * Declares how the SDK drives the state-sync script. create takes a script text, and start binds
 * it to a user, a session, third-party data, segments and lookalike models. The update, event,
 * delta and migration members feed it after that. Results come back through two observables, each
 * pairing a user id with data: the full query-state map, or a list of integer query ids.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.lookalike.api.model.LookalikeData
import io.reactivex.Observable
import io.reactivex.Scheduler

/**
 * Runs the state-sync script for one user; every call but the observables belongs on
 * engineScheduler().
 */
internal interface StateSyncEngine {
    /**
     * The started user's id with its query states, again on each change.
     */
    val queryStatesObservable: Observable<Pair<String, Map<String, StateSyncQueryState>>>

    fun querySegmentsObservable(): Observable<Pair<String, List<Int>>>

    fun engineScheduler(): Scheduler

    fun close()

    fun create(script: String)

    fun setEventsCache(cachedEvents: List<Event>)

    fun updateInternalState(internal: Map<String, StateSyncQueryState>)

    fun start(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    )

    fun updateSession(userId: String, sessionId: String)

    fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    )

    /**
     * Takes what start takes, plus an externalQueryState string.
     */
    fun updateUser(
        userId: String,
        sessionId: String,
        externalQueryState: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    )

    fun processEvents(events: List<Event>)

    /**
     * Both maps are keyed by query id, as the segments and reactions helpers expect.
     */
    fun calculateDelta(
        queryState: Map<String, StateSyncQueryState>,
        lastSentState: Map<String, StateSyncQueryState>
    ): String

    fun updateExternalState(externalState: String, evaluate: Boolean): String

    fun migrateDirect(legacyState: Map<String, StateSyncQueryState>)

    /**
     * Takes the same user, session and data arguments as start.
     */
    fun migrateViaCache(
        userId: String,
        sessionId: String,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData
    )

    fun mergeMigratedStates(): Pair<Map<String, StateSyncQueryState>, String>
}
