/*
 * Gives implementers a TriggersProvider whose four methods each record an API call metric through
 * trackApiCall. Each then returns a WrappedTriggerAction. That wrapper holds the metric tracker,
 * the activity tracker, the function queue and a block that forwards the call to
 * triggersProviderImpl on RunningDependencies. The block is stored rather than run here, so the
 * wrapper decides when the real provider is reached.
 */
package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.TriggersProvider
import com.welredor.android.metrics.ApiFunction

internal interface TriggersProviderSyntax : MetricTrackerSyntax, FunctionQueueSyntax, ActivityTrackerSyntax {

    fun triggersProvider(): TriggersProvider =
        object : TriggersProvider {

            override fun querySegments(callback: Method<List<Int>>): TriggerAction =
                ApiFunction.QUERY_SEGMENTS.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.querySegments(callback) }
                }

            override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction =
                ApiFunction.QUERY_REACTIONS.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.queryReactions(reaction, callback) }
                }

            // The type parameter T only passes through to the real provider's triggerAction.
            override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction =
                ApiFunction.TRIGGER_ACTION.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.triggerAction(queryId, callback) }
                }

            override fun triggerActionMap(queryId: Int, callback: Method<Map<String, Any>>): TriggerAction =
                ApiFunction.TRIGGER_ACTION_MAP.trackApiCall {
                    wrapTriggerAction { it.triggersProviderImpl.triggerActionMap(queryId, callback) }
                }
        }

    /**
     * The lambda is handed over without being evaluated; WrappedTriggerAction supplies the
     * RunningDependencies when it runs the lambda.
     */
    private fun wrapTriggerAction(block: (RunningDependencies) -> TriggerAction): TriggerAction =
        WrappedTriggerAction(metricTracker, activityTracker, functionQueue, block)
}
