/*
 * Feeds IMA ad events and ad errors straight into GoogleAdXManager and records which AdListener
 * callbacks each one triggers, by method name. The listener is a dynamic proxy, so every interface
 * method is captured without writing any of them out, and callsFor clears the record before
 * running each call.
 */
package com.selrano.unvideoplayer.ad

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.selrano.unvideoplayer.analytics.VideoAnalyticsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class GoogleAdXManagerTest {
    private val calls = mutableListOf<String>()
    /**
     * Every listener call, whatever its method, just appends the method name.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GoogleAdXManager.AdListener::class.java)) { _, method, _ ->
        calls.add(method.name)
        null
    } as GoogleAdXManager.AdListener
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val manager = GoogleAdXManager(activity, null, VideoAnalyticsManager(activity, null, null, false), listener)

    private fun callsFor(block: () -> Unit): List<String> {
        calls.clear()
        block()
        return calls.toList()
    }

    @Test
    fun onlyAnEmptyResponseLogEndsTheSlot() {
        val empty = AdEvent(AdEvent.AdEventType.LOG, null, mapOf("errorCode" to "1009", "errorMessage" to "empty"))
        // A LOG event with errorCode "1009" reports an error and ends the slot; the same event
        // type with "1010" triggers nothing.
        assertEquals(listOf("onAdError", "adSlotEnded"), callsFor { manager.onAdEvent(empty) })
        assertEquals(emptyList<String>(), callsFor { manager.onAdEvent(AdEvent(AdEvent.AdEventType.LOG, null, mapOf("errorCode" to "1010"))) })
    }

    @Test
    fun errorsEndTheSlotOrTheDaiStreamAndNeedAMessage() {
        // Code 900 goes to daiError alone; code 1005 without a message triggers no callback, and
        // with a message it reports an error and ends the slot.
        assertEquals(listOf("daiError"), callsFor { manager.onAdError(AdErrorEvent(AdError(900, "stream"))) })
        assertEquals(emptyList<String>(), callsFor { manager.onAdError(AdErrorEvent(AdError(1005, null))) })
        assertEquals(listOf("onAdError", "adSlotEnded"), callsFor { manager.onAdError(AdErrorEvent(AdError(1005, "tag"))) })
    }
}
