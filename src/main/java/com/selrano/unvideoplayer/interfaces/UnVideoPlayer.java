package com.selrano.unvideoplayer.interfaces;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.selrano.unvideoplayer.player.PlayerController;
import com.welredor.android.Welredor;

/**
 * The calls a host app makes to play items. UnVideoPlayerFactory hands out the implementation.
 */
public interface UnVideoPlayer {
    /**
     * Opens the player on the item: its stream, its ads (DAI values or the Google ad tag), its
     * analytics, and a local broadcast of each event.
     */
    void play(Context context, PlaybackItem item, String language, String appVersion, String appId,
              String qdMetaTitle, String qdMetaKeywords, String qdMetaDescription, String googleAdTag,
              String mvpdHash, String mvpdName, String position, String syndicator, Welredor welredor);

    /**
     * Starts playing the item inline, inside container, with a pre-roll from googleAdTag if given.
     */
    PlayerController playInline(Activity activity, ViewGroup container, PlaybackItem item, String googleAdTag,
                                Welredor welredor);

    /**
     * Plays an ad from this tag in the running player.
     */
    void sendGoogleAdTag(String adTag);

    /**
     * Closes the player that play opened, if one is showing.
     */
    void closeVideoPlayer();
}
