// Stand-in for the comScore streaming SDK (native-only): content labels and media type.
package com.comscore.streaming;

import java.util.Map;
import java.util.TreeMap;

public class ContentMetadata {
    public final int mediaType;
    public final Map<String, String> customLabels;

    private ContentMetadata(int mediaType, Map<String, String> customLabels) {
        this.mediaType = mediaType;
        this.customLabels = customLabels;
    }

    @Override
    public String toString() {
        return "content " + mediaType + " " + customLabels;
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

        public ContentMetadata build() {
            return new ContentMetadata(mediaType, customLabels);
        }
    }
}
