/*
 * Implements UnVideoPlayer either by opening VideoPlayerActivity or by building an inline
 * PlayerController. play leaves its request in a static field that the activity reads when it is
 * created. sendGoogleAdTag and closeVideoPlayer reach the open activity through its static current
 * reference.
 */
package com.selrano.unvideoplayer.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.selrano.unvideoplayer.interfaces.Config
import com.selrano.unvideoplayer.interfaces.PlaybackItem
import com.selrano.unvideoplayer.interfaces.UnVideoPlayer
import com.welredor.android.Welredor

/**
 * The player UnVideoPlayerFactory makes: each play opens VideoPlayerActivity on the item.
 */
class VideoPlayer(private val config: Config) : UnVideoPlayer {

    override fun play(
        context: Context, item: PlaybackItem, language: String?, appVersion: String?, appId: String?,
        qdMetaTitle: String?, qdMetaKeywords: String?, qdMetaDescription: String?, googleAdTag: String?,
        mvpdHash: String?, mvpdName: String?, position: String?, syndicator: String?, welredor: Welredor?
    ) {
        // Only the item, ad tag, mvpdHash and welredor reach the player; a newer play before the
        // activity is created replaces the request.
        request = PlayRequest(config, item, googleAdTag, mvpdHash, welredor)
        // NEW_TASK lets a context that is not an Activity start the activity.
        context.startActivity(Intent(context, VideoPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun playInline(
        activity: Activity, container: ViewGroup, item: PlaybackItem, googleAdTag: String?, welredor: Welredor?
    ) = PlayerController(activity, container, config, item, googleAdTag, null, welredor).apply { start() }

    override fun sendGoogleAdTag(adTag: String) {
        // Does nothing when no full-screen player is open; inline controllers are not reached.
        VideoPlayerActivity.current?.controller?.requestAd(adTag)
    }

    override fun closeVideoPlayer() {
        VideoPlayerActivity.current?.finish()
    }

    internal class PlayRequest(
        val config: Config,
        val item: PlaybackItem,
        val googleAdTag: String?,
        val mvpdHash: String?,
        val welredor: Welredor?
    )

    companion object {
        /**
         * What the next VideoPlayerActivity plays.
         */
        internal var request: PlayRequest? = null
    }
}
