/*
 * Each get call wraps the private "editor_settings" file. read returns every stored entry keyed by
 * name, and write stores booleans through apply, which saves to disk in the background.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** The user's editor settings, kept in their own preferences file. */
public class SettingsStore {
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("editor_settings", Context.MODE_PRIVATE);
    }

    public static SettingsStore get(Context context) {
        return new SettingsStore(context.getApplicationContext());
    }

    public Map<String, ?> read() {
        return prefs.getAll();
    }

    public void write(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
