/*
 * Drives one playback from start to release on the main thread. start resolves the stream on a
 * background thread. open then either hands the stream to GoogleAdXManager as a DAI request, or
 * prepares the content player and asks for a pre-roll. Callbacks from GoogleAdXManager and from
 * the content ExoPlayer update shared flags such as isDai, isAdsPlaying, contentStarted and
 * released. Each event becomes a local broadcast built by broadcast. release runs once and keeps a
 * stream that arrives later from being opened.
 */
package com.selrano.unvideoplayer.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.ads.interactivemedia.v3.api.Ad
import com.selrano.unvideoplayer.R
import com.selrano.unvideoplayer.ad.GoogleAdXManager
import com.selrano.unvideoplayer.analytics.VideoAnalyticsManager
import com.selrano.unvideoplayer.interfaces.Config
import com.selrano.unvideoplayer.interfaces.EditorialVideoItem
import com.selrano.unvideoplayer.interfaces.LiveStreamItem
import com.selrano.unvideoplayer.interfaces.PlaybackItem
import com.selrano.unvideoplayer.utils.EventsConstants
import com.selrano.unvideoplayer.utils.VideoUtilities
import com.welredor.android.Welredor
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Plays one item in the player layout inside surface: resolves its stream (metadata hub or TVSS),
 * plays its ads through GoogleAdXManager (DAI or a pre-roll), then its content, and broadcasts
 * each event locally on VIDEO_EVENT_BROADCAST. VideoPlayerActivity and inline views play through
 * it, on the main thread.
 */
class PlayerController(
    private val activity: Activity,
    surface: ViewGroup,
    private val config: Config,
    private val item: PlaybackItem,
    private val googleAdTag: String?,
    mvpdHash: String?,
    welredor: Welredor?
) : GoogleAdXManager.AdListener, ExoPlayer.PlayEventListener {
    /**
     * Posts background results back to the main thread, where the fields here are read and
     * written.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal val contentPlayer: ExoPlayer
    private val adXManager: GoogleAdXManager
    private val analytics: VideoAnalyticsManager
    private var contentUrl: String? = null
    /**
     * True while the ads manager plays the content as a stitched DAI stream; the content player is
     * then neither started by resumeContent nor paused for ad breaks, and daiError clears the
     * flag.
     */
    private var isDai = false
    /**
     * Guards startContent so START and the analytics video start go out once, whichever of
     * sendStartEvent or onVideoStart comes first.
     */
    private var contentStarted = false
    private var isAdsPlaying = false
    private var isBackground = false
    /**
     * Remembers whether content was playing when the host paused, so onHostResume only restarts
     * what it paused.
     */
    private var resumeOnForeground = false
    private var released = false
    /**
     * Content position in ms, as text, from when the last seek began; every later broadcast
     * carries it.
     */
    private var seekedTimeStart = ""
    /**
     * Milestone events already broadcast; because it is a set, each milestone fires once even
     * after seeking back.
     */
    private val milestones = mutableSetOf<String>()

    /**
     * True from start() until the content ends, fails or the player is released.
     */
    var isRunning = false
        private set

    init {
        // The layout must be inflated into surface before the player and ads views are looked up
        // in it.
        activity.layoutInflater.inflate(R.layout.video_player, surface, true)
        contentPlayer = ExoPlayer(activity, this).apply { setView(surface.findViewById(R.id.exo_player_view)) }
        // The boolean is true only for a non-empty mvpdHash; inline play passes null, so it is
        // false there.
        analytics = VideoAnalyticsManager(activity, item, welredor, !mvpdHash.isNullOrEmpty())
        adXManager = GoogleAdXManager(activity, surface, analytics, this, true, surface.findViewById(R.id.ads_player_view))
    }

    fun start() {
        isRunning = true
        VideoUtilities.updateVideoDimensions(activity)
        broadcast(EventsConstants.PLAYER_INIT)
        // Network work runs off the main thread, and its result or error comes back through
        // handler.
        Thread {
            try {
                val stream = resolveStream()
                // Skips opening if release ran while the stream was being resolved.
                handler.post { if (!released) open(stream) }
            } catch (e: Exception) {
                handler.post {
                    isRunning = false
                    broadcast(EventsConstants.ERROR, error = e.message)
                }
            }
        }.start()
    }

    /**
     * The content's stream: an editorial item's from the metadata hub, which also fills in its
     * details; a live item's source, tokened by TVSS unless it may skip it.
     */
    private fun resolveStream(): String = when (val item = item) {
        is EditorialVideoItem -> {
            VideoUtilities.sanitizeVideoId(item)
            val video = getJson(
                "${config.environment.metadataHubURL}hub/video/${item.mcpID}?profile=${config.playerProfileID}",
                config.metadataHubAPIKey
            )
            // tvAirDate falls back to null when absent, unlike the other optString fields read
            // here.
            item.airDate = video.optString("airDate")
            item.tvAirDate = video.optString("tvAirDate", null)
            item.durationSecs = video.optInt("durationSecs")
            item.topic = video.optString("topic")
            item.supplierName = video.optString("supplierName")
            // getString throws if streamUrl is missing, and start turns that into an ERROR
            // broadcast.
            video.getString("streamUrl")
        }
        is LiveStreamItem -> if (VideoUtilities.shouldSkipTvssRequest(item)) {
            item.streamSource
        } else {
            // The stream source is URL-encoded as a query value, and the TVSS answer must hold a
            // url key.
            getJson("${item.tvssServiceURL}?stream=${URLEncoder.encode(item.streamSource, "UTF-8")}", null).getString("url")
        }
        else -> throw IOException("Unknown item")
    }

    private fun getJson(url: String, apiKey: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
        // Any status other than 200 throws; reading responseCode is what sends the request.
        if (connection.responseCode != 200) throw IOException("$url answered ${connection.responseCode}")
        // The body is decoded as UTF-8 and must parse as one JSON object.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    private fun open(stream: String) {
        // Kept so that daiError can fall back to plain content playback.
        contentUrl = stream
        val dai = item.daiVodValues
        val adTag = googleAdTag.orEmpty()
        if (dai != null) {
            isDai = true
            // The id is the editorial mcpID; otherwise the item is cast to LiveStreamItem for its
            // id.
            val videoId = (item as? EditorialVideoItem)?.mcpID ?: (item as LiveStreamItem).id
            adXManager.setPlayerInstance(contentPlayer)
            adXManager.adRequestForDAI(
                adTag, dai["contentSourceId"].orEmpty(), videoId,
                VideoUtilities.getIU(dai["networkId"].orEmpty(), dai["platform"].orEmpty(), dai["adUnit"].orEmpty()),
                dai["permalink"].orEmpty(), VideoUtilities.getPlayType(dai["playType"].orEmpty()), dai["apiKey"].orEmpty()
            )
        } else {
            contentPlayer.prepare(stream, null)
            // With no ad tag, including a null one, the content plays at once; otherwise it waits
            // for the ads flow to call resumeContent.
            if (adTag.isNotEmpty()) requestAd(adTag) else contentPlayer.play()
        }
    }

    fun requestAd(adTag: String) {
        broadcast(EventsConstants.AD_REQUESTED)
        // Passes the content duration and position in ms as they stand at the time of the request.
        adXManager.adRequest(adTag, contentPlayer.duration, contentPlayer.currentPosition)
    }

    fun seekTo(positionMs: Long) {
        // Captured before seeking so VIDEO_SEEKED_START and later events carry the position the
        // seek left from; the seek itself leads to VIDEO_SEEKED_END through onVideoSeek.
        seekedTimeStart = contentPlayer.currentPosition.toString()
        broadcast(EventsConstants.VIDEO_SEEKED_START)
        contentPlayer.seekTo(positionMs)
    }

    private fun startContent() {
        if (contentStarted) return
        contentStarted = true
        isAdsPlaying = false
        broadcast(EventsConstants.START)
        analytics.welredorAnalytics.reportVideoStart()
    }

    private fun resumeContent() {
        isAdsPlaying = false
        // In DAI the stitched stream is not restarted here, and a released player is left alone.
        if (!isDai && !released) contentPlayer.play()
    }

    fun pause() = contentPlayer.pause()

    fun resume() = contentPlayer.play()

    fun setMuted(muted: Boolean) {
        // Content volume is set to 0 or 1, and the ads player is muted or unmuted with it, so both
        // follow the same setting.
        contentPlayer.setVolume(if (muted) 0f else 1f)
        if (muted) adXManager.muteAdsPlayer() else adXManager.unmuteAdsPlayer()
    }

    private fun adData() = adXManager.createHashMapAddInformation()

    /**
     * Broadcasts the event with the bundle PlayerManagerModule reads; time is the content's
     * position in seconds. Bitrate and frame rate are left empty: nothing is decoded here.
     */
    fun broadcast(type: String, adData: HashMap<String, String>? = null, error: String? = null) {
        val bundle = Bundle().apply {
            putString("videoEventType", type)
            putBoolean("isLiveStream", item is LiveStreamItem)
            putParcelable("playbackItem", item)
            putBoolean("isBackground", isBackground)
            adData?.let { putSerializable("adData", it) }
            // Integer division drops the remainder: 61500 ms gives a time of 61.
            putLong("time", contentPlayer.currentPosition / 1000)
            putString("errorMSG", error)
            putBoolean("isAdsPlaying", isAdsPlaying)
            // The enum name in lower case, for example PLAYING becomes playing.
            putString("playerState", contentPlayer.state.name.lowercase())
            putString("seekedTimeStart", seekedTimeStart)
            putString("bitrate", "")
            putString("averageFramerate", "")
            putBoolean("controlsVisible", false)
        }
        // Only receivers registered with LocalBroadcastManager in this process for
        // VIDEO_EVENT_BROADCAST get it, with the bundle under the extra key Bundle.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(VIDEO_EVENT_BROADCAST).putExtra("Bundle", bundle))
    }

    /**
     * The host went to the background: playback pauses until onHostResume.
     */
    fun onHostPause() {
        isBackground = true
        adXManager.setActivityState(GoogleAdXManager.ActivityState.PAUSE)
        // Read before pausing, since the pause turns PLAYING into PAUSED.
        resumeOnForeground = contentPlayer.state == ExoPlayer.VideoState.PLAYING
        contentPlayer.pause()
    }

    fun onHostResume() {
        isBackground = false
        adXManager.setActivityState(GoogleAdXManager.ActivityState.RESUME)
        // Content the user had paused before backgrounding stays paused.
        if (resumeOnForeground) contentPlayer.play()
    }

    fun release() {
        // Later calls return at once, so onDestroy and a direct call can both release.
        if (released) return
        released = true
        isRunning = false
        adXManager.tearDown()
        // Ads are torn down before the content player, whose release stops the progress reports.
        contentPlayer.release()
        broadcast(EventsConstants.VIDEO_PLAYER_CLOSE)
    }

    // GoogleAdXManager.AdListener

    override fun daiContentStart() {}

    override fun adComplete(addData: HashMap<String, String>) {
        broadcast(EventsConstants.AdCOMPLETED, addData)
        // The adDuration value is divided by 60 and truncated: 90 gives 1, and a missing or
        // unparsable value gives 0.
        analytics.welredorAnalytics.reportAdProgress((addData["adDuration"]?.toDoubleOrNull() ?: 0.0).div(60).toInt())
    }

    override fun hideLoader() {}

    override fun onAdLoaded(addData: HashMap<String, String>) {}

    override fun onAdStarted(addData: HashMap<String, String>) {
        // Set before the broadcast so its bundle reports isAdsPlaying as true.
        isAdsPlaying = true
        broadcast(EventsConstants.AdSTART, addData)
    }

    override fun onAdPaused() = broadcast(EventsConstants.AdPAUSE, adData())

    override fun onAdResumed() = broadcast(EventsConstants.AdRESUMED, adData())

    override fun onAdError(message: String, code: Int) = broadcast(EventsConstants.AdError, adData(), message)

    override fun onAdBreakStart() {
        isAdsPlaying = true
        // Without DAI the ad plays beside a separate content player, which must be paused; in DAI
        // nothing is paused here.
        if (!isDai) contentPlayer.pause()
    }

    override fun onAdBreakEnd() = broadcast(EventsConstants.AdEND, adData())

    override fun trackWelredorAdClick() {
        analytics.welredorAnalytics.reportAdClick()
        broadcast(EventsConstants.AdCLICK, adData())
    }

    override fun trackWelredorAdStart(currentAd: Ad?, adPosition: String) =
        analytics.welredorAnalytics.reportAdStart(currentAd, adPosition)

    override fun onAdPlayheadChange(playheadTime: Double, isMidrollAd: Boolean) {}

    override fun onAdTimelineUpdated(timeline: List<Long>) {}

    /**
     * The stitched stream failed: the content plays without its ads.
     */
    override fun daiError() {
        // Falls back to the plain stream saved in open; if none was saved, the player just plays
        // what it has.
        isDai = false
        contentUrl?.let { contentPlayer.prepare(it, null) }
        contentPlayer.play()
    }

    override fun sendStartEvent() = startContent()

    override fun onDAIDelay(duration: Double?, counter: Int?) {}

    override fun playerReady() {}

    override fun adSlotEnded() = resumeContent()

    override fun onAllAdSlotsEnded(addData: HashMap<String, String>) = resumeContent()

    // ExoPlayer.PlayEventListener of the content player

    override fun onAdIsShowing() {}

    override fun onAdIsHiden() {}

    override fun checkAudio() {}

    override fun createAdLink(link: String) {}

    override fun makeTheAdRequest(): Boolean = false

    override fun onDAIStart(adTitle: String, adString: String, adID: String, adDuration: String) {}

    override fun onVideoReady() = broadcast(EventsConstants.LOADED)

    override fun onVideoStart() {
        // In DAI, START comes only through sendStartEvent.
        if (!isDai) startContent()
    }

    override fun onVideoBuffering() = broadcast(EventsConstants.VIDEO_BUFFER)

    override fun onVideoPaused() {
        // Stores the item's position in ms at each pause.
        item.progress = contentPlayer.currentPosition
        broadcast(EventsConstants.PAUSE)
    }

    override fun onVideoResumed() = broadcast(EventsConstants.RESUME)

    override fun onVideoCompleted() {
        isRunning = false
        // Completion reaches the ads manager first, and then PERCENT100 is always broadcast before
        // COMPLETED.
        adXManager.setVideoState(ExoPlayer.VideoState.COMPLETE)
        broadcast(EventsConstants.PERCENT100)
        broadcast(EventsConstants.COMPLETED)
    }

    override fun onVideoError(error: String) = broadcast(EventsConstants.ERROR, error = error)

    override fun onVideoReleased() {}

    /**
     * Passes the playhead to the ads, and reports each content milestone once.
     */
    override fun onVideoPlaying(ms: Long) {
        // The ads manager gets every tick, even during ads.
        adXManager.setVideoProgress(ms)
        val duration = contentPlayer.duration
        // Milestones are skipped during ads and while the duration is unknown, which ExoPlayer
        // reports as a negative value.
        if (isAdsPlaying || duration <= 0) return
        MILESTONES.forEach { (percent, event) ->
            if (ms * 100 >= percent * duration && milestones.add(event)) {
                broadcast(event)
                // Reports whole minutes played: 150000 ms gives 2.
                analytics.welredorAnalytics.reportVideoProgress((ms / 60000).toInt())
            }
        }
    }

    override fun onVideoSeek() {
        broadcast(EventsConstants.VIDEO_SEEKED_END)
        // After a seek, only a DAI stream is passed to the ads manager for checking.
        if (isDai) adXManager.checkSeekProcess(contentPlayer.currentPosition)
    }

    companion object {
        const val VIDEO_EVENT_BROADCAST = "com.selrano.video.videoEvent"
        /**
         * Percent thresholds checked in order, so a seek past several of them fires each passed
         * milestone in one tick.
         */
        private val MILESTONES = listOf(
            25 to EventsConstants.PERCENT25, 50 to EventsConstants.PERCENT50,
            75 to EventsConstants.PERCENT75, 95 to EventsConstants.PERCENT95
        )
    }
}
