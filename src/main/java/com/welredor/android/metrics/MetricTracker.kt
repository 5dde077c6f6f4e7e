package com.welredor.android.metrics

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts the calls made to each public function.
 */
internal class MetricTracker {
    val counts: MutableMap<ApiFunction, Int> = ConcurrentHashMap()

    fun <T> trackApiCall(function: ApiFunction, block: () -> T): T {
        // merge is atomic on ConcurrentHashMap, so no count is lost. The count is taken even if
        // block throws.
        counts.merge(function, 1, Int::plus)
        return block()
    }
}
