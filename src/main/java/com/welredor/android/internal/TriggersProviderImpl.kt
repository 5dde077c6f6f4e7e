/*
 * Turns the engine's stream of query-state maps into one subscription per callback. Each call
 * picks a value from every map and passes it on only when it changes. It returns a handle whose
 * close disposes that subscription.
 */
package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.TriggersProvider
import com.welredor.android.engine.model.QueryState.StateSyncQueryState
import com.welredor.android.engine.model.reactions
import com.welredor.android.engine.model.segments
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Follows the engine's query states; callbacks run on the engine's thread.
 */
internal class TriggersProviderImpl(
    private val queryStates: Observable<Map<String, StateSyncQueryState>>
) : TriggersProvider {

    /**
     * A null from select makes fromCallable empty, so that map is skipped. distinctUntilChanged
     * compares with equals, so segments [1, 3] followed by an equal [1, 3] reaches the callback
     * once.
     */
    private fun <T> follow(select: (Map<String, StateSyncQueryState>) -> T?, callback: Method<T>): TriggerAction {
        val subscription = queryStates
            .flatMapMaybe { states -> Maybe.fromCallable<T> { select(states) } }
            .distinctUntilChanged()
            .subscribe { callback.call(it) }
        return object : TriggerAction {
            override fun close() = subscription.dispose()
        }
    }

    override fun querySegments(callback: Method<List<Int>>): TriggerAction =
        follow({ it.segments() }, callback)

    /**
     * When no member query carries the reaction, the callback gets an empty list rather than
     * nothing.
     */
    override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
        follow({ it.reactions()[reaction] ?: emptyList() }, callback)

    /**
     * The cast is unchecked. A missing query or a null action sends nothing.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
        follow({ it[queryId.toString()]?.action as T? }, callback)

    override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
        triggerAction(queryId, callback)
}
