/*
 * Drives the React Native player module end to end under Robolectric. Each test calls
 * PlayerManagerModule through the module list AppPackage builds, lets a local VideoServer answer
 * metadata and ad requests, starts the VideoPlayerActivity the module launched, and reads what
 * reached JavaScript from the shared context's jsCalls. Events arrive as "emit" calls naming an
 * event with a map payload, and view callbacks arrive as "receiveEvent" calls carrying a view id.
 * The context and modules live in the companion object, so init clears jsCalls and re-initialises
 * the module before every test.
 */
package com.branolor.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.branolor.AppPackage
import com.branolor.tracking.comscore.TrackingComscoreModule
import com.comscore.streaming.StreamingAnalytics
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.selrano.stub.VideoServer
import com.selrano.unadobepass.adobepass.MvpdManager
import com.selrano.unvideoplayer.interfaces.Config
import com.selrano.unvideoplayer.player.VideoPlayer
import com.selrano.unvideoplayer.player.VideoPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.runUntil
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PlayerManagerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server knows video m1 and a "pre" ad tag holding one ad, so editorial playback here is
     * one pre-roll whose ad string is "p1", then content.
     */
    private val server = VideoServer("hub-key").apply {
        videos["m1"] = 20
        adTags["pre"] = listOf(5)
    }
    /**
     * Collects whatever the promise receives, in call order; tests compare the whole list, so each
     * resolve or reject adds exactly one entry.
     */
    private val answers = mutableListOf<Any?>()
    private val promise = object : Promise {
        override fun resolve(value: Any?) {
            // Maps are turned into plain HashMaps so assertEquals can compare them with Kotlin
            // maps; other values, including null, are stored as given.
            answers.add((value as? ReadableMap)?.toHashMap() ?: value)
        }

        // Only the message is kept, so a rejection shows up in answers as a plain string.
        override fun reject(code: String, message: String) {
            answers.add(message)
        }
    }

    /**
     * Runs before every test because the context is shared: earlier calls are dropped, and the QA
     * hub URL is pointed at this test's server before init is called.
     */
    init {
        context.jsCalls.clear()
        Config.PlayerEnvironment.QA.metadataHubURL = server.baseUrl
        playerManager.init("QA", "hub-key", "profile", false, null, null, null, "7")
    }

    @After
    fun close() = server.close()

    /**
     * jsCalls entries are lists of method, event name and payload; this returns the payload of
     * every "emit" for one name, in order, as HashMaps.
     */
    private fun emitted(name: String) =
        context.jsCalls.filter { it[0] == "emit" && it[1] == name }.map { (it[2] as ReadableMap).toHashMap() }

    /**
     * Builds a ReadableMap of string pairs for the analytics and additional-data arguments.
     */
    private fun map(vararg values: Pair<String, String>) = WritableNativeMap().apply { values.forEach { putString(it.first, it.second) } }

    /**
     * Plays m1 with the "pre" ad tag and fixed analytics data; only additionalData varies between
     * calls, and the nulls leave the remaining options unset.
     */
    private fun playEditorial(additionalData: ReadableMap?) = playerManager.playEditorialVideo(
        "m1", server.adTagUrl("pre"), "http://share", "Title", map("title" to "Noticias", "video_type" to "clip"),
        null, null, null, null, null, null, null, false, null, null, additionalData
    )

    /**
     * The module starts the player through the application, so the test takes the next started
     * intent from the shadow and builds and sets up that activity itself.
     */
    private fun openPlayer() =
        Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    @Test
    fun editorialVideoEventsReachJsAndItsEndReachesTheView() {
        // The view is created before playback so the end of the video can be routed to it as a
        // receiveEvent.
        val view = AppPackage().createViewManagers(context)[0].createView(ThemedReactContext(context))
        playEditorial(map("contentType" to "news"))
        openPlayer()
        // Waits for the view callback, which the checks below expect to be the very last JS call.
        runUntil { context.jsCalls.any { it[0] == "receiveEvent" } }
        assertEquals("p1", (emitted("video_ad_start").single()["addData"] as Map<*, *>)["adString"])
        val item = emitted("video_start").single()["item"] as Map<*, *>
        assertEquals(listOf("m1", "", "Title"), listOf(item["videoID"], item["label"], item["shareDetailsTitle"]))
        assertEquals(listOf("receiveEvent", view.id, "onVideoEnded", null), context.jsCalls.last())
        val analytics = mapOf("title" to "Noticias", "video_type" to "clip")
        assertEquals(analytics, (emitted("video_complete").single()["item"] as Map<*, *>)["analyticsData"])
        // The additional data given to the first play is kept on the current request's item.
        assertEquals("news", VideoPlayer.request!!.item.videoAdditionalData["contentType"])
        // A map without contentType leaves the new request with no additional data at all, rather
        // than a map holding section.
        playEditorial(map("section" to "news"))
        assertNull(VideoPlayer.request!!.item.videoAdditionalData)
    }

    @Test
    fun dismissPlayerFinishesTheOpenPlayerAndResolves() {
        playEditorial(null)
        val controller = openPlayer()
        runUntil { emitted("video_start").isNotEmpty() }
        // dismissPlayer finishes the activity at once; the lifecycle calls below let
        // onVideoPlayerClose go out, and by then the promise has answered true exactly once.
        playerManager.dismissPlayer(promise)
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        runUntil { emitted("onVideoPlayerClose").isNotEmpty() }
        assertEquals(listOf<Any?>(true), answers)
    }

    @Test
    fun aCompletionWithAFreshStringReachesTheViewOnceWhenAnOldModuleIsInvalidated() {
        val view = AppPackage().createViewManagers(context)[0].createView(ThemedReactContext(context))
        // The invalidated extra module still exists when the broadcast is sent, so this checks
        // that the completion is emitted once, not once per module.
        PlayerManagerModule(context).invalidate()
        // A bundle that went through a parcel holds a new string, not the interned literal.
        val bundle = Bundle().apply { putString("videoEventType", StringBuilder("video_complete").toString()) }
        // sendBroadcastSync delivers on this thread, so the assertions can follow without
        // runUntil.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("com.selrano.video.videoEvent").putExtra("Bundle", bundle))
        assertEquals(1, emitted("video_complete").size)
        assertEquals(listOf("receiveEvent", view.id, "onVideoEnded", null), context.jsCalls.last())
    }

    @Test
    fun liveStreamWithOnlyATestingIdSharesItsStream() {
        val source = server.baseUrl + "media/live.m3u8"
        // Only a testing id "t1" is given; the start event's item then uses it as videoID, with
        // label "livestream" and the stream source as shareDetailsURL.
        playerManager.playLiveStream(
            server.baseUrl + "tvss", source, false, false, null, null, null, "Live", "http://share", "Live",
            null, null, null, null, null, null, "t1", null
        )
        openPlayer()
        runUntil { emitted("video_start").isNotEmpty() }
        val start = emitted("video_start").single()
        val item = start["item"] as Map<*, *>
        assertEquals(listOf(true, "t1", "livestream", source), listOf(start["isLive"], item["videoID"], item["label"], item["shareDetailsURL"]))
    }

    @Test
    fun inlineViewPlaysAndAnswersTheControls() {
        // The inline player is given a resumed host activity first: a bare Activity is set up and
        // passed to onHostResume.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val manager = AppPackage().createViewManagers(context)[0] as RNVideoPlayerViewManager
        val view = manager.createView(ThemedReactContext(context))
        // Setting mcpId through the view manager's props starts inline playback of m1 without
        // opening VideoPlayerActivity.
        manager.updateProperties(view, WritableNativeMap().apply { putString("mcpId", "m1") })
        runUntil { emitted("video_start").isNotEmpty() }
        // The static pause and resume act on the current inline player; only the resume event is
        // awaited.
        PlayerManagerModule.pauseVideo()
        PlayerManagerModule.resumeVideo()
        runUntil { emitted("video_resume").isNotEmpty() }
        // An ad tag sent during playback plays its ad; waiting for video_ad_end lets the ad finish
        // before the fullscreen checks.
        playerManager.sendGoogleAdTag(server.adTagUrl("pre"))
        runUntil { emitted("video_ad_end").isNotEmpty() }
        // Child 1 of the inline view is the fullscreen button.
        val fullscreen = view.getChildAt(1) as Button
        fullscreen.performClick()
        // Idles the main looper so work posted by the click runs before the module is told to
        // leave fullscreen.
        shadowOf(Looper.getMainLooper()).idle()
        PlayerManagerModule.enterOrExitFullScreen(false)
        assertEquals("Exit full screen", fullscreen.text)
        // The label changed, yet no button_fullscreen_on event reached JavaScript.
        assertTrue(emitted("button_fullscreen_on").isEmpty())
        PlayerManagerModule.setIsInLine()
        assertEquals(View.VISIBLE, fullscreen.visibility)
        // dismissVideo(true) hides and stops the view once the main looper has run, emitting a
        // single onVideoPlayerClose.
        playerManager.dismissVideo(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view.visibility)
        assertFalse(view.stillRunning)
        assertEquals(1, emitted("onVideoPlayerClose").size)
    }

    @Test
    fun mvpdInfoIsFilledOnlyWhenSignedIn() {
        // Logging out first makes the first getMVPDInfo answer an empty map, since MvpdManager is
        // a singleton shared with other tests.
        MvpdManager.getInstance().logout()
        playerManager.getMVPDInfo(promise)
        MvpdManager.getInstance().signIn("h1", "Cable", "http://logo", "token")
        playerManager.getProviderHash(promise)
        playerManager.getMVPDInfo(promise)
        playerManager.MVPDLogout(promise)
        val signedIn = mapOf("providerName" to "Cable", "providerImageURL" to "http://logo", "token" to "token", "providerHash" to "h1")
        // Expected answers in call order: empty info, the provider hash, the full signed-in info,
        // and true from MVPDLogout.
        assertEquals(listOf(emptyMap<String, Any>(), "h1", signedIn, true), answers)
        assertNull(MvpdManager.getInstance().selectedMVPDHash)
    }

    @Test
    fun hostPauseAndResumeReachComscore() {
        // The second module in AppPackage's list; host pause and resume on the shared context turn
        // into its streaming notifications.
        val comscore = modules[1] as TrackingComscoreModule
        StreamingAnalytics.notifications.clear()
        comscore.initPlaybackSession()
        context.onHostPause()
        comscore.playVideoAdvertisement("5", "PRE")
        context.onHostResume(null)
        // Session start, then pause from onHostPause, play from the ad, and play again from
        // onHostResume; only the first word of each notification is compared.
        assertEquals(listOf("session", "pause", "play", "play"), StreamingAnalytics.notifications.map { it.split(" ")[0] })
    }

    @Test
    fun closeLivestreamAmazonParamsAndGestureNavigation() {
        // Both results land in answers in call order; for gesture navigation only the type of the
        // answer is checked.
        playerManager.getAmazonParams(promise)
        playerManager.isGestureNavigationActive(promise)
        playerManager.closeLivestream()
        assertEquals(mapOf("amznslots" to "amznv-YOUR_AMAZON_VIDEO_SLOT_UUID"), answers[0])
        assertTrue(answers[1] is Boolean)
        assertEquals(1, emitted("onVideoLivestreamClose").size)
    }

    @Test
    fun mapToWritableMapKeepsKnownTypesAndEmptiesTheSource() {
        // One value of each kind mapToWritableMap is expected to handle, plus a Date, a null and a
        // List.
        val source = hashMapOf<String, Any?>(
            "b" to true, "d" to 1.5, "i" to 2, "l" to 3L, "s" to "x", "m" to hashMapOf("k" to "v"),
            "date" to Date(0), "n" to null, "list" to listOf(1)
        )
        val converted = PlayerManagerModule.mapToWritableMap(source).toHashMap()
        // The Long comes back equal to 3, the Date as its toString text and null as a null entry,
        // while the List is left out.
        assertEquals(
            mapOf("b" to true, "d" to 1.5, "i" to 2, "l" to 3, "s" to "x", "m" to mapOf("k" to "v"), "date" to Date(0).toString(), "n" to null),
            converted
        )
        // The conversion empties the map it was given.
        assertTrue(source.isEmpty())
    }

    /**
     * One app for the whole class, as local broadcasts go to every module ever made.
     */
    companion object {
        /**
         * Lazy so the Robolectric application exists on first use; this single context is shared
         * by all tests in the class.
         */
        private val context by lazy { ReactApplicationContext(RuntimeEnvironment.getApplication()) }
        private val modules by lazy { AppPackage().createNativeModules(context) }
        /**
         * A getter, so it reads the first module of the shared list on every use.
         */
        private val playerManager get() = modules[0] as PlayerManagerModule
    }
}
