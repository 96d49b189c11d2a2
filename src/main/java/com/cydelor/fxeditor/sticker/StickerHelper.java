/*
 * Lazily created singleton over the private "sticker_helper" preferences, where each opened scene
 * or sticker is marked with a true flag.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers which scenes and stickers were opened, so their "new" badge goes away. */
public class StickerHelper {
    private static StickerHelper instance;
    private final SharedPreferences prefs;

    private StickerHelper(Context context) {
        prefs = context.getSharedPreferences("sticker_helper", Context.MODE_PRIVATE);
    }

    public static synchronized StickerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StickerHelper(context);
        }
        return instance;
    }

    public void recordNewIcon(String prefix, int id) {
        // The key is the prefix followed by the id, e.g. prefix "s" and id 12 give "s12"; apply
        // writes asynchronously.
        prefs.edit().putBoolean(prefix + id, true).apply();
    }
}
