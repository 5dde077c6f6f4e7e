/*
 * Wraps a failed script evaluation, keeping the script and its cause.
 */
package com.welredor.android.engine

class EngineExecutionThrowable(val script: String, cause: Throwable) :
    Throwable("Failed to evaluate: $script", cause)
