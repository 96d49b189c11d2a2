// Stand-in for the legacy ad SDK's country code store (ad service, not rebuilt): keeps the code in the app's settings.
package com.cydelor.adsdk.storage;

import android.content.Context;

public class AdCountryStore {
    private static final String PREFS = "legacy_ad_sdk";

    public static void saveCountryCode(Context context, String code) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("country", code).apply();
    }

    public static String getCountryCode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("country", "");
    }
}
