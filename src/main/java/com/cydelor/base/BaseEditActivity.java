package com.cydelor.base;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import router.TaskCacheManager;

/**
 * Base of the current app's screens. It lays the content under a transparent status bar (the
 * "show" state; screens may ask for the "hide" state, with the system bars hidden), gives the
 * status-bar height that screens fit their top spacer to, and closes with the router's
 * transition unless a screen turns that off.
 */
public class BaseEditActivity extends AppCompatActivity {
    private boolean finishAnim = true;

    /** Main-thread handler of the screen; a screen may drop it when it is destroyed. */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public Handler getMHandler() {
        return mHandler;
    }

    /** Whether this page's ad callbacks act; only the page in front listens. */
    private boolean allListenerEnable = true;

    /** Tells this page instance apart from others when the app's ad callbacks are handed over. */
    public String getAdListenerSignKey() {
        return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public void setAllListenerEnable() {
        allListenerEnable = true;
    }

    public void setAllListenerDisable() {
        allListenerEnable = false;
    }

    public boolean isAllListenerEnable() {
        return allListenerEnable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreenDefaultShowState();
    }

    /** The system-bar state a screen starts in; the default is {@link #fullscreenImplyShowState()}. */
    public void fullscreenDefaultShowState() {
        fullscreenImplyShowState();
    }

    /** Re-applies the screen's system-bar state, e.g. after the keyboard changed it. */
    public void setImmersionStatusBar() {
        fullscreenDefaultShowState();
    }

    /** Content under a transparent status bar, with light status icons. */
    @SuppressWarnings("deprecation")
    public void fullscreenImplyShowState() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Like the show state, with dark status icons for a light page. */
    @SuppressWarnings("deprecation")
    public void fullscreenImplyShowStateWithDeepStatus() {
        fullscreenImplyShowState();
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Content full screen with the status and navigation bars hidden until swiped in. */
    @SuppressWarnings("deprecation")
    public void fullscreenImplyHideState() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Height of the status bar, or of the display cutout when that is taller; what a top spacer
     * must cover when the content is laid out under the bar.
     */
    public int getStatusBarHeightNotch() {
        int height = 0;
        Resources res = getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            height = res.getDimensionPixelSize(id);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) {
                height = Math.max(height, insets.getDisplayCutout().getSafeInsetTop());
            }
        }
        return height;
    }

    /** Whether the device declares an OPPO cutout; null when this screen does not check. */
    public Boolean hasNotchInOppo() {
        return null;
    }

    public boolean isActivityDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /** Whether finish() plays the router's close transition. */
    public void setFinishAnim(boolean finishAnim) {
        this.finishAnim = finishAnim;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finish() {
        super.finish();
        if (finishAnim) {
            overridePendingTransition(TaskCacheManager.enterAnim, TaskCacheManager.exitAnim);
        }
    }
}
