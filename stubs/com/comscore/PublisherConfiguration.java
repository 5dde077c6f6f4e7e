// Stand-in for the comScore SDK (native-only): a publisher id with its persistent labels.
package com.comscore;

import java.util.HashMap;
import java.util.Map;

public class PublisherConfiguration {
    public final String publisherId;
    public final Map<String, String> persistentLabels;

    private PublisherConfiguration(Builder builder) {
        publisherId = builder.publisherId;
        persistentLabels = builder.persistentLabels;
    }

    public static class Builder {
        private String publisherId;
        private Map<String, String> persistentLabels = new HashMap<>();

        public Builder publisherId(String id) {
            publisherId = id;
            return this;
        }

        public Builder persistentLabels(Map<String, String> labels) {
            persistentLabels = new HashMap<>(labels);
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
