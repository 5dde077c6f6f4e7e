// Stand-in for the IMA SDK (an ad service): the view and the player of client-side ads.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer extends BaseDisplayContainer {
    private VideoAdPlayer player;

    public VideoAdPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }
}
