package com.cydelor.advanceditor.editbase.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;

/** Starts editor tasks on their own thread, or behind a wait dialog on the UI thread. */
public class TaskRunner {
    public interface Callback {
        void onTaskDone();
    }

    /** Runs the task on a new thread and returns it, so the caller can wait for it. */
    public static Thread run(Activity activity, String title, String message, Runnable task) {
        Thread thread = new Thread(task, "editor-task");
        thread.start();
        return thread;
    }

    /** Shows a wait dialog, then runs the callback on the UI thread; the dialog is returned. */
    public static Dialog showWaitDialog(Activity activity, String title, String message, final Callback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        activity.getWindow().getDecorView().post(() -> {
            try {
                callback.onTaskDone();
            } finally {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }
}
