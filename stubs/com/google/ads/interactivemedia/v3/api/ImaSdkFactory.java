// Stand-in for the IMA SDK (an ad service): makes the SDK's objects. streamServerUrl is a setting: where
// stream requests go (the stitching server).
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public class ImaSdkFactory {
    public static String streamServerUrl;
    private static final ImaSdkFactory instance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public static StreamDisplayContainer createStreamDisplayContainer(ViewGroup container, VideoStreamPlayer player) {
        StreamDisplayContainer displayContainer = new StreamDisplayContainer(player);
        displayContainer.setAdContainer(container);
        return displayContainer;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    /**
     * The context and settings are ignored, so a language set in ImaSdkSettings has no effect,
     * unlike the IMA SDK, where the loader uses its settings.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, BaseDisplayContainer container) {
        return new AdsLoader(container);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey) {
        return new StreamRequest(contentSourceId, videoId, apiKey);
    }
}
