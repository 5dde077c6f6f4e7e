package com.welredor.android.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap

internal interface ActivityTrackerSyntax {
    val activityTracker: ActivityTracker
}

/**
 * Knows the activity in front and runs what was bound to an activity when it is destroyed.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var current: Activity? = null
    /**
     * With weak keys, an activity that is gone can be collected together with its actions.
     */
    private val onDestroy = WeakHashMap<Activity, MutableList<() -> Unit>>()

    /**
     * Binds the action to the activity in front; with none, the action is never run.
     */
    @Synchronized
    fun bindToCurrentActivity(action: () -> Unit) {
        current?.let { onDestroy.getOrPut(it) { mutableListOf() }.add(action) }
    }

    @Synchronized
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = activity
    }

    @Synchronized
    override fun onActivityResumed(activity: Activity) {
        // Resuming also sets current, so coming back to an older activity makes it current again.
        current = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The actions run after the lock is released, so other threads are not held while they
        // run.
        val actions = synchronized(this) {
            // current is cleared only if it is this activity; a newer one in front stays current.
            if (current === activity) current = null
            onDestroy.remove(activity)
        }
        actions?.forEach { it() }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
