/*
 * Logging contract with one method per Android priority. Each takes an optional throwable and a
 * lazy message lambda, so filtered messages are never built.
 */
package com.welredor.android.common

@Suppress("TooManyFunctions")
interface Logger {
    fun setLogLevel(level: Int)

    fun v(
        throwable: Throwable? = null,
        message: (() -> String)
    )

    fun d(
        throwable: Throwable? = null,
        message: (() -> String)
    )

    fun i(
        throwable: Throwable? = null,
        message: () -> String
    )

    fun w(
        throwable: Throwable? = null,
        message: (() -> String)
    )

    fun e(
        throwable: Throwable? = null,
        message: (() -> String)
    )
}
