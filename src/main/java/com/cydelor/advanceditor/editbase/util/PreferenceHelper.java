package com.cydelor.advanceditor.editbase.util;

import android.content.Context;

/** Boolean flags of the editor, kept in the editor's preferences. */
public class PreferenceHelper {
    public static Object get(Context context, String key, boolean defValue) {
        return SpUtil.get(context, key, defValue);
    }

    public static void put(Context context, String key, boolean value) {
        SpUtil.put(context, key, value);
    }
}
