// Stand-in for ExoPlayer (a renderer): its constants.
package com.google.android.exoplayer2;

public final class C {
    /** A duration that is not known, as of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
