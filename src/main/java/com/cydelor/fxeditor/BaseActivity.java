/*
 * Base activity that routes work through a Handler: callers post a Message to the public handler,
 * and ActivityHandler forwards it to dispatchMessage, which picks an action from msg.what. The
 * handler is created in onCreate, so it runs messages on the looper of the thread that ran
 * onCreate, and none can be posted before then. onCreate also seeds the shared AppConfig context
 * and initialises EditorEnvironment with the application context.
 */
package com.cydelor.fxeditor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.utils.Logger;
import com.cydelor.common.util.ThreadUtils;
import com.cydelor.common.utils.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * 通过 handler 将消息派发到 dispatchMessage(Message msg) 处理
 */
public class BaseActivity extends FragmentActivity{
    /**
     * Stays null until onCreate runs, so code that posts to it must wait until the activity has
     * been created.
     */
    public ActivityHandler handler = null;

    @Override
    public void finish() {
        super.finish();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first activity to be created fills the shared context; later ones keep the
        // existing value. The application context is used so no activity is held by the singleton.
        if ( AppConfig.getInstance().context == null) {
            AppConfig.getInstance().context = getApplicationContext();
        }
        EditorEnvironment.getInstance().init(getApplicationContext());
        handler = new ActivityHandler(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Protected so subclasses can override it. Any msg.what not listed falls to the default
     * branch, which logs the code and fails ThreadUtils.assertTrue.
     */
    protected void dispatchMessage(Message msg){
        switch (msg.what){
            case 4098: {
                finish();
                break;
            }
            case 4099: {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case 4100: {
                // arg1 must be nonzero; arg2 is passed as the second argument of showToast and
                // arg1 as the third.
                ThreadUtils.assertTrue(msg.arg1 != 0);
                if(msg.arg2 == 0){
                    msg.arg2 = 0;
                }
                ToastUtil.showToast(this,msg.arg2,msg.arg1);
                break;
            }

            case 4101: {
                ThreadUtils.assertTrue(msg.obj instanceof Runnable);
                // The activity's own handler is passed along with the Runnable from msg.obj.
                ThreadUtils.runOnBackground(this, (Runnable)msg.obj, handler);
                break;
            }
            case 4102: {
                ThreadUtils.assertTrue(msg.obj instanceof Runnable);

                // The dialog is shown first and the Runnable is posted 50 ms later on the same
                // handler, so the dialog can appear before the work runs; it is dismissed right
                // after run returns.
                final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
                dialog.setContentView(R.layout.camera_panel_progress);
                dialog.show();
                final Runnable runnable = (Runnable)msg.obj;
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        runnable.run();
                        dialog.dismiss();
                    }

                }, 50);
                break;
            }
            case 4097:
                // msg.obj must be an Intent and arg1 is the request code; the call goes through
                // the override below, so the slide animation applies.
                startActivityForResult((Intent)msg.obj, msg.arg1);
                break;
            default:
                Logger.log("BaseActivity", "invalaid message %d", msg.what);
                ThreadUtils.assertTrue(false);
                break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Every startActivityForResult call on this activity, including the one from
        // dispatchMessage, plays the slide_in and slide_out transition.
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);

    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive; once the activity is collected, incoming messages are dropped.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<BaseActivity> activityRef = null;

        public ActivityHandler(BaseActivity activity) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if(activity != null){
                activity.dispatchMessage(msg);
            }
        }

    }


}
