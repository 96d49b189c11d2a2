/*
 * Sets up the shared configuration and the screen size once per process; any later init call
 * returns at once. The flag is set before the two calls, so if one of them throws, init is not
 * retried.
 */
package com.cydelor.fxeditor;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.mediabridgelib.util.ScreenSizeUtil;

/** Makes sure the editor's configuration knows the app and the screen. */
public class EditorEnvironment {
    private static final EditorEnvironment INSTANCE = new EditorEnvironment();
    private boolean initialized;

    public static EditorEnvironment getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        AppConfig.getInstance().init(context);
        ScreenSizeUtil.initScreenSize(context);
    }
}
