/*
 * Receives messages about failures, optionally with the throwable behind them.
 */
package com.welredor.android.errorreporting

interface ErrorReporter {
    fun report(message: String, throwable: Throwable? = null)
}
