/*
 * Checks LoggerImpl's level filter and tag choice through ShadowLog, and how the log function
 * splits long messages.
 */
package com.welredor.android.common

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun levelFilterAndPublicTagRule() {
        // At ERROR, debug is dropped yet warn and info still reach the public tag; they obey that
        // tag's loggability, so "hidden" is lost once it is raised to ERROR.
        LoggerImpl.setLogLevel(Log.ERROR)
        LoggerImpl.d { "debug" }
        LoggerImpl.w { "warn" }
        LoggerImpl.i { "info" }
        ShadowLog.setLoggable(PUBLIC_LOG_TAG, Log.ERROR)
        LoggerImpl.i { "hidden" }
        // Verbose goes to the internal tag and obeys the level, so only the one sent at VERBOSE is
        // logged.
        LoggerImpl.v { "verbose" }
        LoggerImpl.setLogLevel(Log.VERBOSE)
        LoggerImpl.v { "verbose" }
        LoggerImpl.setLogLevel(Log.ERROR)
        assertEquals(listOf(Log.WARN to "warn", Log.INFO to "info"), logged(PUBLIC_LOG_TAG))
        assertEquals(listOf(Log.VERBOSE to "verbose"), logged(INTERNAL_LOG_TAG))
    }

    @Test
    fun longMessagesSplitByLineThenIntoPieces() {
        // 9000 characters become pieces of 4000, 4000 and 1000; the second message splits at the
        // newline into "b" and 4000 characters, and the first piece keeps ASSERT priority.
        log("t", Log.ASSERT, "a".repeat(9000))
        log("t", Log.INFO, "b\n" + "c".repeat(4000))
        assertEquals(
            listOf(4000, 4000, 1000, 1, 4000),
            ShadowLog.getLogsForTag("t").map { it.msg.length }
        )
        assertEquals(Log.ASSERT, ShadowLog.getLogsForTag("t")[0].type)
    }
}
