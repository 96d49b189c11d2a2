/*
 * Reads and writes single values in the private "editor_sp" preferences file. The runtime class of
 * the default, or of the value, picks the typed getter or setter.
 */
package com.cydelor.advanceditor.editbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Values of the editor kept in its preferences file. */
public class SpUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("editor_sp", Context.MODE_PRIVATE);
    }

    /**
     * The default's class picks the getter, so it has to match how the key was stored. A null
     * default, or any type other than Boolean, Integer or Long, reads the key as a string.
     */
    public static Object get(Context context, String key, Object defValue) {
        SharedPreferences p = prefs(context);
        if (defValue instanceof Boolean) {
            return p.getBoolean(key, (Boolean) defValue);
        }
        if (defValue instanceof Integer) {
            return p.getInt(key, (Integer) defValue);
        }
        if (defValue instanceof Long) {
            return p.getLong(key, (Long) defValue);
        }
        return p.getString(key, defValue == null ? null : defValue.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else {
            // Other types are saved through toString(); a null value removes the key, as putString
            // does with null.
            e.putString(key, value == null ? null : value.toString());
        }
        // apply() saves in the background, so put returns before the file is written; a later get
        // still sees the value from the in-memory copy.
        e.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }
}
