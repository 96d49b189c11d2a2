/*
 * Static state read from anywhere in the editor. init keeps the application context rather than
 * the caller's and falls back to the configuration singleton for a null config. Until init runs,
 * context is null.
 */
package com.cydelor.fxeditor;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;

/** The editor's application context and configuration, and the purchase state. */
public class GlobalState {
    public static Context context;
    public static AppConfig config = AppConfig.getInstance();

    public static void init(Context ctx, AppConfig appConfig) {
        context = ctx.getApplicationContext();
        config = appConfig != null ? appConfig : AppConfig.getInstance();
    }

    public static boolean isVip() {
        return config.isVip();
    }
}
