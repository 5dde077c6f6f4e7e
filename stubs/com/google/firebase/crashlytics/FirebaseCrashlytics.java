// Stand-in for Firebase Crashlytics (a crash-reporting service): records each exception it is
// given, in order.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        // A null throwable is added to the list here, unlike Crashlytics, which ignores it.
        recorded.add(throwable);
    }
}
