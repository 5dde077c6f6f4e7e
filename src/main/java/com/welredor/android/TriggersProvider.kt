package com.welredor.android

import com.welredor.android.internal.Method

/**
 * Each query calls back with the current value and again whenever it changes, until closed.
 */
interface TriggersProvider {
    fun querySegments(callback: Method<List<Int>>): TriggerAction

    fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction

    /**
     * Calls back with the query's action while the query is matched; an unknown id never calls
     * back.
     */
    fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction

    fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction
}

/**
 * Returned by each query. Closing it stops that query's callbacks.
 */
interface TriggerAction {
    fun close()
}
