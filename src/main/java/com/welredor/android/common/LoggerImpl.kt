/*
 * Singleton Logger that sends verbose and debug to the internal tag and info, warn and error to
 * the public tag, filtered by a shared level that starts at ERROR.
 */
package com.welredor.android.common

import android.util.Log

object LoggerImpl : Logger {

    private var logLevel: Int = Log.ERROR

    override fun setLogLevel(level: Int) {
        logLevel = level
    }

    override fun v(throwable: Throwable?, message: () -> String) {
        prepareLog(INTERNAL_LOG_TAG, Log.VERBOSE, message, throwable)
    }

    override fun d(throwable: Throwable?, message: () -> String) {
        prepareLog(INTERNAL_LOG_TAG, Log.DEBUG, message, throwable)
    }

    override fun i(throwable: Throwable?, message: () -> String) {
        prepareLog(PUBLIC_LOG_TAG, Log.INFO, message, throwable)
    }

    override fun w(throwable: Throwable?, message: () -> String) {
        prepareLog(PUBLIC_LOG_TAG, Log.WARN, message, throwable)
    }

    override fun e(throwable: Throwable?, message: () -> String) {
        prepareLog(PUBLIC_LOG_TAG, Log.ERROR, message, throwable)
    }

    private fun prepareLog(tag: String, priority: Int, message: () -> String, throwable: Throwable?) {
        if (tag == INTERNAL_LOG_TAG && priority < logLevel) return
        // Public messages below the level still print when isLoggable allows the tag at that
        // priority, for example a warn while the level is ERROR.
        if (tag == PUBLIC_LOG_TAG && priority < logLevel && !Log.isLoggable(tag, priority)) return

        // The message lambda runs only after both filters pass.
        log(tag, priority, throwable?.let { message() + '\n' + getStackTraceString(it) } ?: message())
    }
}
