/*
 * Plays items through UnVideoPlayerFactory against a local VideoServer and checks the order and
 * contents of the player's event broadcasts. A receiver registered in init collects every Bundle
 * sent with PlayerController.VIDEO_EVENT_BROADCAST. types gives the event names, and timeline
 * reduces the events to ad starts and ends with their ad strings plus content start, completion
 * and ad errors. play builds a new player, starts it and sets up the activity it launched, after
 * which tests wait with runUntil and inspect the events or server.requests.
 */
package com.selrano.unvideoplayer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.selrano.stub.VideoServer
import com.selrano.unvideoplayer.R
import com.selrano.unvideoplayer.interfaces.Config
import com.selrano.unvideoplayer.interfaces.EditorialVideoItem
import com.selrano.unvideoplayer.interfaces.LiveStreamItem
import com.selrano.unvideoplayer.interfaces.PlaybackItem
import com.selrano.unvideoplayer.interfaces.ShareDetails
import com.selrano.unvideoplayer.interfaces.UnVideoPlayer
import com.selrano.unvideoplayer.interfaces.UnVideoPlayerFactory
import com.welredor.android.Welredor
import com.welredor.stub.WelredorApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.runUntil
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two videos and two ad tags, "pre" with two ads and "one" with a single ad.
     */
    private val server = VideoServer("hub-key").apply {
        videos["m1"] = 60
        videos["s"] = 5
        adTags["pre"] = listOf(10, 5)
        adTags["one"] = listOf(5)
    }
    /**
     * runUntil conditions and assertions iterate this list while the receiver appends to it, which
     * the copy-on-write list allows.
     */
    private val events = CopyOnWriteArrayList<Bundle>()
    private val types get() = events.map { it.getString("videoEventType") }
    private lateinit var player: UnVideoPlayer

    init {
        // Registered in init, before any play, so no event of a run is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(intent.getBundleExtra("Bundle"))
            }
        }, IntentFilter(PlayerController.VIDEO_EVENT_BROADCAST))
    }

    @After
    fun close() = server.close()

    private fun play(item: PlaybackItem, adTag: String?, welredor: Welredor? = null): VideoPlayerActivity {
        // Set before newPlayer so the QA environment talks to this test's server.
        Config.PlayerEnvironment.QA.metadataHubURL = server.baseUrl
        player = UnVideoPlayerFactory.newPlayer(app, Config().apply {
            environment = Config.PlayerEnvironment.QA
            metadataHubAPIKey = "hub-key"
            playerProfileID = "profile"
        })
        // Apart from the item, the ad tag and the optional Welredor instance, every argument is
        // fixed.
        player.play(app, item, "es", "1", "app", null, null, null, adTag, "", "", "pos", "direct", welredor)
        // The player starts its activity through the application; the next started intent is built
        // and set up here, so the returned activity is the one playing.
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun editorial(mcpId: String) = EditorialVideoItem().apply {
        mcpID = mcpId
        shareDetails = ShareDetails("t", "u")
    }

    /** Each ad event with its ad string, and each content start and end. */
    private fun timeline() = events.mapNotNull { event ->
        val type = event.getString("videoEventType")
        // Every other event type maps to null and is dropped, so progress events do not disturb
        // the expected lists.
        when (type) {
            "video_ad_start", "video_ad_end" -> "$type ${(event.getSerializable("adData") as Map<*, *>)["adString"]}"
            "video_start", "video_complete", "video_ad_error" -> type
            else -> null
        }
    }

    @Test
    fun preRollThenContentWithAMidRollAskedForDuringPlayback() {
        // "BS_m1" is requested, yet the hub request asserted below is for m1, so the prefix is
        // stripped before metadata is fetched.
        val activity = play(editorial("BS_m1"), server.adTagUrl("pre"))
        // Waiting for the 25% mark makes the mid-roll tag arrive during content, after the
        // pre-roll.
        runUntil { "video_25_percent" in types }
        player.sendGoogleAdTag(server.adTagUrl("one"))
        runUntil { "video_complete" in types }
        // Both pre-roll ads start but only the last one reports an end; content then starts, the
        // mid-roll plays its single ad, and content completes.
        assertEquals(
            listOf(
                "video_ad_start p1", "video_ad_start p2", "video_ad_end p2", "video_start",
                "video_ad_start m1_pos1", "video_ad_end m1_pos1", "video_complete"
            ),
            timeline()
        )
        assertTrue(server.requests.toString(), server.requests.contains("/hub/video/m1?profile=profile"))
        // Keys carried by every event Bundle; ad starts add adData on top.
        val common = setOf(
            "videoEventType", "isLiveStream", "playbackItem", "isBackground", "time", "errorMSG", "isAdsPlaying",
            "playerState", "seekedTimeStart", "bitrate", "averageFramerate", "controlsVisible"
        )
        assertEquals(common + "adData", events.first { it.getString("videoEventType") == "video_ad_start" }.keySet())
        assertEquals(common, events.first { it.getString("videoEventType") == "video_start" }.keySet())
        player.closeVideoPlayer()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun daiStreamPlaysItsBreaksAndSnapsBackAfterASeekPastOne() {
        ImaSdkFactory.streamServerUrl = server.baseUrl + "dai/"
        // Two breaks for m1, the second lying before the seek target used below.
        server.daiBreaks["m1"] = mapOf(0 to listOf(10), 30 to listOf(5))
        val item = editorial("m1").apply {
            daiVodValues = hashMapOf(
                "contentSourceId" to "cms", "apiKey" to "k", "networkId" to "123", "platform" to "android",
                "adUnit" to "news", "permalink" to "http://example.test/v", "playType" to "click"
            )
        }
        // The tag's custom params end up lowercased in the stream request with pw appended, as the
        // final check shows.
        val activity = play(item, server.adTagUrl("pre") + "?iu=x&cust_params=Section%3DNews")
        runUntil { "video_start" in types }
        // Seeking past the second break plays that break first (m1_pos1) and then returns to the
        // seek target; the position check waits for that return.
        activity.controller.seekTo(50_000)
        runUntil { "video_ad_end m1_pos1" in timeline() }
        runUntil { activity.controller.contentPlayer.currentPosition >= 50_000 }
        assertEquals(listOf("video_ad_start p1", "video_ad_end p1", "video_start", "video_ad_start m1_pos1"), timeline().take(4))
        val stream = server.requests.first { it.startsWith("/dai/ondemand/cms/vid/m1/streams") }
        // The stream request carries iu built from networkId, platform and adUnit, the playType as
        // vpa, and the custom params lowercased with pw added.
        assertTrue(stream, stream.contains("iu=%2F123%2Fandroid_news") && stream.contains("vpa=click") &&
            stream.contains("cust_params=section%3Dnews%26pw%3D"))
    }

    @Test
    fun liveStreamsAreTokenedByTvssUnlessTheyMaySkipIt() {
        // auth decides whether this plain source may skip the token request.
        fun live(auth: Boolean) = LiveStreamItem().apply {
            id = "l1"
            streamSource = server.baseUrl + "media/live.m3u8"
            tvssServiceURL = server.baseUrl + "tvss"
            requiresMVPDAuthentication = auth
            shareDetails = ShareDetails("t", "u")
        }
        play(live(true), null)
        runUntil { "video_start" in types }
        assertTrue(events.last().getBoolean("isLiveStream"))
        play(live(false), null)
        runUntil { types.count { it == "video_start" } == 2 }
        // Of the two plays, only the MVPD-protected stream asked TVSS for a token.
        assertEquals(1, server.requests.count { it.startsWith("/tvss?stream=") })
    }

    @Test
    fun adsAndContentAreReportedToTheSdk() {
        WelredorApiServer("key", "{}").use { api ->
            val welredor = Welredor(app, "player", "key", emptyList(), api.baseUrl)
            val activity = play(editorial("s"), server.adTagUrl("one"), welredor)
            runUntil { "video_ad_start" in types }
            // Clicking the ad view's first child counts as an ad click, which must reach the API
            // as VideoAdClick.
            activity.findViewById<ViewGroup>(R.id.ads_player_view)!!.getChildAt(0).performClick()
            runUntil { "video_complete" in types }
            val names = listOf("VideoAdPlay", "VideoAdClick", "VideoAdProgress", "VideoPlay", "VideoProgress")
            // Each name only has to appear somewhere in the payloads received so far.
            runUntil { api.events.joinToString().let { all -> names.all { "\"name\":\"$it\"" in all } } }
            welredor.close()
            activity.controller.release()
            // After release the ads player view's player is idle.
            assertEquals(Player.STATE_IDLE, activity.findViewById<PlayerView>(R.id.ads_player_view)!!.player!!.playbackState)
        }
    }

    @Test
    fun unknownVideosAndFailingAdsEndInErrorEventsNotACrash() {
        play(editorial("nope"), null)
        runUntil { "video_error" in types }
        // Metadata for an unknown id answers 404, and the error event's message ends with that
        // status.
        assertTrue(events.last().getString("errorMSG")!!.endsWith("answered 404"))
        // A missing ad tag yields video_ad_error, and content still plays to completion.
        play(editorial("s"), server.adTagUrl("missing"))
        runUntil { "video_complete" in types }
        ImaSdkFactory.streamServerUrl = server.baseUrl + "dai/"
        // An unknown DAI content source still ends in plain content playback, with no ad event.
        play(editorial("s").apply { daiVodValues = hashMapOf("contentSourceId" to "unknown") }, null)
        runUntil { types.count { it == "video_complete" } == 2 }
        // The 404 run adds nothing here because video_error is not one of the types timeline
        // keeps.
        assertEquals(listOf("video_ad_error", "video_start", "video_complete", "video_start", "video_complete"), timeline())
    }
}
