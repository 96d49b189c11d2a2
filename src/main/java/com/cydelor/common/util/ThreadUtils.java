/*
 * Mixes thread helpers with a package check and an assertion. Tasks run on a shared cached pool,
 * on a fresh thread per call, or on the UI thread. runOnUiThread reaches that thread directly,
 * through a handler or through the activity.
 */
package com.cydelor.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/** Thread and package helpers of the legacy screens. */
public class ThreadUtils {
    /**
     * A cached pool creates threads on demand and reuses idle ones.
     */
    private static final java.util.concurrent.ExecutorService EXECUTOR =
            java.util.concurrent.Executors.newCachedThreadPool();

    /** Runs the task on a worker thread. */
    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void assertCondition(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("assertion failed");
        }
    }

    public static void assertTrue(boolean condition) {
        assertCondition(condition);
    }

    /** Runs the task on the UI thread: at once when already there, else through the handler. */
    public static void runOnUiThread(Activity activity, Runnable task, Handler handler) {
        // Already on the main looper, so the task runs synchronously before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else if (handler != null) {
            handler.post(task);
        } else {
            activity.runOnUiThread(task);
        }
    }

    public static void runOnBackground(Activity activity, Runnable task, Handler handler) {
        // Each call starts a new thread rather than using EXECUTOR.
        new Thread(task, "legacy-background").start();
    }
}
