/*
 * Base for the editor's activities: onCreate stores screen size and app context in the shared
 * AppConfig, creates a handler that routes messages to handleActivityMessage, and registers a
 * local receiver that calls clearAdView until onDestroy. Starting an activity turns file URIs into
 * FileProvider content URIs from API 24 on and adds slide animations, and finish adds the reverse
 * slide. Subclasses choose immersive mode and forced left-to-right layout.
 */
package com.cydelor.common.photoeditor;

import android.annotation.SuppressLint;

import com.cydelor.advanceditor.editbase.AppConfig;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydelor.common.R;
import com.cydelor.common.util.CommonUtil2;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.WindowUtils;
import com.cydelor.common.util.ScreenInfo;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.common.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Listens through LocalBroadcastManager for the action package name + ".pay.for.ad.success";
     * clearAdView is empty here, so nothing happens unless a subclass overrides it.
     */
    private BroadcastReceiver payAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearAdView();//去广告或用户购买过后清除广告view
        }
    };

    /**
     * When false, onResume leaves the layout direction alone.
     */
    protected boolean adjustLayoutDirection = true;

    /**
     * @return Once set to `true`,
     * each Activity will set layoutDirection = LTR no matter what the language is.
     */
    protected abstract boolean isLtrForced();

    /**
     * @return Once set to `true`,
     * each Activity will use immersive mode.
     */
    protected abstract boolean isImmersiveEnabled();

    /**
     * defaut value of editing configuration
     */
    public AppConfig editorConfig = AppConfig.getInstance();
    /**
     * Null until onCreate runs, so messages cannot be sent to it before then.
     */
    public ActivityHandler handler = null;


    /**
     * Runs on the looper thread the handler was created on, the one that ran onCreate.
     */
    protected void handleActivityMessage(Message message) {
        switch (message.what) {
            // arg2 is passed to ToastUtil.show as the id and arg1 as its last argument, which must
            // be nonzero.
            case 4100: // show a toast
                LogUtils.assertTrue(message.arg1 != 0);
                int id = message.arg2;
                if (id == 0) {
                    id = message.arg2;
                }
                ToastUtil.show(editorConfig.appContext, id, message.arg1);
                break;

            case 4101: // run a task on the UI thread
                ThreadUtils.assertCondition(message.obj instanceof Runnable);
                ThreadUtils.runOnUiThread(this, (Runnable) message.obj, handler);
                break;

            case 4102: // run a task while a loading dialog is shown
                ThreadUtils.assertCondition(message.obj instanceof Runnable);
                // The dialog is shown at once and the task runs 50 ms later on the handler; the
                // dialog is dismissed only after the task returns, so a task that throws leaves it
                // open.
                final Dialog loadingDialog = new Dialog(this, R.style.Theme_dialog);
                loadingDialog.setContentView(R.layout.camera_panel_progress);
                loadingDialog.show();
                final Runnable task = (Runnable) message.obj;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        task.run();

                        loadingDialog.dismiss();
                    }
                }, 50L);
                break;

            case 4097: // start an activity
                // obj must be an Intent and arg1 the request code; the call goes through the
                // override below, so URI rewriting and the slide animation apply.
                startActivityForResult((Intent) message.obj, message.arg1);
                break;

            case 4098: // finish the activity
                finish();
                break;

            case 4099: // let the screen turn off again
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            default:
                // Unknown codes are only logged.
                LogUtils.log("BaseActivity", "invalaid message %d", message.what);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a result to the platform Fragment tagged AppConfig.getFragmentTag(); if there is no
     * manager or no such fragment, the result is dropped.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment currentFragment = fragmentManager.findFragmentByTag(AppConfig.getFragmentTag());
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * It's special for Android 8.0 (API level 26)
     */
    private boolean unlockOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * It's special for Android 8.0 (API level 26)
     */
    private boolean isWindowTranslucent() {
        boolean result = false;

        try {
            Class<?> styeableClass = Class.forName("com.android.internal.R$styleable");
            Field field = styeableClass.getField("Window");
            int[] styleable = (int[]) field.get(null);

            TypedArray typedArray = obtainStyledAttributes(styleable);
            Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            method.setAccessible(true);
            result = (Boolean) method.invoke(null, typedArray);
            typedArray.recycle();
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Skips the URI rewriting and transition of the override, always with request code 0.
     */
    public void startActivityRaw(Intent intent) {
        super.startActivityForResult(intent, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0系统解决拍照的问题
            Uri uri = intent.getData();
            // A file URI becomes a content URI under authority package name + ".provider" with
            // read permission granted; if FileProvider rejects the file, the activity is not
            // started at all.
            if (uri != null && uri.getScheme().equals("file")) {
                File file = new File(uri.getPath());
                if (file != null) {
                    String authority = getPackageName() + ".provider";
                    try {
                        uri = FileProvider.getUriForFile(getApplicationContext(), authority, file);
                    } catch (Exception e) {
                        return;
                    }
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // The same rewrite for an EXTRA_STREAM attachment, except that here a FileProvider
            // failure is not caught and propagates to the caller.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && uri.getScheme().equals("file")) {
                File file = new File(uri.getPath());
                if (file != null) {
                    String authority = getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(getApplicationContext(), authority, file);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        super.startActivityForResult(intent, requestCode);
        // Every start through this method, including message 4097, slides in; startActivityRaw
        // does not.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    public void clearAdView() {
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse slide pairs with the one applied in startActivityForResult.
        overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);

    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied once the window exists, then switched on and off with window focus below.
        if (isImmersiveEnabled()) {
            WindowUtils.setImmersive(this, true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isImmersiveEnabled()) {
            WindowUtils.setImmersive(this, hasFocus);
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive; messages that
     * arrive after it is collected are dropped.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<BaseActivity> activityRef;

        /**
         * The no-argument Handler constructor binds to the current thread's looper.
         */
        ActivityHandler(BaseActivity activity) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleActivityMessage(message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only on API 26 exactly, and only for a translucent or floating theme, is the orientation
        // cleared, and this happens before super.onCreate runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O &&
                isWindowTranslucent()) {
            unlockOrientation();
        }

        super.onCreate(savedInstanceState);

        // The shared config is overwritten by every activity created, so the most recently created
        // one sets these values.
        ScreenInfo screenInfo = CommonUtil2.getScreenInfo(getApplicationContext());
        editorConfig.screenWidth = screenInfo.getWidth();
        editorConfig.screenHeight = screenInfo.getHeight();
        editorConfig.appContext = getApplicationContext();
        handler = new ActivityHandler(this);
        // Paired with the unregister in onDestroy; the action name depends on the package name.
        LocalBroadcastManager.getInstance(this).registerReceiver(payAdReceiver, new IntentFilter(getPackageName() + ".pay.for.ad.success"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hidden only if a view with this id exists in the content at this point.
            View line = findViewById(R.id.top_line);
            if (line != null) {
                line.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payAdReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Support right-to-left layouts if phone supports this feature.
        if (adjustLayoutDirection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Applied on every resume; forcing left-to-right wins over the device's right-to-left
            // setting.
            if (isLtrForced()) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                getWindow().getDecorView().setLayoutDirection(CommonUtil2.isRtl() ?
                        View.LAYOUT_DIRECTION_RTL :
                        View.LAYOUT_DIRECTION_LTR);
            }
        }
    }
}
