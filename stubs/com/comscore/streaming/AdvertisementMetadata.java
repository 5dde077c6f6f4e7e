// Stand-in for the comScore streaming SDK (native-only): advertisement labels and media type.
package com.comscore.streaming;

import java.util.Map;
import java.util.TreeMap;

public class AdvertisementMetadata {
    public final int mediaType;
    public final Map<String, String> customLabels;

    private AdvertisementMetadata(int mediaType, Map<String, String> customLabels) {
        this.mediaType = mediaType;
        this.customLabels = customLabels;
    }

    @Override
    public String toString() {
        return "ad " + mediaType + " " + customLabels;
    }

    public static class Builder {
        private int mediaType;
        private Map<String, String> customLabels = new TreeMap<>();

        public Builder mediaType(int type) {
            mediaType = type;
            return this;
        }

        public Builder customLabels(Map<String, String> labels) {
            customLabels = new TreeMap<>(labels);
            return this;
        }

        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(mediaType, customLabels);
        }
    }
}
