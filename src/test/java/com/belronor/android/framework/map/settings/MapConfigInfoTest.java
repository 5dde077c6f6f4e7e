/*
 * Checks MapConfigInfo's static logging switch, its process and debug flags, and its caller-based
 * tag, with ShadowLog capturing output.
 */
package com.belronor.android.framework.map.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MapConfigInfoTest {
    @Test
    public void logsOnlyWhileLoggingIsOn() {
        // With logging off the debug call records nothing, so only the later error call counts.
        // This test ends with logging on.
        MapConfigInfo.enableLogging(false);
        MapConfigInfo.d("map", "hidden");
        MapConfigInfo.enableLogging(true);
        MapConfigInfo.e("map", "shown", new RuntimeException());
        assertEquals(1, ShadowLog.getLogsForTag("map").size());
        assertEquals("shown", ShadowLog.getLogsForTag("map").get(0).msg);
    }

    @Test
    public void debugStateFollowsThisProcessAndTheDebuggableFlag() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(android.os.Process.myPid(), MapConfigInfo.getProcessInfo(app).pid);
        ApplicationInfo info = new ApplicationInfo();
        info.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        // FLAG_DEBUGGABLE sets DEBUG, and MAIN is expected true too. A blank ApplicationInfo has
        // flags 0, so the other overload clears DEBUG.
        MapConfigInfo.updateDebugState(app, info);
        assertTrue(MapConfigInfo.DEBUG);
        assertTrue(MapConfigInfo.MAIN);
        MapConfigInfo.updateDebugState(new ApplicationInfo(), false);
        assertFalse(MapConfigInfo.DEBUG);
    }

    @Test
    public void tagNamesTheCallersLine() {
        // The expected tag names this file and the getTag call's line in it, so moving that call
        // changes the expected text.
        assertEquals("(MapConfigInfoTest.java:43)", MapConfigInfo.getTag());
    }
}
