/*
 * Hands the saved picture back to the app that started the editor: it sets an OK result that
 * carries the saved uri with read permission, and finishes the activity when asked to.
 */
package com.cydelor.fxeditor;

import android.app.Activity;
import android.content.Intent;

/** After an outside app's picture is saved, returns the result to that app. */
public class SaveResultTask implements Runnable {
    private final EditorActivity activity;
    private final boolean completeFinish;

    public SaveResultTask(EditorActivity activity, boolean completeFinish) {
        this.activity = activity;
        this.completeFinish = completeFinish;
    }

    @Override
    public void run() {
        // Does nothing once the activity is closing, so no result is set on an activity that is
        // already finishing.
        if (activity.isFinishing()) {
            return;
        }
        Intent data = new Intent();
        if (activity.getSavedUri() != null) {
            data.setData(activity.getSavedUri());
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.setResult(Activity.RESULT_OK, data);
        if (completeFinish) {
            activity.finish();
        }
    }
}
