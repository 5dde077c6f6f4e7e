/*
 * Provides new Rhino engine implementations and one shared scheduler. The scheduler is built
 * lazily on first use and runs all engine work in order on a single thread named Engine with a 64
 * KB stack.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

internal class EngineFactory : EngineImplementationFactory {
    private val scheduler by lazy {
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(null, runnable, "Engine", STACK_SIZE)
        }

        Schedulers.from(executor)
    }

    override fun create(): EngineImplementation =
        RhinoEngineImplementation()

    override fun scheduler(): Scheduler = scheduler

    companion object {
        // 64 KB stack for the engine thread
        private const val STACK_SIZE: Long = 1024L * 64L
    }
}
