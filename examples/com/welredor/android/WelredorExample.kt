/*
 * Runs the analytics SDK against a local API server configured with two queries. Query 101 matches
 * VideoPlay with min 2 and reaction dfp, and query 102 maps VideoAdClick to a banner action. The
 * example registers segment, reaction and trigger callbacks, then tracks three events and waits
 * for the dfp reaction. It builds an ad request to print its custom targeting, waits for the AAID
 * alias properties and the events to reach the server, then closes the SDK.
 */
package com.welredor.android

import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.ads.WelredorAdRequestBuilder
import com.welredor.stub.WelredorApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The analytics SDK as a library, against its API stand-in: events, the segments and reactions
 * that follow, triggers, ad targeting and the AAID alias. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class WelredorExample {
    /**
     * Polls value up to 100 times, 50 ms apart, so for about 5 seconds. The return inside let
     * leaves waitFor with the first non-null result. Past that it throws IllegalStateException
     * naming what.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(100) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }

    @Test
    fun run() {
        val queries = """{"101": {"event": "VideoPlay", "min": 2, "reactions": ["dfp"]},
            "102": {"event": "VideoAdClick", "action": {"banner": "subscribe"}}}"""
        WelredorApiServer("example-key", queries).use { server ->
            val app = RuntimeEnvironment.getApplication()
            val welredor = Welredor(app, "news", "example-key", listOf(AaidAliasProvider(app)), server.baseUrl)
            val triggers = welredor.triggersProvider()
            triggers.querySegments { println("segments: $it") }
            triggers.queryReactions("dfp") { println("dfp reactions: $it") }
            triggers.triggerActionMap(102) { println("trigger 102 fired: $it") }
            // 99 is not among the server's queries.
            triggers.triggerAction<Any>(99) { println("never printed: 99 is no query of this workspace") }

            val tracker = welredor.eventTracker()
            tracker.track("VideoPlay", EventProperties.from("title" to "Noticias", "video" to EventProperties.from("minutes_watched" to 0)))
            tracker.track("VideoPlay", EventProperties.from("title" to "Deportes"))
            tracker.track("VideoAdClick", EventProperties.from("ad_id" to "a1"))
            waitFor("the reactions") { welredor.currentReactions["dfp"] }

            val request = WelredorAdRequestBuilder(welredor).addCustomTargeting("section", "news").build()
            val targeting = request.customTargeting
            println("ad request targeting: " + targeting.keySet().sorted().map { "$it=${targeting.get(it)}" })
            println("trigger on unknown query 99: no callback (a harmless mistake)")

            // Waits until the server holds properties keyed by the SDK's current user id, reading
            // the map under its own lock.
            waitFor("the AAID alias") { synchronized(server.properties) { server.properties[welredor.currentUserId()] } }
            println("alias properties the server holds: ${server.properties}")
            // Splitting on "name" gives one piece more than its occurrences, so size > 3 means at
            // least three named events, one per track call.
            waitFor("the events") { server.events.takeIf { it.joinToString().split("\"name\"").size > 3 } }
            server.events.forEach { println("events the server received: $it") }
            welredor.close()
        }
    }
}
