package com.welredor.android.engine

/**
 * A JavaScript engine that runs the state-sync script.
 */
internal interface EngineImplementation {
    /**
     * The script reaches these as SDK.state_change and SDK.errors.
     */
    fun setCallbacks(onStateChange: (String) -> Unit, onErrors: (String) -> Unit)

    /**
     * The result is Any because its type depends on the evaluated script.
     */
    fun evaluate(script: String): Any

    fun close()
}
