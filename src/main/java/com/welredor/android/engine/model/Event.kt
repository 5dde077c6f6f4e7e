package com.welredor.android.engine.model

/**
 * An event as the script sees it; time is in milliseconds.
 */
internal data class Event(
    val name: String,
    val time: Long,
    val properties: Map<String, Any?>
)
