/*
 * Keeps a weak reference to the activity most recently created, started or resumed, so the tracker
 * never keeps a closed page alive; a finishing activity reads as none.
 */
package com.cydelor.plutussdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the app's activities so that full-screen ads and ad screens are started from the one in
 * front.
 */
class AdActivityTracker : Application.ActivityLifecycleCallbacks {
    private var top: WeakReference<Activity>? = null

    /**
     * Renames the property getter so it doesn't clash on the JVM with getTopActivity below.
     */
    @get:JvmName("topActivityValue")
    val topActivity: Activity? get() = top?.get()?.takeUnless { it.isFinishing }
    fun getTopActivity(): Activity? = topActivity
    val currentActivity: Activity? get() = topActivity
    fun currentActivity(): Activity? = topActivity

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        top = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the tracked one, so destroying a page behind
        // it leaves the front one in place.
        if (top?.get() === activity) top = null
    }
}
