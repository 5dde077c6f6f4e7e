package com.welredor.android

/**
 * Each call records one event under name.
 */
interface EventTracker {
    fun track(name: String, properties: EventProperties)
}

/**
 * Event properties; a value may itself be EventProperties, which nests a group.
 */
class EventProperties private constructor(private val values: Map<String, Any?>) {

    /**
     * Nested groups become nested maps at any depth. Other values pass through as they are.
     */
    internal fun toMap(): Map<String, Any?> =
        values.mapValues { (_, value) -> if (value is EventProperties) value.toMap() else value }

    companion object {
        @JvmStatic
        fun from(vararg properties: Pair<String, Any?>): EventProperties = EventProperties(mapOf(*properties))
    }
}
