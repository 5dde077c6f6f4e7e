package com.welredor.android.engine

/**
 * Told of each call made into the script, with its arguments as JSON.
 */
internal interface EngineTracker {
    /**
     * The map type keeps every argument as a string, so each value is already JSON.
     */
    fun trackCall(name: String, arguments: Map<String, String>)
}
