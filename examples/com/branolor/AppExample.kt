/*
 * Drives the app's React Native modules and inline view manager the way JavaScript would, under
 * Robolectric. VideoServer serves the videos and ad tags, and WelredorApiServer answers the SDK's
 * queries. AppPackage supplies the three modules and the one view manager. Each scripted call is
 * followed by until(), which runs the clock until the expected event name appears among the
 * context's recorded JavaScript calls. The printed counter ties the steps together, so each
 * until() prints only the calls added since the previous one. The scenarios run in a fixed
 * sequence, and each closes or dismisses its player before the next starts.
 */
package com.branolor

import android.app.Activity
import com.branolor.tracking.comscore.TrackingComscoreModule
import com.branolor.tracking.welredor.TrackingWelredorModule
import com.branolor.video.PlayerManagerModule
import com.branolor.video.RNVideoPlayerViewManager
import com.comscore.streaming.StreamingAnalytics
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.selrano.stub.VideoServer
import com.selrano.unadobepass.adobepass.MvpdManager
import com.selrano.unvideoplayer.interfaces.Config
import com.selrano.unvideoplayer.player.VideoPlayerActivity
import com.welredor.stub.WelredorApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.runUntil

/**
 * The program's start: does React Native's part and no more. It starts the server stand-ins,
 * creates the app package's modules and view manager, calls them as JavaScript would, lets
 * Robolectric run the player and its clock, and prints every event JavaScript receives.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    /**
     * Count of context.jsCalls entries already printed; until() searches and prints only past this
     * point, then moves it to the end, so no call is printed twice.
     */
    private var printed = 0
    /**
     * Prints instead of returning to JavaScript, so the MVPD, Amazon and gesture-navigation
     * results show in the output in call order.
     */
    private val promise = object : Promise {
        override fun resolve(value: Any?) = println("JS promise resolved: $value")

        override fun reject(code: String, message: String) = println("JS promise rejected: $code $message")
    }

    private fun js(call: String) = println("JS calls $call")

    /** Runs until JavaScript has received the event, printing what it received meanwhile. */
    private fun until(event: String) {
        // An event counts whether its name sits at index 1 or 2 of a recorded call. Only calls
        // after printed are searched, so the second until("video_start") waits for a new start and
        // is not satisfied by the first video's.
        runUntil { context.jsCalls.drop(printed).any { it[1] == event || it[2] == event } }
        context.jsCalls.drop(printed).forEach { println("  JS receives ${it.joinToString(" ")}") }
        printed = context.jsCalls.size
    }

    /**
     * Builds the VideoPlayerActivity from the next intent in the shadow application's
     * started-activity queue, so it must follow the module call that started it.
     */
    private fun openPlayer() =
        Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    /**
     * Builds the ReadableMap JavaScript would pass: Booleans stay booleans and every other value
     * is put as its string, so "isLongform" to false is a boolean but a number would arrive as
     * text.
     */
    private fun map(vararg values: Pair<String, Any>) = WritableNativeMap().apply {
        values.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
    }

    @Test
    fun run() = VideoServer("hub-key").use { video ->
        WelredorApiServer("sdk-key", """{"101": {"event": "VideoPlay", "reactions": ["dfp"]}}""").use { sdk ->
            video.videos["m1"] = 30
            video.videos["m2"] = 20
            video.adTags["pre"] = listOf(5)
            video.adTags["mid"] = listOf(5)
            // The URL is held on the PROD enum constant itself, so player.init("PROD", ...) below
            // reads it; it must be set before that call.
            Config.PlayerEnvironment.PROD.metadataHubURL = video.baseUrl
            val modules = AppPackage().createNativeModules(context)
            // The indexes follow the order of AppPackage.createNativeModules: player, comScore,
            // then Welredor.
            val player = modules[0] as PlayerManagerModule
            val comscore = modules[1] as TrackingComscoreModule
            val viewManager = AppPackage().createViewManagers(context)[0] as RNVideoPlayerViewManager
            // Gives the context a resumed current Activity; RNVideoPlayerView.play returns early
            // without one.
            context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

            // The trackers start before the player; TrackingWelredorModule.init stores the SDK
            // that the inline view later hands to playInline.
            js("TrackingComscore.init, TrackingWelredor.init, PlayerManager.init")
            comscore.init("1000", "label", "App")
            (modules[2] as TrackingWelredorModule).init("news", "sdk-key", sdk.baseUrl)
            player.init("PROD", "hub-key", "profile", true, null, null, null, "41")

            js("PlayerManager.playEditorialVideo(m1) with a pre-roll tag")
            player.playEditorialVideo(
                "m1", video.adTagUrl("pre"), "http://share/m1", "Noticias", map("title" to "Noticias", "play_type" to "autoplay"),
                null, null, null, null, null, null, null, false, null, null, map("contentType" to "news")
            )
            // The player activity is opened only after playEditorialVideo has queued its intent.
            val editorial = openPlayer()
            until("video_ad_start")
            // The comScore calls follow the events the player reported, as JavaScript would after
            // receiving them.
            comscore.playVideoAdvertisement("5", "PRE")
            until("video_start")
            comscore.startComScoreStreamingTag(map("TmsId" to "m1", "ProgramName" to "Noticias", "isLongform" to false))
            comscore.playVideoContentPart("clip")
            until("video_25_percent")
            js("PlayerManager.sendGoogleAdTag(mid); the host goes to the background and back")
            player.sendGoogleAdTag(video.adTagUrl("mid"))
            until("video_ad_end")
            // Pausing and resuming the host between the mid-roll's end and completion makes
            // playback cross a background and foreground cycle.
            context.onHostPause()
            context.onHostResume(context.currentActivity)
            until("video_complete")
            comscore.stop()
            // Ends the activity's lifecycle so the next scenario starts without it.
            editorial.pause().stop().destroy()

            js("RNVideoPlayerView with mcpId m2, then its controls")
            // createView registers the view with PlayerManagerModule. Setting mcpId then ends an
            // update transaction, and with autoplay left at its default of true the view starts
            // playing.
            val view = viewManager.createView(ThemedReactContext(context))
            viewManager.updateProperties(view, map("mcpId" to "m2"))
            until("video_start")
            PlayerManagerModule.pauseVideo()
            PlayerManagerModule.resumeVideo()
            PlayerManagerModule.muteCurrentVideo()
            PlayerManagerModule.enterOrExitFullScreen(true)
            PlayerManagerModule.setIsInLine()
            until("video_resume")
            player.dismissVideo(true)
            until("onVideoPlayerClose")

            js("PlayerManager.playLiveStream, then closeLivestream")
            player.playLiveStream(
                video.baseUrl + "tvss", video.baseUrl + "media/live.m3u8", true, true, "live-1", null, null, "En vivo",
                "http://share/live", "En vivo", null, null, null, null, null, null, null, null
            )
            // As with the editorial video, the activity is opened only after playLiveStream has
            // queued it.
            val live = openPlayer()
            until("video_start")
            player.closeLivestream()
            live.pause().stop().destroy()
            until("onVideoPlayerClose")

            js("PlayerManager MVPD calls, before and after a sign-in")
            // Called once before signIn and once after, so both states of the MVPD info are
            // printed.
            player.getMVPDInfo(promise)
            MvpdManager.getInstance().signIn("hash-1", "Cable Co", "http://logo", "token-1")
            player.getProviderHash(promise)
            player.getMVPDInfo(promise)
            player.MVPDLogout(promise)
            js("PlayerManager.getAmazonParams, isGestureNavigationActive")
            player.getAmazonParams(promise)
            player.isGestureNavigationActive(promise)

            js("PlayerManager.playEditorialVideo(unknown): a harmless mistake")
            // An id the video server does not know; the run waits for video_error from it instead
            // of stopping.
            player.playEditorialVideo("unknown", null, null, "?", null, null, null, null, null, null, null, null, false, null, null, null)
            openPlayer()
            until("video_error")

            println("comScore notifications: ${StreamingAnalytics.notifications}")
            // Waits until the SDK's API has received at least one event before printing them.
            runUntil { sdk.events.isNotEmpty() }
            println("the SDK's API received: ${sdk.events}")
        }
    }
}
