package com.cydelor.advanceditor.editbase.event;

import android.content.Context;
import android.util.Log;

/** Records the editor's usage events; nothing is sent anywhere. */
public class EventLogger {
    private static final String TAG = "EditorEvent";

    public static void logEvent(Context context, String event, String key, String value) {
        Log.d(TAG, event + " " + key + "=" + value);
    }

    /** The statistics name of a resource category (4 filter, 7 sticker, 12 font, 16 makeup). */
    public static String getCategory(int category) {
        switch (category) {
            case 4: return "filter";
            case 7: return "sticker";
            case 9: return "text";
            case 12: return "font";
            case 16: return "makeup";
            default: return String.valueOf(category);
        }
    }

    public static String getCategoryName(int category) {
        return getCategory(category);
    }
}
