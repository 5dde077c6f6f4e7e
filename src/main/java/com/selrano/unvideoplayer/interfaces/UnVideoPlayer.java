package com.selrano.unvideoplayer.interfaces;

import android.content.Context;

import com.welredor.android.Welredor;

public interface UnVideoPlayer {
    /**
     * Opens the player on the item: its stream, its ads (DAI values or the Google ad tag), its
     * analytics, and a local broadcast of each event.
     */
    void play(Context context, PlaybackItem item, String language, String appVersion, String appId,
              String qdMetaTitle, String qdMetaKeywords, String qdMetaDescription, String googleAdTag,
              String mvpdHash, String mvpdName, String position, String syndicator, Welredor welredor);

    /**
     * Plays an ad from this tag in the running player.
     */
    void sendGoogleAdTag(String adTag);

    void closeVideoPlayer();
}
