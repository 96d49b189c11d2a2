/*
 * Tracks whether any activity of the app is visible and which one was last created or resumed. The
 * start count rises on each start and falls on each stop, so the app is foreground while it is
 * above zero.
 */
package com.cydelor.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts the started activities, so the app knows whether it is in the foreground. */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped activities; for example, two starts and one stop give 1, so the app
     * still counts as foreground.
     */
    private int started;
    private Activity current;

    public boolean isForeground() { return started > 0; }
    public Activity getCurrentActivity() { return current; }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { current = activity; }
    @Override public void onActivityStarted(Activity activity) { started++; }
    @Override public void onActivityResumed(Activity activity) { current = activity; }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { started--; }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    /**
     * The identity check keeps a newer activity, set by a later create or resume, from being
     * cleared when an older one is destroyed.
     */
    @Override public void onActivityDestroyed(Activity activity) { if (current == activity) current = null; }
}
