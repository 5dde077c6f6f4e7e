/*
 * Runs the Welredor SDK against a WelredorApiServer stub configured with two queries: 101 on
 * VideoPlay with "min" 2 and a "dfp" reaction, and 102 on VideoAdClick with a banner action. Tests
 * play VideoPlay twice to match 101, then poll with runUntil for segments, reactions, uploads,
 * stored aliases or log lines. Instances are built through welredor(), which records them so
 * close() can shut every one down before stopping the server.
 */
package com.welredor.android

import android.app.Activity
import androidx.room.Room
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.ads.WelredorAdRequestBuilder
import com.welredor.android.db.WelredorDatabase
import com.welredor.stub.WelredorApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testing.runUntil
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WelredorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = WelredorApiServer(
        "key",
        """{"101": {"event": "VideoPlay", "min": 2, "reactions": ["dfp"]}, "102": {"event": "VideoAdClick", "action": {"banner": "subscribe"}}}"""
    )
    private val started = mutableListOf<Welredor>()

    /**
     * Every instance uses the name "ws", so a second instance sees the first one's stored user and
     * queries, and the test database opened as "welredor-ws" holds its aliases.
     */
    private fun welredor(apiKey: String = "key") =
        Welredor(app, "ws", apiKey, listOf(AaidAliasProvider(app)), server.baseUrl).also { started.add(it) }

    /**
     * Each event nests a video map holding its repeat index, so the first upload contains n as
     * 0.0.
     */
    private fun Welredor.play(name: String, times: Int = 1) =
        repeat(times) { eventTracker().track(name, EventProperties.from("title" to "t", "video" to EventProperties.from("n" to it))) }

    @After
    fun close() {
        started.forEach { it.close() }
        server.close()
        // limitAdTracking is static on the client, so it is reset after every test.
        AdvertisingIdClient.limitAdTracking = false
    }

    @Test
    fun eventsGoThroughTheEngineToSegmentsAndTheApi() {
        val welredor = welredor()
        val segments = CopyOnWriteArrayList<List<Int>>()
        welredor.triggersProvider().querySegments { segments.add(it) }
        welredor.play("VideoPlay", 2)
        // Two plays match query 101, and the segment callback reports [101].
        runUntil { segments.lastOrNull() == listOf(101) }
        // Splitting on the name gives 3 pieces exactly when VideoPlay appears twice across
        // everything the server received.
        runUntil { server.events.joinToString().split("\"name\":\"VideoPlay\"").size == 3 }
        assertTrue(server.events[0], server.events[0].contains("\"video\":{\"n\":0.0}"))
    }

    @Test
    fun userAndQueryStatesSurviveARestart() {
        val first = welredor()
        first.play("VideoPlay", 2)
        // Waiting for the reaction before closing ensures the query state has been reached before
        // the restart.
        runUntil { first.currentReactions["dfp"] == listOf(101) }
        first.close()
        val second = welredor()
        // The second instance restores the user and the reactions without any new event.
        assertEquals(first.currentUserId(), second.currentUserId())
        runUntil { second.currentReactions["dfp"] == listOf(101) }
    }

    @Test
    fun adRequestsCarryReactionsTimeAndUser() {
        val welredor = welredor()
        welredor.play("VideoPlay", 2)
        runUntil { welredor.currentReactions.isNotEmpty() }
        // The built request's targeting holds the matched query ids under "welredor", the user id
        // as "puid", the caller's key and a positive "ptime".
        val targeting = WelredorAdRequestBuilder(welredor).addCustomTargeting("section", "news").build().customTargeting
        assertEquals("101", targeting.getString("welredor"))
        assertEquals(welredor.currentUserId(), targeting.getString("puid"))
        assertEquals("news", targeting.getString("section"))
        assertTrue(targeting.getString("ptime")!!.toLong() > 0)
    }

    @Test
    fun triggersFollowChangesUntilTheirActivityIsDestroyed() {
        val welredor = welredor()
        // Callbacks registered while this activity is resumed stop receiving updates once it is
        // destroyed, as the last assertion checks.
        val activity = Robolectric.buildActivity(Activity::class.java).create().resume()
        val bound = CopyOnWriteArrayList<Any>()
        welredor.triggersProvider().querySegments { bound.add(it) }
        welredor.triggersProvider().triggerActionMap(102) { bound.add(it) }
        welredor.play("VideoAdClick")
        runUntil { bound.contains(mapOf("banner" to "subscribe")) }
        activity.pause().stop().destroy()
        val free = CopyOnWriteArrayList<List<Int>>()
        welredor.triggersProvider().querySegments { free.add(it) }
        welredor.play("VideoPlay", 2)
        // A callback registered after the destroy sees both segments, while the earlier one never
        // gets [101, 102].
        runUntil { free.lastOrNull() == listOf(101, 102) }
        assertFalse(bound.contains(listOf(101, 102)))
    }

    @Test
    fun aaidAliasIsPublishedThenClearedWhenTrackingIsLimited() {
        val first = welredor()
        val db = Room.databaseBuilder(app, WelredorDatabase::class.java, "welredor-ws").build()
        // The alias provider stores one alias and marks it as published (shouldPublish = 0) once
        // the server holds it as an "aaid" property.
        runUntil { db.openHelper.readableDatabase.query("SELECT * FROM aliases WHERE shouldPublish = 0").use { it.count == 1 } }
        assertTrue(synchronized(server.properties) { server.properties[first.currentUserId()]!!.has("aaid") })
        first.close()
        // With tracking limited, the next instance removes the stored alias.
        AdvertisingIdClient.limitAdTracking = true
        welredor()
        runUntil { db.openHelper.readableDatabase.query("SELECT * FROM aliases").use { it.count == 0 } }
        db.close()
    }

    @Test
    fun errorsAreReportedThroughTheLogger() {
        // A wrong API key makes the engine fail to start, which is logged under the "Welredor"
        // tag.
        welredor(apiKey = "wrong")
        runUntil { ShadowLog.getLogsForTag("Welredor").any { it.msg.startsWith("Unable to start the engine") } }
    }
}
