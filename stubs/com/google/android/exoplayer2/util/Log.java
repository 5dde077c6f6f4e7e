// Stand-in for ExoPlayer's logging (part of the renderer library): writes to Android's log.
package com.google.android.exoplayer2.util;

public final class Log {
    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
