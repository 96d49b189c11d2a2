/*
 * Holds one shared instance whose context init sets to the application context. While init hasn't
 * run, getAppContext falls back to the context that AppConfig holds. The static helpers read the
 * layout direction of the default locale and the screen size from a context's display metrics.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

/** Screen and locale helpers of the legacy screens. */
public class CommonUtil2 {
    public static boolean debug = false;
    private static final CommonUtil2 INSTANCE = new CommonUtil2();
    public Context context;

    public static CommonUtil2 getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // Keeping the application context rather than the caller's lets the shared instance
        // outlive any single screen.
        INSTANCE.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The application context; before init, the one the editor screens recorded. */
    public Context getAppContext() {
        return context != null ? context : com.cydelor.advanceditor.editbase.AppConfig.getInstance().appContext;
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new ScreenInfo(dm.widthPixels, dm.heightPixels);
    }
}
