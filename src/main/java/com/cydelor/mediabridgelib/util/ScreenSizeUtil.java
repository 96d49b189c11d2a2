/*
 * Copies the display's pixel width and height into static fields that the getters return.
 * initScreenSize must run first, or both getters return 0. The stored values do not change until
 * it is called again.
 */
package com.cydelor.mediabridgelib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen size, read once from the display. */
public class ScreenSizeUtil {
    private static int screenWidth;
    private static int screenHeight;

    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
}
