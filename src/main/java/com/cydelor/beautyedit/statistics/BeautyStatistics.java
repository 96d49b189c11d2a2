/*
 * Sends each usage event only to Logcat, at debug level with the tag "BeautyStats", ignoring the
 * context. The text is the event alone, the event and the map's toString, or the event and
 * key=value.
 */
package com.cydelor.beautyedit.statistics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Records the beauty editors' usage events; nothing is sent anywhere. */
public class BeautyStatistics {
    public static void logEvent(Context context, String event, Map<String, String> params) {
        // Null params are printed as "null".
        Log.d("BeautyStats", event + " " + params);
    }

    public static void logAction(Context context, String event) {
        Log.d("BeautyStats", event);
    }

    public static void onEvent(Context context, String event) {
        Log.d("BeautyStats", event);
    }

    public static void onEvent(Context context, String event, String key, String value) {
        Log.d("BeautyStats", event + " " + key + "=" + value);
    }
}
