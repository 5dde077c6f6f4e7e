// Stand-in for the comScore streaming SDK (native-only): the media type and labels of what plays.
package com.comscore.streaming;

import java.util.Map;
import java.util.TreeMap;

public abstract class AssetMetadata {
    private final String kind;
    public final int mediaType;
    public final Map<String, String> customLabels;

    AssetMetadata(String kind, Builder<?> builder) {
        this.kind = kind;
        mediaType = builder.mediaType;
        customLabels = builder.customLabels;
    }

    @Override
    public String toString() {
        return kind + " " + mediaType + " " + customLabels;
    }

    public abstract static class Builder<B extends Builder<B>> {
        private int mediaType;
        private Map<String, String> customLabels = new TreeMap<>();

        @SuppressWarnings("unchecked")
        public B mediaType(int type) {
            mediaType = type;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B customLabels(Map<String, String> labels) {
            customLabels = new TreeMap<>(labels);
            return (B) this;
        }
    }
}
