/*
 * Runs IMA ads for the video player in two modes: client-side ads, which a separate ExoPlayer
 * plays in an ad view, and DAI VOD streams, which a VideoStreamPlayer plays with the ads stitched
 * into the content. adRequest and adRequestForDAI build the player, display container and
 * AdsLoader, then send the request. The loader's callbacks keep an AdsManager or a StreamManager,
 * whose events come back through onAdEvent and onAdError. ExoPlayer playback events are passed on
 * to IMA's ad callbacks only while an ad is showing. Flags and pre-roll and mid-roll counters
 * shared across these paths choose ad labels and tell the host through AdListener when the content
 * may start.
 */
package com.selrano.unvideoplayer.ad

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.selrano.unvideoplayer.R
import com.selrano.unvideoplayer.analytics.VideoAnalyticsManager
import com.selrano.unvideoplayer.player.ExoPlayer
import com.selrano.unvideoplayer.utils.VideoUtilities
import kotlin.math.roundToInt

/**
 * Registers itself with the SDK as error, event and loaded listener and with the ExoPlayer as
 * play-event listener, so every callback in both directions lands on this one object. mSurface is
 * searched for the content player view, and mAdsPlayer is the view the ads are drawn in.
 */
class GoogleAdXManager(
    private var mActivity: Activity?,
    private var mSurface: ViewGroup?,
    private val mVideoAnalyticsManager: VideoAnalyticsManager,
    private var mListener: AdListener?,
    private var isSoundOn: Boolean = true,
    private var mAdsPlayer: PlayerView? = null
) : AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
    ExoPlayer.PlayEventListener, AdsLoader.AdsLoadedListener {

    private val mSdkFactory = ImaSdkFactory.getInstance()

    private var mAdsLoader: AdsLoader? = null
    /**
     * Set only by the loaded listener that initAdsManager installs, and set back to null after
     * ALL_ADS_COMPLETED. Several methods read null here as "no client-side ad session is active".
     */
    var mAdsManager: AdsManager? = null
    private var mStreamPlayer: VideoStreamPlayer? = null
    private var streamManager: StreamManager? = null
    private var mPlayer: ExoPlayer? = null
    private var playerUI: PlayerView? = null
    private var videoPlayerUI: PlayerView? = null
    private var mContentProgressProvider: ContentProgressProvider? = null

    /**
     * Content playhead in milliseconds, fed by setVideoProgress. It drives the content progress
     * given to IMA and the pre-roll or mid-roll decision in getAdInfo.
     */
    var mCurrentPlayheadPosition = 0L

    /**
     * Counts the ads labelled as pre-rolls in getAdInfo. It builds the "p" label, and
     * onAdBreakEnded compares it with totalPreroll to tell when the pre-roll pod is over.
     */
    private var mPreRollCount = 0
    /**
     * Goes up on each CONTENT_RESUME_REQUESTED or AD_BREAK_ENDED event and numbers the "m" labels
     * of mid-roll ads.
     */
    private var mMidRollCount = 0
    private var contentHasCompleted = false
    /**
     * Content position in milliseconds that checkSeekProcess stores before it jumps back to an
     * unplayed ad break. onAdBreakEnded seeks back to it and resets it to 0. Zero means there is
     * nothing to return to.
     */
    private var snapBackTime = 0L
    /**
     * True once setPlayerInstance has handed over the main content player. While it is true,
     * showAdsPlayer leaves the content view visible and snap-back seeking is allowed. An error
     * with code 900 sets it back to false.
     */
    private var isDAIVOD = false
    /**
     * Kept by pauseAdsPlayer, resumeAdsPlayer and playAdsPlayer so that playAd does not restart an
     * ad the user has paused.
     */
    private var isPlayerPaused = false
    private var adDisplayContainer: StreamDisplayContainer? = null
    private var adMediaInfo: AdMediaInfo? = null
    private var adPodInfo: AdPodInfo? = null

    /**
     * Stream-player callbacks registered by the SDK. It stays null until initAdsManager creates
     * the list, and addCallback drops any callback that arrives before then.
     */
    private var playerCallbacks: ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback>? = null

    /**
     * Set by adRequest or adRequested and cleared by tearDown when an AdsManager exists.
     * isAdRequested reads it back.
     */
    private var mIsAdRequested = false

    /**
     * Client-side flag. playAd sets it when an ad starts and onVideoCompleted clears it. While it
     * is true, ExoPlayer events are passed on to the ad callbacks.
     */
    var mIsAdDisplayed = false
    var isAdComming = false
    /**
     * Set from SDK events: STARTED sets it, and break end or an ad error clears it.
     * setActivityState checks it to decide whether the AdsManager or the stream player gets pause
     * and resume.
     */
    var isAdDisplayed = false
        private set
    /**
     * Number of ads and maximum duration of the first pre-roll pod. loadAd or trackAdStartedEvent
     * fill them, and tearDown sets them back to 0.
     */
    private var totalPreroll = 0
    private var totalPrerollDuration = 0

    private var lastLocation: Location? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private val VIDEO_EVENT_BROADCAST = "com.selrano.video.videoEvent"
    private val VAST_EMPTY_RESPONSE = 1009

    //ApmTags
    var adTitle: String? = ""
    var adID: String? = ""
    var adType: String? = "PRE"
    var adDuration: String? = ""
    var adString = ""

    var isMidrollAd = false
    /**
     * Client-side ad-player callbacks from IMA. The ExoPlayer listener methods below report ad
     * load, play, pause, progress, end and error to each of them.
     */
    private val mAdCallbacks = ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1)

    companion object {
        private val TAG = GoogleAdXManager::class.java.simpleName

    }

    /**
     * Callbacks to the hosting screen. onAdCountDown and onAllAdSlotsEnded have empty default
     * bodies, so an implementer may leave them out. Every other member must be implemented.
     */
    interface AdListener {
        fun daiContentStart()
        fun adComplete(addData: HashMap<String, String>)
        fun hideLoader()
        fun onAdLoaded(addData: HashMap<String, String>)
        fun onAdStarted(addData: HashMap<String, String>)
        fun onAdPaused()
        fun onAdResumed()
        fun onAdError(message: String, code: Int)
        fun onAdBreakStart()
        fun onAdBreakEnd()
        fun trackWelredorAdClick()
        fun trackWelredorAdStart(currentAd: Ad?, adPosition: String)
        fun onAdPlayheadChange(playheadTime: Double, isMidrollAd: Boolean)
        fun onAdTimelineUpdated(timeline: List<Long>)
        fun daiError()
        fun sendStartEvent()
        fun onDAIDelay(duration: Double?, counter: Int?)
        fun playerReady()
        fun adSlotEnded()
        fun onAdCountDown(countDown: String) {}
        fun onAllAdSlotsEnded(addData: HashMap<String, String>) {}
    }

    /**
     * Lifecycle states passed to setActivityState. Only PAUSE and RESUME cause any action.
     */
    enum class ActivityState {
        PAUSE, RESUME, START, STOP, RESTART
    }

    init {
        mAdsLoader?.addAdErrorListener(this)
        mAdsLoader?.addAdsLoadedListener(object : AdsLoader.AdsLoadedListener {
            override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent?) {
                mAdsManager = adsManagerLoadedEvent?.adsManager
                mAdsManager?.let {
                    it.addAdErrorListener(this@GoogleAdXManager)
                    it.addAdEventListener(this@GoogleAdXManager)
                    it.init()
                }
            }
        })
        // Reads the last known location only when the activity is alive and coarse location
        // permission is granted. lastLocation is filled later, when the success listener runs.
        if (mActivity != null && mActivity?.isDestroyed == false) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity!!)
            if (ContextCompat.checkSelfPermission(
                    mActivity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val location = fusedLocationClient.lastLocation
                location.addOnSuccessListener { lastLocation = it }
            }
        }
    }

    /**
     * Gets the current mAdsLoader ready. It must run after the loader is created and before ads or
     * a stream are requested. It resets the stream-player callback list, makes sure any AdsManager
     * that loads is initialised with this object as its listener, and refreshes the last known
     * location.
     */
    private fun initAdsManager() {
        // A new empty list for each request, so stream-player callbacks from an earlier request
        // are not reused.
        playerCallbacks = arrayListOf()
        mAdsLoader?.addAdErrorListener(this)
        mAdsLoader?.addAdsLoadedListener(object : AdsLoader.AdsLoadedListener {
            override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent?) {
                mAdsManager = adsManagerLoadedEvent?.adsManager
                mAdsManager?.let {
                    it.addAdErrorListener(this@GoogleAdXManager)
                    it.addAdEventListener(this@GoogleAdXManager)
                    it.init()
                }
            }
        })
        if (mActivity != null && mActivity?.isDestroyed == false) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity!!)
            if (ContextCompat.checkSelfPermission(
                    mActivity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val location = fusedLocationClient.lastLocation
                location.addOnSuccessListener { lastLocation = it }
            }
        }
    }

    //region Ads with custom player UI

    private fun initPlayer() {
        try {
            // Creates a new ExoPlayer that reports back to this object. The client-side path uses
            // it instead of any player given through setPlayerInstance.
            mPlayer = ExoPlayer(mActivity, this)
            playerUI = mAdsPlayer

            mPlayer?.setView(playerUI!!)
            videoPlayerUI = mSurface?.findViewById(R.id.exo_player_view)
            if(!isSoundOn){
                mPlayer?.setVolume(0f)
            }
        } catch (e: Exception) {
            Log.e(TAG, "initPlayer ${e.message}")
        }
    }

    /**
     * Switches back from the ad view to the content player view. It is called when an ad stops, on
     * errors and on empty VAST responses.
     */
    fun hideAdsPlayer() {
        try {
            if (playerUI == null) {
                val player = mSurface?.findViewById<View>(R.id.exo_player_view)
                player?.let {
                    it.visibility = View.VISIBLE
                }
            }
            playerUI!!.visibility = View.GONE
            videoPlayerUI!!.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, "hideAdsPlayer ${e}.message")
        }
    }

    /**
     * Shows the ad view. On DAI VOD the content view is left visible, because the same player
     * plays the stitched stream.
     */
    fun showAdsPlayer() {
        try {
            playerUI?.visibility = View.VISIBLE
            // When isDAIVOD is true the content view stays visible. Otherwise it is hidden while
            // the ad view is shown.
            if (!isDAIVOD) {
                videoPlayerUI?.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.e(TAG, "hideAdsPlayer ${e.message}")
        }
    }

    /**
     * pauseAdsPlayer, resumeAdsPlayer and playAdsPlayer keep isPlayerPaused in step with the
     * player so that playAd can respect a pause made by the user.
     */
    fun pauseAdsPlayer() {
        mPlayer?.pause()
        isPlayerPaused = true
    }

    fun resumeAdsPlayer() {
        mPlayer?.play()
        isPlayerPaused = false
    }

    fun playAdsPlayer() {
        showAdsPlayer()
        mPlayer?.play()
        isPlayerPaused = false
    }

    fun muteAdsPlayer() {
        mPlayer?.setVolume(0.0f)
    }

    fun unmuteAdsPlayer() {
        mPlayer?.setVolume(1.0f)
    }

    /**
     * Takes over the main content player for DAI. A null argument changes nothing, so isDAIVOD
     * stays as it was. Call it before adRequestForDAI so that setupPlayer attaches this player to
     * the ad view.
     */
    fun setPlayerInstance(movieMainPlayer: ExoPlayer?) {
        movieMainPlayer?.let {
            this.mPlayer = it
            isDAIVOD = true
        }
    }

    //endregion

    //region Ads

    private fun setupPlayer() {
        try {
            // Unlike initPlayer, this uses the mPlayer that already exists instead of making a new
            // one, and only points it at the ad view.
            playerUI = mAdsPlayer
            mPlayer?.setView(playerUI!!)
            videoPlayerUI = mSurface?.findViewById(R.id.exo_player_view)
            if(!isSoundOn){
                mPlayer?.setVolume(0f)
            }
        } catch (e: Exception) {
            Log.e("GoogleAdXManger", "setupPlayer ${e.message}")
        }
    }

    //region DAI
    private fun requestAdDAI(
        adTag: String, dfpId: String, mcpId: String, iuValue: String,
        permaLink: String, playType: String, daiKey: String
    ) {

        try {
            // The player must be attached to the ad view before createVideoStreamPlayer is used,
            // because loadUrl plays the stream through mPlayer.
            setupPlayer()

            val settings = mSdkFactory.createImaSdkSettings()
            settings.language = "es"
            mStreamPlayer = createVideoStreamPlayer()


            adDisplayContainer = ImaSdkFactory.createStreamDisplayContainer(
                mAdsPlayer,
                mStreamPlayer
            )
            // The stream display container joins the ad view and the stream player, and the loader
            // made from it is the one that requestAndPlayAds asks for the stream.
            mAdsLoader = mSdkFactory.createAdsLoader(mActivity, settings, adDisplayContainer)

            // Must come before requestAndPlayAds: it creates playerCallbacks, and the SDK
            // registers its stream callbacks into that list.
            initAdsManager()
            requestAndPlayAds(adTag, dfpId, mcpId, iuValue, permaLink, playType, daiKey)
        } catch (e: Exception) {
            Log.e("GoogleAdXManager", "Failed to load Ad ${e.message}")
        }
    }

    /**
     * Adapts mPlayer to IMA's stream-player interface. loadUrl plays the stitched stream, progress
     * comes from mPlayer, and pause and resume only notify the registered callbacks.
     * onAdBreakEnded decides whether the pre-rolls are over and handles the snap-back seek.
     */
    private fun createVideoStreamPlayer(): VideoStreamPlayer {
        return object : VideoStreamPlayer {
            override fun loadUrl(url: String?, subtitles: List<HashMap<String, String>>?) {
                if (url != null) {
                    isAdComming = true
                    streamManager?.let {
                        // A stream with no cue points has no ads, so the host is told at once that
                        // the ads are finished, while the stream still loads below.
                        if (it.cuePoints?.size == 0) {
                            reportAdsCompleted()
                        }
                    }

                    // The stream URL from IMA is played in mPlayer, and the ad view is shown.
                    mPlayer?.prepare(url, null)
                    mPlayer?.play()
                    showAdsPlayer()
                }
            }

            override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
                playerCallbacks?.add(videoStreamPlayerCallback)
            }

            override fun getContentProgress(): VideoProgressUpdate {
                return if (mPlayer == null) {
                    VideoProgressUpdate.VIDEO_TIME_NOT_READY
                } else {
                    VideoProgressUpdate(
                        mPlayer!!.getCurrentPosition(), mPlayer!!.duration
                    )
                }
            }

            /**
             * Always reports full volume, whatever the player's own volume is.
             */
            override fun getVolume(): Int {
                return 100
            }

            /**
             * Does not touch mPlayer. It only notifies the SDK callbacks. setActivityState calls
             * it when no client-side ad is on screen.
             */
            override fun pause() {
                playerCallbacks?.let {
                    for (callback in it) {
                        callback.onPause()
                    }
                }
            }

            override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
                playerCallbacks?.remove(videoStreamPlayerCallback)
            }

            override fun resume() {
                playerCallbacks?.let {
                    for (callback in it) {
                        callback.onResume()
                    }
                }
            }

            override fun seek(timeMs: Long) {
            }

            override fun onAdBreakStarted() {
            }

            override fun onAdBreakEnded() {
                // Pre-rolls are over when the number labelled so far equals the pod size. For
                // example, with totalPreroll 2, the break that ends after "p2" calls
                // reportAdsCompleted. Mid-roll breaks skip this check.
                if (!isMidrollAd) {
                    if (mPreRollCount == totalPreroll) {
                        reportAdsCompleted()
                    }
                }

                // Goes back to where the user asked to seek once the unplayed break that
                // checkSeekProcess jumped to has finished. Only DAI VOD does this.
                if (snapBackTime > 0 && isDAIVOD) {
                    mPlayer?.seekTo(snapBackTime)
                    snapBackTime = 0
                }
            }

            override fun onAdPeriodStarted() {
            }

            override fun onAdPeriodEnded() {
            }

        }
    }

    //endregion DAI

    private fun requestGoogleAd(adTag: String, videoDuration: Long, currentPosition: Long) {
        try {
            // Builds a new ad player and sets playerUI. The display container below uses playerUI
            // as its ad container, so this must run first.
            initPlayer()

            val settings = mSdkFactory.createImaSdkSettings()
            settings.language = "es"

            val container = mSdkFactory.createAdDisplayContainer()
            container.adContainer = playerUI
            container.adContainer.setOnClickListener {
                Log.d("APM","click")
            }

            mAdsLoader = mSdkFactory.createAdsLoader(mActivity, settings, container)

            initAdsManager()

            // Create an ad request here
            val request = mSdkFactory.createAdsRequest()
            request.adTagUrl = adTag

            // Reports content progress from the playhead given through setVideoProgress. IMA gets
            // "not ready" while an ad is showing or when the duration is unknown or zero.
            request.contentProgressProvider = object : ContentProgressProvider {
                override fun getContentProgress(): VideoProgressUpdate {
                    if (!isAdDisplayed && videoDuration > 0) {
                        return VideoProgressUpdate(mCurrentPlayheadPosition, videoDuration)
                    }

                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY
                }
            }


            val videoAdPlayer = object : VideoAdPlayer {
                override fun loadAd(adMediaInfo: AdMediaInfo?, adPodInfo: AdPodInfo?) {
                    try {
                        this@GoogleAdXManager.adMediaInfo = adMediaInfo
                        this@GoogleAdXManager.adPodInfo = adPodInfo
                        mIsAdDisplayed = false
                        mPlayer?.setVideoPath(adMediaInfo?.url!!)

                        playerUI?.visibility = View.VISIBLE
                        videoPlayerUI?.visibility = View.GONE

                        isAdComming = true

                        // Keeps the pod size and maximum duration from the first loaded ad only.
                        // For example, if the first pod has 3 ads, totalPreroll stays 3 until
                        // tearDown sets it back to 0.
                        if (totalPreroll == 0) {
                            adPodInfo?.totalAds?.let { totalPreroll = it }
                            adPodInfo?.let {
                                totalPrerollDuration = it.maxDuration.toInt()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("GoogleAdxManager", "loadAd ${e.message}")
                    }
                }

                override fun playAd(adMediaInfo: AdMediaInfo?) {
                    // There are three cases: an ad already showing and not paused just resumes; a
                    // new ad is started with startAd; an ad the user has paused is left paused.
                    if (mIsAdDisplayed && !isPlayerPaused) {
                        mPlayer?.play()
                    } else if (!mIsAdDisplayed) {
                        mIsAdDisplayed = true
                        mPlayer?.startAd()
                    }
                }

                override fun pauseAd(adMediaInfo: AdMediaInfo?) {
                    mPlayer?.pause()
                }

                // Goes back to the content view before pausing the ad player.
                override fun stopAd(adMediaInfo: AdMediaInfo?) {
                    hideAdsPlayer()
                    mPlayer?.pause()

                }

                override fun release() {
                }

                override fun addCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback?) {
                    try {
                        mAdCallbacks?.add(videoAdPlayerCallback!!)
                    } catch (e: Exception) {
                        Log.e("GoogleAdXManager", "addCallback")
                    }
                }

                override fun removeCallback(videoAdPlayerCallback: VideoAdPlayer.VideoAdPlayerCallback?) {
                    try {
                        mAdCallbacks?.remove(videoAdPlayerCallback!!)
                    } catch (e: Exception) {
                        Log.e("GoogleAdXManager", "removeCallback")
                    }
                }

                override fun getAdProgress(): VideoProgressUpdate? {
                    return try {
                        // Progress is "not ready" until an ad is showing and its duration is
                        // positive. If reading the player throws, the result is null.
                        if (!mIsAdDisplayed || mPlayer!!.duration <= 0) {
                            VideoProgressUpdate.VIDEO_TIME_NOT_READY
                        } else {
                            VideoProgressUpdate(mPlayer!!.currentPosition, mPlayer!!.duration)
                        }
                    } catch (e: Exception) {
                        Log.e("GoogleAdXManager", "getAdProgress")
                        null
                    }
                }

                override fun getVolume(): Int {
                    // IMA takes the volume as a percentage; with no player there is no sound.
                    return ((mPlayer?.volume ?: 0f) * 100).toInt()
                }
            }
            // Mirrors the request's provider but reads mPlayer directly. It reports "not ready"
            // while mIsAdDisplayed is true.
            mContentProgressProvider = object : ContentProgressProvider {
                override fun getContentProgress(): VideoProgressUpdate {
                    return if (mIsAdDisplayed || mPlayer!!.duration <= 0) {
                        VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    } else {
                        VideoProgressUpdate(
                            mPlayer!!.currentPosition, mPlayer!!.duration
                        )
                    }
                }
            }

            // The ad player must be in the container before requestAds. The loaded manager is then
            // set up by the listener from initAdsManager.
            container.player = videoAdPlayer
            mAdsLoader?.requestAds(request)
        } catch (e: Exception) {
            Log.e("GoogleAdXManager", "Failed to load Ad${e.message}")
        }
    }

    /**
     * Adds this object as error and loaded listener on the current loader and asks for a VOD
     * stream. onAdsManagerLoaded then keeps the StreamManager. It needs a loader built by
     * requestAdDAI.
     */
    fun requestAndPlayAds(
        adTag: String, dfpId: String, mcpId: String, iuValue: String,
        permaLink: String, playType: String, daiKey: String
    ) {
        mAdsLoader?.addAdErrorListener(this)
        mAdsLoader?.addAdsLoadedListener(this)
        mAdsLoader?.requestStream(buildStreamRequest(adTag, dfpId, mcpId, iuValue, permaLink,playType ,daiKey))
    }

    private fun buildStreamRequest(
        adTag: String, dfpId: String, mcpId: String,
        iuValue: String, permaLink: String, playType: String, daiKey: String
    ): StreamRequest {
        // Only dfpId, mcpId and daiKey identify the VOD stream. The other values become ad tag
        // parameters through VideoUtilities.getParamsFromURL.
        val request = mSdkFactory.createVodStreamRequest(dfpId, mcpId, daiKey)
        request.adTagParameters = VideoUtilities.getParamsFromURL(
            adTag, iuValue, permaLink, playType
        )
        return request
    }
    //endregion Ads

    fun adClick(){
        mAdsManager?.let {
            it.clicked()
        }
    }

    fun isAdRequested(): Boolean {
        return mIsAdRequested
    }

    fun adRequested(adResquested: Boolean) {
        mIsAdRequested = adResquested
    }

    fun adRequestForDAI(tag: String, dfpId: String, mcpId: String, iuValue: String,
                        permaLink: String, playType: String, daiKey: String){
        try {
            requestAdDAI(tag, dfpId, mcpId, iuValue, permaLink, playType , daiKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null duration or position counts as 0. With a duration of 0, the content provider always
     * reports "not ready".
     */
    fun adRequest(tag: String, videoDuration: Long? = 0, currentPosition: Long? = 0) {
        requestGoogleAd(tag, videoDuration ?: 0, currentPosition ?: 0)
        mIsAdRequested = true
    }

    fun setVideoState(videoState: ExoPlayer.VideoState) {
        when (videoState) {
            ExoPlayer.VideoState.COMPLETE -> {
                // Tells the loader the content has finished. Other video states are ignored.
                mAdsLoader?.contentComplete()
            }
            else -> {
            }
        }
    }

    override fun onAdEvent(adEvent: AdEvent) {
        Log.i("AdXManager", "Event: ${adEvent.type}")
        val adEventType = adEvent.type
        if (adEventType == null) return
        when (adEventType) {
            LOADED -> {
                mAdsManager?.start()
                trackAdStartedEvent(adEvent.ad)
                // On a DAI VOD, the host's player becomes ready on the first pre-roll load (count
                // 0 or 1) and not on mid-rolls.
                if (mPreRollCount <= 1 && !isMidrollAd && isDAIVOD) {
                    mListener?.playerReady()
                }
            }
            CONTENT_PAUSE_REQUESTED -> mListener?.hideLoader()

            STARTED -> {
                isAdDisplayed = true
                mListener?.hideLoader()
                val map = createHashMapAddInformation()
                mListener?.onAdStarted(map)
            }
            PAUSED -> mListener?.onAdPaused()
            RESUMED -> mListener?.onAdResumed()
            COMPLETED -> {
                val map = createHashMapAddInformation()
                mListener?.adComplete(map)
                // The ad view stays visible between ads of one pod. For example, after ad 1 of 3
                // it is shown again; after ad 3 of 3 it is not.
                if (adPodInfo?.adPosition != adPodInfo?.totalAds) showAdsPlayer()
            }
            // Both events end a break: they clear isAdDisplayed, notify the host and move the
            // mid-roll counter on for the next "m" label.
            CONTENT_RESUME_REQUESTED, AD_BREAK_ENDED -> {
                isAdDisplayed = false
                mListener?.onAdBreakEnd()
                mListener?.adSlotEnded()
                mMidRollCount++
            }
            ALL_ADS_COMPLETED -> {
                // The manager is destroyed and set to null here, so the host is told about the end
                // only once, and tearDown afterwards only releases the player.
                mAdsManager?.let {
                    it.destroy()
                    mAdsManager = null
                    val map = createHashMapAddInformation()
                    mListener?.onAllAdSlotsEnded(map)
                }
            }
            AD_BREAK_STARTED -> {
                mListener?.onAdBreakStart()
                mListener?.hideLoader()
            }
            LOG -> {
                // A LOG event whose errorCode is VAST_EMPTY_RESPONSE is handled like an ad error:
                // the host is told, the slot is ended and the content view comes back. A missing
                // code counts as 0 and is ignored.
                var errCode = adEvent.adData["errorCode"]?.toInt() ?: 0
                if (errCode == VAST_EMPTY_RESPONSE) {
                    var message = adEvent.adData["errorMessage"] ?: ""
                    mListener?.onAdError(message, errCode)
                    mListener?.adSlotEnded()
                    hideAdsPlayer()
                }
            }
            AdEventType.CLICKED-> {
                Log.d("Apm","click_event")
                mListener?.trackWelredorAdClick()
            }
            AdEventType.ICON_TAPPED -> {
                Log.d("Apm","icon_tapped")
            }
            AdEventType.TAPPED -> {
                Log.d("Apm","tapped")
            }
            else -> {
            }
        }
    }

    override fun onAdError(adErrorEvent: AdErrorEvent) {
        Log.e("ERROR", "Ad Error: ${adErrorEvent.error.message}")
        Log.v("Ad Error", "goggleadx")
        isAdDisplayed = false

        // Error code 900 is handled as a DAI failure: the host gets daiError and isDAIVOD is
        // cleared. Every other error reaches the host only when it has a message.
        if (adErrorEvent.error?.errorCodeNumber == 900) {
            mListener?.daiError()
            hideAdsPlayer()
            isDAIVOD = false
        } else {
            adErrorEvent.error?.message?.let {
                mListener?.onAdError(
                    it, adErrorEvent.error.errorCodeNumber
                )
                mListener?.adSlotEnded()
                hideAdsPlayer()
            }
        }
    }

    fun setVideoProgress(time: Long) {
        this.mCurrentPlayheadPosition = time
    }

    /**
     * Pod size as text, "0" until loadAd or trackAdStartedEvent has set it.
     */
    fun getPrerollCount(): String {
        return totalPreroll.toString()
    }

    /**
     * Duration of the AdsManager's current ad, cut to whole seconds by toInt. It is null when
     * there is no manager or when reading it throws.
     */
    fun getCurrentAdDuration(): Int? {
        return try {
            mAdsManager?.currentAd?.duration?.toInt()
        } catch (e: java.lang.Exception) {
            Log.e("GoogleAdXManager", "getPrerollDuration ${e.message}")
            null
        }

    }

    fun getTotalPrerollDuration(): String? {
        return try {
            totalPrerollDuration.toString()
        } catch (e: java.lang.Exception) {
            Log.e("GoogleAdXManager", "getPrerollDuration ${e.message}")
            null
        }
    }

    /**
     * Runs getAdInfo once for each LOADED event. With no AdsManager it uses the event's ad and
     * also takes the pod size and maximum duration from it. With a manager it asks for the
     * manager's current ad instead.
     */
    private fun trackAdStartedEvent(ad: Ad?= null) {
        try {
            ad?.let {
                if (mAdsManager == null) {
                    getAdInfo(it)
                    adPodInfo = it.adPodInfo
                    adPodInfo?.let {
                        this@GoogleAdXManager.totalPreroll = it.totalAds
                    }
                    adPodInfo?.let {
                        this@GoogleAdXManager.totalPrerollDuration = it.maxDuration.toInt()
                    }
                }
            }
            mAdsManager?.let {
                val currentAd: Ad = it.currentAd
                getAdInfo(currentAd)
            }
        } catch (e: Exception) {
            Log.e("GoogleAdXManager", "trackAdStartedEvent ${e.message}")
        }
    }

    private fun getAdInfo(currentAd: Ad?) {
        try {
            adTitle = currentAd?.title
            adID =currentAd?.adId
            adDuration = currentAd?.duration!!.toString()
            mListener?.onDAIDelay(currentAd?.duration,currentAd?.adPodInfo?.totalAds)

            // An ad counts as a pre-roll when the content playhead is at or before 0, when the
            // stream is a livestream, or when the pod's time offset is 0.0. For example, on VOD
            // with the playhead at 300000 ms and a time offset of 300.0, the ad is a mid-roll.
            var isPreRoll = currentAd != null && (mCurrentPlayheadPosition <= 0 || mVideoAnalyticsManager.isLivestream || currentAd.adPodInfo?.timeOffset == 0.0)

            // With a null ad, title and ID become null and the duration step has already thrown
            // into the catch, so no listener is called.
            if (currentAd != null && isPreRoll) {
                mPreRollCount++
                adType = "PRE"
                adString = "p" + mPreRollCount
                val map = createHashMapAddInformation()
                mListener?.onAdLoaded(map)
                mListener?.trackWelredorAdStart(mAdsManager?.currentAd, adType!!)
                isMidrollAd=false
            } else if (currentAd != null && mCurrentPlayheadPosition > 0) {
                adType = "MID"
                val adPosition = currentAd.adPodInfo.adPosition
                // For example, with mMidRollCount 1 and the second ad in its pod, the label is
                // "m1_pos2". Pre-rolls are labelled "p1", "p2" and so on.
                adString = "m" + mMidRollCount + "_pos" + adPosition
                isMidrollAd=true
            }

            // Pre-rolls were already sent to onAdLoaded in their branch above.
            if (!isPreRoll) {
                val map = createHashMapAddInformation()
                mListener?.onAdLoaded(map)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAdInfoDAI ${e.message}")
        }
    }

    /**
     * PAUSE and RESUME go to the AdsManager only while a client-side ad is showing. Otherwise the
     * stream player's callbacks are notified.
     */
    fun setActivityState(activityState: ActivityState) {
        when (activityState) {
            ActivityState.PAUSE -> {
                if (mAdsManager != null && isAdDisplayed) {
                    try {
                        mAdsManager?.pause()
                    } catch (e: Exception) {
                        Log.e("GoogleAdXManager", "pause${e.message}")
                    }
                } else {
                    mStreamPlayer?.pause()
                }
            }
            ActivityState.RESUME -> {
                if (mAdsManager != null && isAdDisplayed) {
                    try {
                        mAdsManager?.resume()
                    } catch (e: Exception) {
                        Log.e("GoogleAdXManager", "resume${e.message}")
                    }
                } else {
                    mStreamPlayer?.resume()
                }
            }
            else -> {
            }
        }
    }

    fun tearDown() {
        try {
            // Cleanup runs when an AdsManager exists; after ALL_ADS_COMPLETED has nulled it, only
            // the player is released.
            mAdsManager?.let {
                mPlayer?.pause()
                mIsAdRequested = false
                mPlayer?.release()
                it?.discardAdBreak()
                // Setting the pod counters back to 0 lets the next loadAd record a new pre-roll
                // pod size and duration.
                totalPrerollDuration = 0
                totalPreroll = 0
            } ?: mPlayer?.release()

        } catch (e: Exception) {
            Log.e("GoogleAdXManager", "tearDown")
        }
    }

    fun removePreviousUI() {
        // Removes the last child view of the stream display container's ad view. If the child
        // count cannot be read, index 0 is used.
        var childCount = adDisplayContainer?.adContainer?.childCount
        adDisplayContainer?.let {
            adDisplayContainer?.adContainer?.removeViewAt(childCount?.minus(1) ?: 0)
        }
    }

    fun getCurrentAd(): Ad? {
        return mAdsManager?.currentAd
    }

    override fun onAdIsShowing() {
    }

    override fun onAdIsHiden() {
    }

    override fun checkAudio() {
    }

    override fun createAdLink(link: String) {
    }

    override fun makeTheAdRequest(): Boolean {
        return false
    }

    override fun onDAIStart(adTitle: String, adString: String, adID: String, adDuration: String) {
    }

    /**
     * onVideoReady and the player callbacks after it pass ExoPlayer events on to IMA only while
     * mIsAdDisplayed is true, so content playback on a shared player is not reported as ad
     * playback.
     */
    override fun onVideoReady() {
        if (mIsAdDisplayed) {
            videoPlayerUI?.visibility = View.GONE

            // Tells IMA that the ad media it asked for has loaded, using the adMediaInfo stored by
            // loadAd.
            for (callback in mAdCallbacks) {
                callback.onLoaded(adMediaInfo)
            }


            mListener?.hideLoader()
            if (mPreRollCount <= 1 && !isMidrollAd && isDAIVOD) {
                mListener?.playerReady()
            }
        }
    }

    override fun onVideoStart() {
        if (mIsAdDisplayed) {
            for (callback in mAdCallbacks) callback.onPlay(adMediaInfo)
            mListener?.hideLoader()
        }
    }

    override fun onVideoBuffering() {
    }

    override fun onVideoPaused() {
        if (mIsAdDisplayed) {
            for (callback in mAdCallbacks) {
                callback.onPause(adMediaInfo)
            }
        }
    }

    override fun onVideoResumed() {
        if (mIsAdDisplayed) {
            for (callback in mAdCallbacks) {
                callback.onResume(adMediaInfo)
            }
        }
    }

    override fun onVideoCompleted() {
        if (mIsAdDisplayed) {
            for (callback in mAdCallbacks) callback.onEnded(adMediaInfo)

            // Clearing these flags means the next playAd starts a new ad with startAd instead of
            // resuming.
            mIsAdDisplayed = false
            isAdComming = false
        }
    }

    override fun onVideoError(error: String) {
        if (mIsAdDisplayed) {
            for (callback in mAdCallbacks) {
                callback.onError(adMediaInfo)
            }
        }
    }

    override fun onVideoReleased() {
    }

    /**
     * Sends ad progress with the player's position and duration to each ad callback. For each
     * callback it also gives the host the playhead as a whole-millisecond Double.
     */
    override fun onVideoPlaying(ms: Long) {
        if (mIsAdDisplayed) {
            videoPlayerUI?.visibility = View.GONE
            for (callback in mAdCallbacks) {
                callback.onAdProgress(
                    adMediaInfo,
                    VideoProgressUpdate(ms, mPlayer!!.duration)
                )
                mPlayer?.let {
                    mListener?.onAdPlayheadChange(
                        it.currentPosition.toDouble().roundToInt().toDouble(), isMidrollAd)
                }
            }
        }
    }

    override fun onVideoSeek() {
    }

    /**
     * Used only by the DAI path: it keeps the StreamManager and initialises it with this object
     * receiving its errors and events.
     */
    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent?) {
        streamManager = adsManagerLoadedEvent?.streamManager
        streamManager?.addAdErrorListener(this)
        streamManager?.addAdEventListener(this)
        streamManager?.init()
    }

    /**
     * Position is in milliseconds and is turned into whole seconds to find a cue point. For
     * example, a seek to 125500 ms asks for 125.0 s; if the cue before it starts at 90.0 and has
     * not been played, the player jumps to 90000 ms and 125500 is stored in snapBackTime.
     */
    fun checkSeekProcess(currentPosition: Long?) {
        try {
            var requestedPosition = currentPosition ?: 0

            streamManager?.let {
                val cue = it.getPreviousCuePointForStreamTime(
                    (currentPosition?.div(1000))?.toDouble() ?: 0.toDouble()
                )
                cue?.let {
                    if (!it.isPlayed) {
                        snapBackTime = requestedPosition
                        mPlayer?.let { player ->
                            val previousAdPoint = it.startTime
                            val streamTimeMs = (previousAdPoint * 1000).toLong()
                            player.seekTo(streamTimeMs)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resumeAd() {
        try {
            mAdsManager?.resume()
        } catch (e: Exception) {
            Log.e("GoogleAdXManager", "resumeAd  ${e.message}")
        }
    }

    /**
     * Tells the host that the ad slots are over, then starts the DAI content and sends the start
     * event, in that order.
     */
    fun reportAdsCompleted() {
        val map = createHashMapAddInformation()
        mListener?.onAllAdSlotsEnded(map)
        mListener?.daiContentStart()
        mListener?.sendStartEvent()
    }

    /**
     * Builds the ad data sent to the host. Only fields that are neither null nor blank are put in
     * the map, so a missing title leaves out the "adTitle" key. adType is "PRE" by default.
     */
    fun createHashMapAddInformation(): HashMap<String, String> {
        var map = hashMapOf<String, String>()
        adTitle?.let {
            if (!adTitle.isNullOrBlank()) {
                map.put("adTitle", it)
            }
        }
        adType?.let {
            if (!adType.isNullOrBlank()) {
                map.put("adType", it)
            }
        }
        adID?.let {
            if (!adID.isNullOrBlank()) {
                map.put("adID", it)
            }
        }
        adDuration?.let {
            if (!adDuration.isNullOrBlank()) {
                map.put("adDuration", it)
            }
        }

        adString.let {
            if (!adString.isBlank()) {
                map.put("adString", it)
            }
        }
        return map
    }

}
