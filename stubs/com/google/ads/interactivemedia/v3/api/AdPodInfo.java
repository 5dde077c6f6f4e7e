// Stand-in for the IMA SDK (an ad service): where an ad stands in its pod (break).
package com.google.ads.interactivemedia.v3.api;

public class AdPodInfo {
    private final int adPosition;
    private final int totalAds;
    private final double maxDuration;
    private final int podIndex;
    private final double timeOffset;

    public AdPodInfo(int adPosition, int totalAds, double maxDuration, int podIndex, double timeOffset) {
        this.adPosition = adPosition;
        this.totalAds = totalAds;
        this.maxDuration = maxDuration;
        this.podIndex = podIndex;
        this.timeOffset = timeOffset;
    }

    public int getAdPosition() {
        return adPosition;
    }

    /**
     * Always false here; the real SDK reports bumper ads.
     */
    public boolean isBumper() {
        return false;
    }

    public double getMaxDuration() {
        return maxDuration;
    }

    public int getPodIndex() {
        return podIndex;
    }

    public int getTotalAds() {
        return totalAds;
    }

    /** The content time of the pod, in seconds: 0 for a pre-roll. */
    public double getTimeOffset() {
        return timeOffset;
    }
}
