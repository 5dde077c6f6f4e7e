/*
 * Each call returns a new VideoPlayer built on the given Config.
 */
package com.selrano.unvideoplayer.interfaces;

import android.content.Context;

import com.selrano.unvideoplayer.player.VideoPlayer;

public class UnVideoPlayerFactory {
    public static UnVideoPlayer newPlayer(Context context, Config config) {
        return new VideoPlayer(config);
    }
}
