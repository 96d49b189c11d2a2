/*
 * Reads the screen width and height in pixels from the system resources, so no context is needed.
 */
package com.cydelor.common.util;

import android.content.res.Resources;

/** The screen width of the device. */
public class ScreenUtil {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
