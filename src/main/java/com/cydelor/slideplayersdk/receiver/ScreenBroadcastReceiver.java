/*
 * Listens for screen-on, screen-off and unlock broadcasts and passes each one to an optional
 * ScreenListener as a single boolean. register and unregister bracket its lifetime on the stored
 * Context, and a flag turns repeated calls into no-ops. Screen-on and unlock both report true, so
 * a listener can get true twice in a row and cannot tell the two apart.
 */
package com.cydelor.slideplayersdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydelor.advanceditor.editbase.util.LogUtil;

/**
 * Receiving system screen related broadcasting
 */
public class ScreenBroadcastReceiver extends BaseReceiver {

    private static final String TAG = "ScreenBroadcastReceiver";

    /**
     * Guards both directions: it stops a second registration, and it stops unregisterReceiver from
     * being called on a receiver that was never registered, which Android rejects with an
     * exception.
     */
    private boolean registered = false;
    private ScreenListener listener;

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public ScreenBroadcastReceiver(Context context) {
        super(context);
    }

    public void register() {
        if (!registered) {
            registered = true;
            LogUtil.log(TAG, "lifecycle-registerScreenReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // With no Handler argument, onReceive runs on the main thread of the registering
            // Context.
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            LogUtil.log(TAG, "lifecycle-unRegisterScreenReceiver");
            // The flag is cleared only after unregisterReceiver returns, so if that call throws,
            // the receiver still counts as registered.
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogUtil.log(TAG, "lifecycle-screen-on");
            if (listener != null) {
                listener.onScreenChanged(true);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LogUtil.log(TAG, "lifecycle-screen-off");
            if (listener != null) {
                listener.onScreenChanged(false);
            }
        }
        //Unlock
        else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            // Unlock sends the same true as screen-on, which lets a listener that ignored
            // screen-on while the device was locked act on the unlock.
            LogUtil.log(TAG, "lifecycle-screen-unlock");
            if (listener != null) {
                listener.onScreenChanged(true);
            }
        }
    }


    public interface ScreenListener {
        void onScreenChanged(boolean screenOn);
    }
}
