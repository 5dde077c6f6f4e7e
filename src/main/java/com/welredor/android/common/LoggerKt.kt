@file:JvmName("LoggerKt")

package com.welredor.android.common

import android.util.Log
import io.reactivex.Flowable
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.sequences.flatMap
import kotlin.text.chunkedSequence
import kotlin.text.lineSequence

/**
 * Messages of 4000 characters or more are split, first by line and then into 4000-character
 * chunks. A single 9000-character line becomes three entries of 4000, 4000 and 1000.
 */
internal fun log(
    tag: String,
    priority: Int,
    message: String
) {
    // Only if the message is longer than the max will we split it up
    if (message.length < MAX_LOG_LENGTH) {
        // Small log messages can be logged directly
        if (priority == Log.ASSERT) {
            // ASSERT goes through Log.wtf rather than Log.println.
            Log.wtf(tag, message)
        } else {
            Log.println(priority, tag, message)
        }

        return
    }

    // Split into lines, then each line into chunks of at most MAX_LOG_LENGTH
    message.lineSequence()
        .flatMap { it.chunkedSequence(MAX_LOG_LENGTH) }
        .forEach {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, it)
            } else {
                Log.println(priority, tag, it)
            }
        }
}

internal fun getStackTraceString(t: Throwable): String {
    val sw = StringWriter(256)
    // Autoflush is off, so the flush below is needed before the writer is read.
    val pw = PrintWriter(sw, false)
    t.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}

private const val MAX_LOG_LENGTH = 4000

internal const val INTERNAL_LOG_TAG = "Welredor-Internal"
internal const val PUBLIC_LOG_TAG = "Welredor"

internal fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.v { "$message: $it" } }
