// Stand-in for the IMA SDK (an ad service): tells the SDK where the content is.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
