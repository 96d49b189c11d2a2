/*
 * Starts editor work on new named threads and lets callers block until a thread ends.
 * runWithProgress shows a progress dialog the user can't cancel, runs the task on a worker thread
 * and then posts the dialog's dismissal back through the given handler, or through the activity's
 * UI thread if there is none. The returned thread can be passed to join or waitFor.
 */
package com.cydelor.advanceditor.editbase.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.text.TextUtils;

/** Runs editor work off the UI thread, optionally behind a progress dialog. */
public class ThreadUtil {

    public static Thread runAsync(Activity activity, Runnable task, Handler handler) {
        // Each call creates and starts a fresh thread; nothing is queued or pooled.
        Thread thread = new Thread(task, "editor-work");
        thread.start();
        return thread;
    }

    public static Thread runOnWorkThread(Activity activity, Runnable task, Handler handler) {
        return runAsync(activity, task, handler);
    }

    public static Thread runWithHandler(Activity activity, Runnable task, Handler handler) {
        return runAsync(activity, task, handler);
    }

    /** Shows a progress dialog while the task runs on a worker thread; the handler closes it. */
    public static Thread runWithProgress(Activity activity, String title, String message,
                                         final Runnable task, final Handler handler) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        // A finishing activity shows no dialog, but the task still runs, and the later dismissal
        // does nothing because the dialog is not showing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Dismissal sits in finally so the dialog closes even when the task throws, and it
                // is posted because only the dialog's own thread may dismiss it.
                Runnable close = () -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                };
                if (handler != null) {
                    handler.post(close);
                } else {
                    activity.runOnUiThread(close);
                }
            }
        }, "editor-progress");
        thread.start();
        return thread;
    }

    public static void waitFor(Thread thread) {
        join(thread);
    }

    public static void join(Thread thread) {
        // Joining the current thread would block forever, so a call from inside that thread
        // returns at once, as does a null thread.
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the wait ends early.
            Thread.currentThread().interrupt();
        }
    }
}
