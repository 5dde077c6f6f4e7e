// Stand-in for the IMA SDK (an ad service): the view and the player of a stitched stream.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public class StreamDisplayContainer extends BaseDisplayContainer {
    private final VideoStreamPlayer videoStreamPlayer;

    StreamDisplayContainer(VideoStreamPlayer videoStreamPlayer) {
        this.videoStreamPlayer = videoStreamPlayer;
    }

    public VideoStreamPlayer getVideoStreamPlayer() {
        return videoStreamPlayer;
    }
}
