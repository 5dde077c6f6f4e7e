// Stand-in for the comScore streaming SDK (native-only): records each notification with the
// metadata set at that moment, in order, in one list shared by all instances.
package com.comscore.streaming;

import java.util.ArrayList;
import java.util.List;

public class StreamingAnalytics {
    public static final List<String> notifications = new ArrayList<>();
    private AssetMetadata metadata;

    public void createPlaybackSession() {
        notifications.add("session");
    }

    public void setMetadata(AssetMetadata assetMetadata) {
        metadata = assetMetadata;
    }

    public void notifyPlay() {
        notifications.add("play " + metadata);
    }

    public void notifyPause() {
        notifications.add("pause");
    }

    public void notifyEnd() {
        notifications.add("end");
    }

    public void notifySeekStart() {
        notifications.add("seek");
    }
}
