package com.cydelor.fxeditor.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.common.resource.ResourceDownloadEvent;

public class ResourceUnlockUtil {

  /**
   * Static, so the nested LifeCycleFragment can read it without an outer instance.
   */
  private static Dialog currentDialog;

  public void requestUnlock(final Activity activity, final ResourceDownloadEvent event, final ConfirmCallback callback) {
    performUnlock(false, activity, event, callback);
  }


  public void performUnlock(final boolean igoneCache, final Activity activity, final ResourceDownloadEvent resource, final ConfirmCallback callback) {

  }


  /**
   * 管理 Dialog 的关闭以及结果回调
   */
  public static class LifeCycleFragment extends Fragment {

    /**
     * resultPending marks an unlock waiting for its result. shareClicked turns true only when
     * onStop runs while a result is pending. Only then is resultPending passed to onResult;
     * otherwise the callback gets false.
     */
    boolean resultPending = false;
    boolean shareClicked = false;
    private ConfirmCallback callback = null;

    @Override
    public void onPause() {
      super.onPause();

      Log.e("lumi", "LifeCycleFragment onPause");
      if (currentDialog != null && currentDialog.isShowing()) {
        currentDialog.dismiss();
      }

    }

    @Override
    public void onResume() {
      super.onResume();
      // If the dialog is still showing, the result is sent from its dismiss listener, which
      // replaces any listener set earlier. The callback then fires only after the dialog has
      // closed.
      if (currentDialog != null && currentDialog.isShowing()) {
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {

            if (LifeCycleFragment.this.resultPending && callback != null) {
              Log.e("lumi", "LifeCycleFragment onResume onResultAttached  clickShare " + resultPending);
              if (shareClicked) {
                callback.onResult(LifeCycleFragment.this.resultPending);
              } else {
                callback.onResult(false);
              }
              shareClicked = false;
              resultPending = false;
            }
          }
        });
        currentDialog.dismiss();

      } else if (this.resultPending && callback != null) {
        Log.e("lumi", "LifeCycleFragment onResume onResultAttached  clickShare " + resultPending);
        // 延迟 500ms 后回传结果
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            if (shareClicked) {
              callback.onResult(LifeCycleFragment.this.resultPending);
            } else {
              callback.onResult(false);
            }
            shareClicked = false;
            resultPending = false;
          }
        }, 500);
      }

      Log.e("lumi", "LifeCycleFragment onResume");

    }

    /**
     * This is the only place shareClicked is set. Without a stop while pending, onResume reports
     * false.
     */
    @Override
    public void onStop() {
      super.onStop();
      if (this.resultPending) {
        shareClicked = true;
      }

    }

  }



}
