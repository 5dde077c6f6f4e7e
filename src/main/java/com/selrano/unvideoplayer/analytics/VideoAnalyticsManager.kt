package com.selrano.unvideoplayer.analytics

import android.app.Activity
import com.selrano.unvideoplayer.interfaces.LiveStreamItem
import com.selrano.unvideoplayer.interfaces.PlaybackItem
import com.welredor.android.Welredor

/**
 * The analytics of one playback: what it is, and the SDK reports sent for it.
 */
class VideoAnalyticsManager(activity: Activity, item: PlaybackItem?, welredor: Welredor?, isUserLoggedIn: Boolean) {
    val isLivestream = item is LiveStreamItem

    val welredorAnalytics = WelredorAnalytics(activity, item, isUserLoggedIn).apply {
        // The SDK is handed over before the content type is set; with no item or no "contentType"
        // the type is left unchanged.
        initWelredor(welredor)
        item?.videoAdditionalData?.get("contentType")?.let { updateContentTypeValue(it) }
    }
}
