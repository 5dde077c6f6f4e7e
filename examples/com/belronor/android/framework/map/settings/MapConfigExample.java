/*
 * Calls MapConfigInfo's static API under Robolectric and prints each result. It writes a debug
 * line before logging is enabled and a warning after, then reads both back through ShadowLog by
 * tag. It then prints the running process's name and pid, the DEBUG and MAIN flags after
 * updateDebugState sees a debuggable ApplicationInfo, the two Google Play services version
 * constants and the caller's tag.
 */
package com.belronor.android.framework.map.settings;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The map framework's settings, used as a library: logging gates, this process, its debug state
 * and a caller's tag. Run it with the README's command; it prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class MapConfigExample {
    @Test
    public void run() {
        MapConfigInfo.d("MapExample", "not logged while logging is off");
        MapConfigInfo.enableLogging(true);
        MapConfigInfo.w("MapExample", "logged once logging is on");
        // Logging is switched off again before the log is read, so every call after this sees it
        // off.
        MapConfigInfo.enableLogging(false);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MapExample")) {
            System.out.println("log line: " + item.msg);
        }

        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = MapConfigInfo.getProcessInfo(app);
        System.out.println("this process: " + process.processName + " (pid " + process.pid + ")");

        ApplicationInfo info = app.getApplicationInfo();
        // ORs in the debuggable bit on the app's own ApplicationInfo, keeping its other flags, so
        // updateDebugState is handed a debuggable app.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MapConfigInfo.updateDebugState(app, info);
        System.out.println("DEBUG=" + MapConfigInfo.DEBUG + " MAIN=" + MapConfigInfo.MAIN);
        System.out.println("Google Play services: needs " + MapConfigInfo.NEED_GOOGLE_PLAY_VERSION
                + ", built against " + MapConfigInfo.HAVE_GOOGLE_PLAY_VERSION);
        System.out.println("tag of this caller: " + MapConfigInfo.getTag());
    }
}
