/*
 * Full-screen host for one PlayerController. onCreate builds the controller on a bare FrameLayout
 * from VideoPlayer.request. Lifecycle callbacks forward pause and resume, and onDestroy releases
 * the controller.
 */
package com.selrano.unvideoplayer.player

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

/**
 * The full-screen player: plays what VideoPlayer.play asked for through a PlayerController.
 */
class VideoPlayerActivity : Activity() {
    internal lateinit var controller: PlayerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a pending request the activity finishes before controller is set, so onDestroy
        // checks isInitialized.
        val request = VideoPlayer.request ?: return finish()
        current = this
        val surface = FrameLayout(this)
        setContentView(surface)
        controller = with(request) { PlayerController(this@VideoPlayerActivity, surface, config, item, googleAdTag, mvpdHash, welredor) }
        controller.start()
    }

    override fun onPause() {
        super.onPause()
        controller.onHostPause()
    }

    override fun onResume() {
        super.onResume()
        controller.onHostResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears current only if a newer activity has not already replaced it.
        if (current === this) current = null
        if (::controller.isInitialized) controller.release()
    }

    companion object {
        /**
         * The activity playing now, if any.
         */
        internal var current: VideoPlayerActivity? = null
    }
}
