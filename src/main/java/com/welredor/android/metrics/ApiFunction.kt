/*
 * Names the public calls whose invocations MetricTracker counts.
 */
package com.welredor.android.metrics

enum class ApiFunction {
    ADD_REACTION_SEGMENTS,
    QUERY_SEGMENTS,
    QUERY_REACTIONS,
    TRIGGER_ACTION,
    TRIGGER_ACTION_MAP,
    CLOSE_TRIGGER_ACTION
}
