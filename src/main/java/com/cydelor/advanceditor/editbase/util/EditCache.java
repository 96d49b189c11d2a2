package com.cydelor.advanceditor.editbase.util;

import android.graphics.Bitmap;

/** State shared by the beauty editors: the working bitmap kept between steps, and checks. */
public class EditCache {
    public static Bitmap cachedBitmap;
    public static boolean debugMode = false;

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("editor state check failed");
        }
    }
}
