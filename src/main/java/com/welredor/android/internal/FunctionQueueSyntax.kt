package com.welredor.android.internal

internal interface FunctionQueueSyntax {
    val functionQueue: FunctionQueue
}

/**
 * Holds functions until the SDK runs, then runs them in order; once running, a function runs at
 * once on the caller's thread.
 */
internal class FunctionQueue {
    private var running: RunningDependencies? = null
    private val pending = mutableListOf<(RunningDependencies) -> Unit>()

    fun enqueue(function: (RunningDependencies) -> Unit) {
        // Whether to queue or run is decided under the lock, so a function racing with start is
        // never lost.
        val dependencies = synchronized(this) {
            if (running == null) pending.add(function)
            running
        }
        dependencies?.let(function)
    }

    fun start(dependencies: RunningDependencies) {
        val functions = synchronized(this) {
            running = dependencies
            pending.toList().also { pending.clear() }
        }
        // Once running is set, a concurrent enqueue runs at once, possibly before the older
        // pending ones finish.
        functions.forEach { it(dependencies) }
    }
}
