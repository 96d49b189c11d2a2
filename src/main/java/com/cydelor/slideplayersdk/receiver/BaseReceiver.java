/*
 * An abstract BroadcastReceiver that keeps the Context given at construction in a protected field,
 * so subclasses can register themselves on it.
 */
package com.cydelor.slideplayersdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Receiver base class
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    protected Context context;

    public BaseReceiver(Context context) {
        this.context = context;
    }
}
