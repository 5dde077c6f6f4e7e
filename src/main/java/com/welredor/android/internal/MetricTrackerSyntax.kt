/*
 * Lets an implementer write function.trackApiCall { } to count the call through its own
 * metricTracker.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker

internal interface MetricTrackerSyntax {
    val metricTracker: MetricTracker

    fun <T> ApiFunction.trackApiCall(block: () -> T): T = metricTracker.trackApiCall(this, block)
}
