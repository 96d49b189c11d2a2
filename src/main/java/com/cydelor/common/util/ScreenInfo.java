package com.cydelor.common.util;

/** The size of the screen in pixels. */
public class ScreenInfo {
    /** Height of the system status bar, in pixels. */
    public static int statusBarHeight = readStatusBarHeight();

    private static int readStatusBarHeight() {
        android.content.res.Resources res = android.content.res.Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private final int width;
    private final int height;

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
