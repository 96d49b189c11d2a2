package com.melnetor.gallery.util;

/** Guards buttons against double taps: a tap within 500 ms of the previous one is refused. */
public class ClickUtil {
    private static long lastClick;

    public static synchronized boolean isClickable() {
        long now = System.currentTimeMillis();
        boolean clickable = now - lastClick >= 500;
        if (clickable) {
            lastClick = now;
        }
        return clickable;
    }
}
