package com.welredor.android.engine.model

/**
 * The class is sealed, so a when over it covers both kinds without an else.
 */
internal sealed class QueryState {
    /**
     * One query's state: how often its event was seen, whether that makes the user a member, and
     * while so, the reactions and the action it carries.
     */
    data class StateSyncQueryState(
        val count: Int = 0,
        val segment: Boolean = false,
        val reactions: List<String> = emptyList(),
        val action: Any? = null
    ) : QueryState()

    data class EventSyncQueryState(val state: Map<String, Any?> = emptyMap()) : QueryState()
}

/**
 * The ids of the queries the user is a member of; ids that are not numbers are left out.
 */
internal fun Map<String, QueryState.StateSyncQueryState>.segments(): List<Int> =
    filterValues { it.segment }.keys.mapNotNull { it.toIntOrNull() }.sorted()

/**
 * Each reaction with the ids of the member queries that carry it.
 */
internal fun Map<String, QueryState.StateSyncQueryState>.reactions(): Map<String, List<Int>> =
    segments().flatMap { id -> getValue(id.toString()).reactions.map { it to id } }
        .groupBy({ it.first }, { it.second })
