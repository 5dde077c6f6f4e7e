// Stand-in for the comScore streaming SDK (native-only): the metadata of a content part.
package com.comscore.streaming;

public class ContentMetadata extends AssetMetadata {
    private ContentMetadata(Builder builder) {
        super("content", builder);
    }

    public static class Builder extends AssetMetadata.Builder<Builder> {
        public ContentMetadata build() {
            return new ContentMetadata(this);
        }
    }
}
