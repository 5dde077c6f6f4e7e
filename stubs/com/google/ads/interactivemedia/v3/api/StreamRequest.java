// Stand-in for the IMA SDK (an ad service): a request for an on-demand stream with its ads stitched in.
package com.google.ads.interactivemedia.v3.api;

import java.util.HashMap;
import java.util.Map;

public class StreamRequest {
    final String contentSourceId;
    final String videoId;
    final String apiKey;
    private Map<String, String> adTagParameters = new HashMap<>();

    StreamRequest(String contentSourceId, String videoId, String apiKey) {
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.apiKey = apiKey;
    }

    public Map<String, String> getAdTagParameters() {
        return adTagParameters;
    }

    public void setAdTagParameters(Map<String, String> adTagParameters) {
        this.adTagParameters = adTagParameters;
    }
}
