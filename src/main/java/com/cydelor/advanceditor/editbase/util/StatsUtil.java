package com.cydelor.advanceditor.editbase.util;

import android.content.Context;
import android.util.Log;

/** Records a usage event; nothing is sent anywhere. */
public class StatsUtil {
    public static void onEvent(Context context, String event) {
        Log.d("EditorStats", event);
    }
}
