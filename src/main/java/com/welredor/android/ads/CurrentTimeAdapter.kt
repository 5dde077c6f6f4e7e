/*
 * Gives the current epoch time in milliseconds as decimal text.
 */
package com.welredor.android.ads

internal object CurrentTimeAdapter {
    fun currentTimeAsString(): String = System.currentTimeMillis().toString()
}
