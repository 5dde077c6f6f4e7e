// Stand-in for the comScore streaming SDK (native-only): the metadata of an ad.
package com.comscore.streaming;

public class AdvertisementMetadata extends AssetMetadata {
    private AdvertisementMetadata(Builder builder) {
        super("ad", builder);
    }

    public static class Builder extends AssetMetadata.Builder<Builder> {
        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(this);
        }
    }
}
