// Stand-in for the IMA SDK (an ad service): one ad, read from the ad server's answer {"id", "title", "duration" (seconds), "mediaUrl",
// "creativeId", "description"}.
package com.google.ads.interactivemedia.v3.api;

import org.json.JSONObject;

public class Ad {
    private final JSONObject json;
    private final AdPodInfo adPodInfo;

    public Ad(JSONObject json, AdPodInfo adPodInfo) {
        this.json = json;
        this.adPodInfo = adPodInfo;
    }

    public String getAdId() {
        return json.optString("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getCreativeAdId() {
        return json.optString("creativeId");
    }

    public String getCreativeId() {
        return json.optString("creativeId");
    }

    /**
     * Fixed here for every ad; IMA gives the selected creative's content type.
     */
    public String getContentType() {
        return "application/x-mpegURL";
    }

    public String getDealId() {
        return "";
    }

    public String getDescription() {
        return json.optString("description");
    }

    public double getDuration() {
        return json.optDouble("duration");
    }

    /**
     * Always 0 here; IMA reports the selected media file's bitrate.
     */
    public int getVastMediaBitrate() {
        return 0;
    }

    public int getVastMediaWidth() {
        return 0;
    }

    public int getVastMediaHeight() {
        return 0;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    String getMediaUrl() {
        return json.optString("mediaUrl");
    }
}
