// Stand-in for the comScore SDK (native-only): keeps the configuration and records each view
// event's labels, in order.
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    private static final Configuration configuration = new Configuration();
    public static final List<Map<String, String>> viewEvents = new ArrayList<>();
    public static boolean started = false;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        // Only sets a flag; the real SDK starts measuring here.
        started = true;
    }

    public static void notifyViewEvent(Map<String, String> labels) {
        viewEvents.add(new HashMap<>(labels));
    }
}
