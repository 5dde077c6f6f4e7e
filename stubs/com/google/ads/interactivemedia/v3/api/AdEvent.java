// Stand-in for the IMA SDK (an ad service): an ad's lifecycle event.
package com.google.ads.interactivemedia.v3.api;

import java.util.Collections;
import java.util.Map;

public class AdEvent {
    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    public AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        // Null becomes an empty map here; IMA's getAdData gives null when an event has no data.
        this.adData = adData == null ? Collections.emptyMap() : adData;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }

    public Map<String, String> getAdData() {
        return adData;
    }

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, COMPLETED, CONTENT_RESUME_REQUESTED,
        AD_BREAK_STARTED, AD_BREAK_ENDED, ALL_ADS_COMPLETED, LOG, CLICKED, ICON_TAPPED, TAPPED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
