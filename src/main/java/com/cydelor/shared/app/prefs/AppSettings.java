package com.cydelor.shared.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app settings the editors remember between sessions. */
public class AppSettings {
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getSettings(Context context) {
        return new AppSettings(context.getApplicationContext());
    }

    /** The filter chosen last, 0 (no filter) at first. */
    public int getLastFilterIndex() {
        return prefs.getInt("last_filter_index", 0);
    }

    public void setLastFilterIndex(int index) {
        prefs.edit().putInt("last_filter_index", index).apply();
    }
}
