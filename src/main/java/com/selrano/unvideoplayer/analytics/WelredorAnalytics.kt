/*
 * Sends video and ad playback events to an event tracker, each carrying properties built by
 * getParamsToReport from the playback item, login state, content type and, optionally, the current
 * ad. initWelredor must run first to set the tracker. reportAdStart stores the ad and its position
 * so that later ad progress and click events carry them. The video reports clear the stored ad, so
 * their events leave out the ad group. Every report and the property builder catch their own
 * exceptions and print them.
 */
package com.selrano.unvideoplayer.analytics

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.Ad
import com.welredor.android.EventProperties
import com.welredor.android.EventTracker
import com.welredor.android.Welredor
import com.selrano.unvideoplayer.interfaces.PlaybackItem

/**
 * The constructor values stay mutable and are read afresh on each report, so updates apply from
 * the next event onward.
 */
class WelredorAnalytics(
        private var mActivity: Activity,
        private var mPlaybackItem: PlaybackItem?,
        private var isUserLoggedIn: Boolean = false
) {

    /**
     * When non-null, getParamsToReport adds an "ad" group; it is set only by reportAdStart or
     * direct assignment.
     */
    var adInformation: Ad? = null
    lateinit var adPosition: String
    /**
     * Stays unset when initWelredor gets null; every report call then throws
     * UninitializedPropertyAccessException, which its own catch prints and drops.
     */
    lateinit var welredorTracker: EventTracker
    /**
     * Sent as content.type; "video" until updateContentTypeValue replaces it.
     */
    var contentType: String = "video"

    fun initWelredor(welredor: Welredor?) {
        welredor?.let{ welredorTracker = it.eventTracker() }
    }

    fun updateContentTypeValue(videoContentType: String) {
        this.contentType = videoContentType
    }

    fun updateIsUserLoggedIn(isMvpdLoggedIn: Boolean) {
        // Sent as user.mvpdAuthenticated in every event.
        this.isUserLoggedIn = isMvpdLoggedIn
    }

    fun reportAdStart(adInfo: Ad?, positionAd: String) {
        // A null ad sends nothing and keeps any previously stored ad and position.
        adInfo?.let {
            try {
                this.adInformation = adInfo
                this.adPosition = positionAd
                welredorTracker.track("VideoAdPlay", getParamsToReport())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun reportAdProgress(currentVideoProgress: Int) {
        try {
            // Does not touch adInformation, so the ad stored by the last reportAdStart is included
            // unless a video report has cleared it since.
            welredorTracker.track("VideoAdProgress", getParamsToReport(currentVideoProgress))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reportAdClick() {
        try {
            welredorTracker.track("VideoAdClick", getParamsToReport())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reportVideoStart() {
        try {
            // Clearing here means an ad progress or click reported after this also goes out
            // without ad data until the next reportAdStart.
            this.adInformation = null
            welredorTracker.track("VideoPlay", getParamsToReport())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reportVideoProgress(currentVideoProgress: Int) {
        try {
            this.adInformation = null
            welredorTracker.track("VideoProgress", getParamsToReport(currentVideoProgress))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Progress defaults to 0, so start and click events report minutes_watched as 0.
     */
    fun getParamsToReport(currentVideoProgress: Int = 0): EventProperties {
        try {
            val title : Any = mPlaybackItem?.trackingNode?.get("title") ?: ""
            val items = mPlaybackItem?.trackingNode?.get("all_tags")
            // With "a,b" this gives ["a", "b"], and spaces are kept, so "a, b" gives ["a", " b"].
            // A missing all_tags becomes the text "null" and a one-element list.
            val tags = java.lang.String.valueOf(items).split(",")
            val videoParams = EventProperties.from(
                "title"       to title,
                "tags"        to tags,
                "minutes_watched" to currentVideoProgress
            )
            val userParams = EventProperties.from(
                "mvpdAuthenticated"    to isUserLoggedIn
            )
            val contentTypeParams = EventProperties.from(
                    "type"    to contentType
            )
            // The ad branch nests the same three groups plus "ad"; the other branch has only
            // content, user and video.
            return if (adInformation != null) {
                val adPodParam = EventProperties.from(
                    "ad_position"     to adInformation!!.adPodInfo.adPosition,
                    "is_bumper"       to adInformation!!.adPodInfo.isBumper,
                    "max_duration"    to adInformation!!.adPodInfo.maxDuration,
                    "pod_index"       to adInformation!!.adPodInfo.podIndex,
                    "time_off_set"    to adInformation!!.adPodInfo.timeOffset,
                    "total_ads"       to adInformation!!.adPodInfo.totalAds
                )

                val adParams = EventProperties.from(
                        "ad_id"               to adInformation!!.adId,
                        "ad_pod_info"         to adPodParam,
                        "ad_position"         to adPosition.toLowerCase(),
                        "ad_title"            to adInformation!!.title,
                        "creative_ad_id"      to adInformation!!.creativeAdId,
                        "creative_id"         to adInformation!!.creativeId,
                        "creative_type"       to adInformation!!.contentType,
                        "deal_id"             to adInformation!!.dealId,
                        "description"         to adInformation!!.description,
                        "duration"            to adInformation!!.duration,
                        "vast_media_bitrate"  to adInformation!!.vastMediaBitrate,
                        "vast_media_width"    to adInformation!!.vastMediaWidth,
                        "vast_media_height"   to adInformation!!.vastMediaHeight,
                        "vpaid"               to false
                )
                EventProperties.from(
                        "ad"      to adParams,
                        "content" to contentTypeParams,
                        "user"    to userParams,
                        "video"   to videoParams
                )
            } else EventProperties.from(
                    "content" to contentTypeParams,
                    "user"    to userParams,
                    "video"   to videoParams
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // On any failure while building, the caller still gets properties and still calls
            // track, but with only a single empty key and value.
            return EventProperties.from(
                    "" to ""
            )
        }
    }

}
