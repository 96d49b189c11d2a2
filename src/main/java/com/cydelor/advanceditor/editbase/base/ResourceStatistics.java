package com.cydelor.advanceditor.editbase.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cydelor.advanceditor.editbase.AppConfig;

/**
 * The shop type recorded for each downloaded resource (per category and name), which decides how
 * it is locked: 0 free or unknown, 1 VIP only, 2 unlocked by a video, 3 paid. Uses are logged.
 */
public class ResourceStatistics {
    private static SharedPreferences prefs() {
        Context ctx = AppConfig.getInstance().appContext;
        return ctx == null ? null : ctx.getSharedPreferences("resource_statistics", Context.MODE_PRIVATE);
    }

    private static String key(int category, String name) {
        return category + "_" + (name == null ? "" : name.toLowerCase(java.util.Locale.ROOT));
    }

    /** Records the shop type of a downloaded resource. */
    public static void record(int shopType, int category, String name) {
        SharedPreferences p = prefs();
        if (p != null && name != null) {
            p.edit().putInt(key(category, name), shopType).apply();
        }
        Log.d("ResourceStatistics", "resource " + category + "/" + name + " type " + shopType);
    }

    public static void report(int shopType, int category, String name) {
        record(shopType, category, name);
    }

    public static void onResourceDownloaded(int shopType, int category, String name) {
        record(shopType, category, name);
    }

    public static void recordResourceUse(int shopType, int category, String name) {
        Log.d("ResourceStatistics", "use " + category + "/" + name + " type " + shopType);
    }

    public static int getShopType(int category, String name) {
        SharedPreferences p = prefs();
        return p == null || name == null ? 0 : p.getInt(key(category, name), 0);
    }

    public static int getStatus(int category, String name) {
        return getShopType(category, name);
    }

    public static int resolveState(int category, String name) {
        return getShopType(category, name);
    }
}
