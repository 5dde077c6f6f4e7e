// Stand-in for the IMA SDK (an ad service): the app's player that plays a stream with its ads stitched in (DAI).
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer extends ContentProgressProvider {
    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    int getVolume();

    void pause();

    void resume();

    void seek(long timeMs);

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAdPeriodStarted();

    void onAdPeriodEnded();

    interface VideoStreamPlayerCallback {
        void onPause();

        void onResume();
    }
}
