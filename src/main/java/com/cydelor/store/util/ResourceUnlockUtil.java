/*
 * Reports the result of an unlock flow that sends the user away from the app: LifeCycleFragment
 * watches its host's lifecycle and, on return, delivers pendingResult only if the host was stopped
 * while it was pending. The static dialog is dismissed whenever the fragment pauses or resumes.
 * Unlock state is stored in AppConfig as a boolean under a key built from the resource id and
 * suffix.
 */
package com.cydelor.store.util;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.resource.ResourceDownloadEvent;

public class ResourceUnlockUtil {
    /**
     * Shared by every LifeCycleFragment instance; the lifecycle callbacks only dismiss it.
     */
    private static Dialog activeDialog;

    public static class LifeCycleFragment extends Fragment {
        private ConfirmCallback resultCallback = null;
        /**
         * Set from outside this class; while true, an onStop marks shareClicked, and both flags
         * are cleared after a result is delivered.
         */
        boolean pendingResult = false;
        boolean shareClicked = false;

        @Override
        public void onPause() {
            super.onPause();
            Log.e("robin", "LifeCycleFragment onPause");
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (activeDialog != null && activeDialog.isShowing()) {
                // When the dialog is still showing, the result is delivered from its dismiss
                // listener, so the callback runs only after the dismiss called just below.
                activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (pendingResult && resultCallback != null) {
                            Log.e("robin", "LifeCycleFragment onResume onResultAttached  clickShare " + pendingResult);
                            if (shareClicked) {
                                resultCallback.onResult(pendingResult);
                            } else {
                                resultCallback.onResult(false);
                            }
                            shareClicked = false;
                            pendingResult = false;
                        }
                    }
                });
                activeDialog.dismiss();
            } else if (pendingResult && resultCallback != null) {
                Log.e("robin", "LifeCycleFragment onResume onResultAttached  clickShare " + pendingResult);
                // With no dialog showing, the result is posted 500 ms later on the main thread;
                // the flags are read when the runnable runs, not when it is posted.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shareClicked) {
                            resultCallback.onResult(pendingResult);
                        } else {
                            resultCallback.onResult(false);
                        }
                        shareClicked = false;
                        pendingResult = false;
                    }
                }, 500);
            }
            Log.e("robin", "LifeCycleFragment onResume");
        }

        @Override
        public void onStop() {
            super.onStop();
            // Only a stop that happens while a result is pending counts as the user having left,
            // so a resume without a stop reports false.
            if (pendingResult) {
                shareClicked = true;
            }
        }
    }

    public static void markUnlocked(ResourceDownloadEvent event) {
        if (event == null) {
            return;
        }
        // An unlock is recorded as a true boolean under the free key; a null event writes nothing.
        AppConfig.getInstance().putBoolean(getFreeKey(event), true);
    }

    public static String formatFreeKey(int resId, String suffix) {
        // The id and suffix are joined with no separator, e.g. resId 12 with suffix "_a" gives
        // "sp_key_shopres_isfree_12_a".
        return String.format("sp_key_shopres_isfree_%d%s", resId, suffix);
    }

    public static String getFreeKey(ResourceDownloadEvent event) {
        return formatFreeKey(event.getResId(), event.getSuffix());
    }
}
