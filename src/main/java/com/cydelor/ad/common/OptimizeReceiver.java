/*
 * Broadcast receiver that does nothing except log, through LogUtil.e, the action of each intent it
 * receives.
 */
package com.cydelor.ad.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydelor.advanceditor.editbase.util.LogUtil;

public class OptimizeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.e("receiver broadcast : %s", intent.getAction());
    }
}
