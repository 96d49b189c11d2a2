package com.cydelor.common.util;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;

/** Records the screen size and application context for the editor at start-up. */
public class SystemInitUtil {
    public static void init(Context context) {
        ScreenInfo info = CommonUtil2.getScreenInfo(context);
        AppConfig config = AppConfig.getInstance();
        config.appContext = context.getApplicationContext();
        config.screenWidth = info.getWidth();
        config.screenHeight = info.getHeight();
    }
}
