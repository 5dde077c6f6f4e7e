// Stand-in for the IMA SDK (an ad service): an ad break within a stitched stream, in seconds of stream time.
package com.google.ads.interactivemedia.v3.api;

public class CuePoint {
    private final double startTime;
    private final double endTime;
    boolean played;

    public CuePoint(double startTime, double endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public boolean isPlayed() {
        return played;
    }
}
