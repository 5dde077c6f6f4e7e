/*
 * Holds process-wide static state for the map framework: debug and main-process flags, Google Play
 * services version values, and a logging switch that gates thin wrappers over android.util.Log.
 * updateDebugState sets DEBUG from the application's debuggable flag and MAIN by comparing the
 * package name with the current process name found by getProcessInfo. getTag walks the current
 * thread's stack to label the calling source line. All fields are plain mutable statics with no
 * synchronization.
 */
package com.belronor.android.framework.map.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class MapConfigInfo extends MapDebugFlags
{
    public static boolean DEBUG = false;

    public static boolean MAIN = false;

    public static final int NEED_GOOGLE_PLAY_VERSION = 9400000;

    /**
     * Starts as the version code the Play services client library was built with, not a value read
     * from the device, and can be reassigned.
     */
    public static int HAVE_GOOGLE_PLAY_VERSION = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    public static boolean isLogging = false;

    private static final String NAME = MapConfigInfo.class.getCanonicalName();

    /**
     * Each logging wrapper drops its message unless enableLogging(true) has been called, since
     * isLogging starts false.
     */
    public static void d(final String tag, final String msg) {
        if (isLogging)
            Log.d(tag, msg);
    }

    public static void d(final String tag, final String msg, final Throwable tr) {
        if (isLogging)
            Log.d(tag, msg, tr);
    }

    public static void e(final String tag, final String msg) {
        if (isLogging)
            Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        if (isLogging)
            Log.e(tag, msg, tr);
    }

    public static void enableLogging(final boolean enable) {
        MapConfigInfo.isLogging = enable;
    }

    /**
     * Matches on this process's pid; a null list or no match yields an empty RunningAppProcessInfo
     * whose processName is null, so the equals in updateDebugState gives false instead of
     * throwing.
     */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo;
                }
            }
        }
        return new ActivityManager.RunningAppProcessInfo();
    }

    /**
     * Finds this method's own frame, then skips any further frames of this class, so the first
     * outside caller is formatted, for example as "(Foo.java:42)".
     */
    public static String getTag() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement element = stackTrace[i];
            if (element.getMethodName().equals("getTag") && element.getClassName().equals(NAME)) {
                // Skip frames of this class; if none remain, the last frame seen is used
                for (i = i + 1; i < stackTrace.length; i++) {
                    element = stackTrace[i];
                    if (!element.getClassName().equals(NAME))
                        break;
                }
                StringBuilder b = new StringBuilder();
                b.append( '(' );
                b.append(element.getFileName());
                b.append( ':' );
                b.append( Integer.toString(element.getLineNumber()));
                b.append( ')' );
                return b.toString();
            }
        }
        // Reached only when no getTag frame of this class appears in the trace.
        return "";
    }

    public static void updateDebugState(final Context context, final ApplicationInfo applicationInfo) {
        final ActivityManager.RunningAppProcessInfo processInfo =
                getProcessInfo(context);
        updateDebugState(applicationInfo, context.getPackageName().equals(processInfo.processName));
    }

    public static void updateDebugState(final ApplicationInfo applicationInfo, final boolean isMain) {
        // Overwrites DEBUG on each call: true only when FLAG_DEBUGGABLE is set in flags.
        DEBUG = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        MAIN = isMain;
    }

    public static void w(final String tag, final String msg) {
        if (isLogging)
            Log.w(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        if (isLogging)
            Log.w(tag, msg, tr);
    }
}
