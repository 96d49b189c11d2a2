/*
 * Each getInstance call wraps the private "photo_editor_prefs" file afresh. Booleans are written
 * with apply, which updates memory at once and the disk in the background.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's general preferences. */
public class PreferenceUtil {
    private final SharedPreferences prefs;

    private PreferenceUtil(Context context) {
        // Private mode makes the file readable only by this app.
        prefs = context.getSharedPreferences("photo_editor_prefs", Context.MODE_PRIVATE);
    }

    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context.getApplicationContext());
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
