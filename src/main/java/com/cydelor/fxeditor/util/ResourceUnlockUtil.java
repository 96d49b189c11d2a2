/*
 * Gates a paid resource behind sharing the app and reports the outcome through a ConfirmCallback.
 * performUnlock first checks a stored per-resource flag, then attaches a UI-less LifeCycleFragment
 * to the activity and shows an ask dialog. The dialog's buttons and dismiss listener, together
 * with the fragment's pause, stop and resume callbacks, decide whether true or false reaches the
 * callback, and on true the resource is marked unlocked. The fragment acts on the dialog only
 * through the static currentDialog, so it is added before that dialog is assigned and shown.
 */
package com.cydelor.fxeditor.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.dialog.DialogUtil;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.fxeditor.R;

public class ResourceUnlockUtil {

  /**
   * The dialog of the latest performUnlock call, shared by every LifeCycleFragment. Each call
   * replaces it and nothing here resets it, so it may still point to a dismissed dialog, which is
   * why every use checks isShowing first.
   */
  private static Dialog currentDialog;

  /**
   * Same as performUnlock with the stored unlock flag honoured, so a resource unlocked before
   * reports true at once and no dialog is shown.
   */
  public void requestUnlock(final Activity activity, final ResourceDownloadEvent event, final ConfirmCallback callback) {
    performUnlock(false, activity, event, callback);
  }


  /**
   * Unlocks a paid package by sharing the app: the dialog's share button leaves for the share
   * screen, and the LifeCycleFragment reports true once the user comes back from it. Closing the
   * dialog without sharing reports false. A package unlocked before is reported at once, unless
   * igoneCache.
   */
  public void performUnlock(final boolean igoneCache, final Activity activity, final ResourceDownloadEvent resource, final ConfirmCallback callback) {
    // A null argument or a finishing activity ends the call without invoking the callback at all.
    if (activity == null || activity.isFinishing() || resource == null || callback == null) {
      return;
    }
    if (!igoneCache && AppConfig.getInstance().getBoolean(com.cydelor.store.util.ResourceUnlockUtil.getFreeKey(resource))) {
      callback.onConfirm(true);
      return;
    }

    final FragmentManager manager = activity.getFragmentManager();
    final LifeCycleFragment fragment = new LifeCycleFragment();
    // Every result passes through here: it records the unlock, detaches the fragment, then
    // forwards the result to the caller. commitAllowingStateLoss lets the removal go through even
    // after the activity has saved its state.
    fragment.callback = new ConfirmCallback() {
      @Override
      public void onResult(boolean unlocked) {
        if (unlocked) {
          com.cydelor.store.util.ResourceUnlockUtil.markUnlocked(resource);
        }
        manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        callback.onConfirm(unlocked);
      }
    };
    // The fragment is resumed before the dialog shows, so its onResume does not close it.
    manager.beginTransaction().add(fragment, "resource_unlock").commitAllowingStateLoss();
    // Runs the add now, so the fragment is attached and receiving the activity's lifecycle
    // callbacks before the dialog appears.
    manager.executePendingTransactions();

    final Dialog dialog = DialogUtil.createAskDialog(activity, activity.getString(R.string.adedit_unlock_share_message),
        activity.getString(R.string.adedit_unlock_share), null);
    dialog.findViewById(R.id.alter_dialog_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before dismiss so the dismiss listener below does not report false; the fragment
        // reports the result once the share screen returns.
        fragment.resultPending = true;
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.adedit_unlock_share)));
      }
    });
    dialog.findViewById(R.id.alter_dialog_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        // Cancel, back, or a dismiss from the fragment's onPause all arrive here with
        // resultPending false, so each reports false.
        if (!fragment.resultPending) {
          fragment.callback.onResult(false);
        }
      }
    });
    currentDialog = dialog;
    dialog.show();
  }


  /**
   * 管理 Dialog 的关闭以及结果回调
   */
  public static class LifeCycleFragment extends Fragment {

    /**
     * resultPending is true from the share tap until a result is delivered. shareClicked is set
     * only if the activity was stopped in between, so a pause without a stop ends in false.
     */
    boolean resultPending = false;
    boolean shareClicked = false;
    private ConfirmCallback callback = null;

    @Override
    public void onPause() {
      super.onPause();

      Log.e("lumi", "LifeCycleFragment onPause");
      // Leaving the activity while the dialog is still up closes it, and its dismiss listener then
      // reports false unless share was tapped.
      if (currentDialog != null && currentDialog.isShowing()) {
        currentDialog.dismiss();
      }

    }

    @Override
    public void onResume() {
      super.onResume();
      // A dialog still showing at resume gets a replacement dismiss listener, which reports only
      // when resultPending is set; any other dismissal of it reports nothing.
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
        // Trace: tap share, dismiss (no report), onPause, onStop sets shareClicked, return, then
        // onResume posts onResult(true) to the main thread 500 ms later, after which both flags
        // reset.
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

    @Override
    public void onStop() {
      super.onStop();
      // Only a stop that comes after the share tap counts as having left for the share screen.
      if (this.resultPending) {
        shareClicked = true;
      }

    }

  }



}
