/*
 * Pairs creating a script engine with the scheduler its work runs on.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler

internal interface EngineImplementationFactory {
    fun create(): EngineImplementation
    fun scheduler(): Scheduler
}
