package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker

/**
 * Creates the real trigger once the SDK runs, and closes it with the activity in front when it
 * was made.
 */
internal class WrappedTriggerAction(
    private val metricTracker: MetricTracker,
    activityTracker: ActivityTracker,
    functionQueue: FunctionQueue,
    block: (RunningDependencies) -> TriggerAction
) : TriggerAction {
    private var closed = false
    private var action: TriggerAction? = null

    init {
        // With no activity in front, the trigger is never closed automatically.
        activityTracker.bindToCurrentActivity { close() }
        // closed is checked under the lock, so a close before the SDK runs keeps the real trigger
        // from being created.
        functionQueue.enqueue { dependencies ->
            synchronized(this) { if (!closed) action = block(dependencies) }
        }
    }

    @Synchronized
    override fun close() {
        // Repeated closes return here and are counted only once.
        if (closed) return
        metricTracker.trackApiCall(ApiFunction.CLOSE_TRIGGER_ACTION) {
            closed = true
            action?.close()
        }
    }
}
