/*
 * Declares the updates that event-sync pushes into engine state, each scoped to a user id. The
 * methods differ in how much they carry: session events alone, user-level data, or a whole script
 * with its query state.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.lookalike.api.model.LookalikeData

/**
 * Allows individual bits of data to be updated in the sequence needed for event-sync.
 */
internal interface EventSyncEngineStateTracker {

    fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    )

    /**
     * This is the only update that carries the script, its per-query state and the unprocessed
     * events; the other methods send subsets of the user, session and data fields.
     */
    fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    )

    /**
     * This update carries only session events, with no third-party, segment or lookalike data.
     */
    fun updateSession(userId: String, sessionId: String, events: List<Event>)
}
