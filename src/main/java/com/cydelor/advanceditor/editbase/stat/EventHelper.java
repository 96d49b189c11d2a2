/*
 * Static pass-through to EventLogger for category names and event logging.
 */
package com.cydelor.advanceditor.editbase.stat;

import android.content.Context;

import com.cydelor.advanceditor.editbase.event.EventLogger;

/** Records editor events; see EventLogger. */
public class EventHelper {
    public static String getCategory(int category) {
        return EventLogger.getCategory(category);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        EventLogger.logEvent(context, event, key, value);
    }
}
