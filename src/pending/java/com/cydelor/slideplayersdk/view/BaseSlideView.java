/*
 * Adds screen-state handling to the GL render view. A ScreenBroadcastReceiver is registered while
 * the view is attached to a window and unregistered on detach. Screen-off always calls
 * onScreenOff, while screen-on and unlock call onScreenOn only when the keyguard is not locked, so
 * a lit but locked screen resumes nothing. Both hooks are empty here and exist for subclasses to
 * override.
 */
package com.cydelor.slideplayersdk.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.AttributeSet;

import com.cydelor.slideplayersdk.receiver.ScreenBroadcastReceiver;

public class BaseSlideView extends GLRenderView {

    /**
     * Set true after the superclass attach and false after the superclass detach; subclasses read
     * it to ignore events outside that window.
     */
    protected boolean attached = false;
    protected ScreenBroadcastReceiver screenReceiver;

    public BaseSlideView(Context context) {
        this(context, null);
    }

    public BaseSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenReceiver(context);
    }

    private void initScreenReceiver(Context context) {
        screenReceiver = new ScreenBroadcastReceiver(context);
        screenReceiver.setListener(new ScreenBroadcastReceiver.ScreenListener() {
            @Override
            public void onScreenChanged(boolean screenOn) {
                if (screenOn) {
                    // On a locked device the screen-on broadcast fails this check, and the later
                    // unlock broadcast, which also reports true, is the one that gets through.
                    if (!isKeyguardLocked()) {
                        onScreenOn();
                    }
                } else {
                    onScreenOff();
                }
            }
        });
    }

    @Override
    protected synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        screenReceiver.register();
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        // Unregistered before the superclass detach so no screen callback arrives during teardown.
        // The receiver's own flag makes a second detach harmless.
        screenReceiver.unregister();
        super.onDetachedFromWindow();
        attached = false;
    }

    protected void onScreenOff() {
    }

    protected void onScreenOn() {
    }

    protected boolean isKeyguardLocked() {
        Context context = getContext();
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        boolean flag = false;
        // A missing KeyguardManager is treated as unlocked.
        if (keyguardManager != null) {
            flag = keyguardManager.isKeyguardLocked();
        }
        return flag;
    }

}
