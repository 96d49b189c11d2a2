// Stand-in for Pangle (PAG SDK): the network is not available here. It starts at once and serves
// plain placeholder ads; a test may make loads fail.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    /** Set by a test: every ad request then fails with "no fill". */
    public static volatile boolean failLoads = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean initialized;
    private static Context appContext;

    public interface PAGInitCallback {
        void success();
        void fail(int code, String msg);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        appContext = context.getApplicationContext();
        MAIN.post(() -> {
            if (config.getAppId() == null || config.getAppId().isEmpty()) {
                callback.fail(4000, "no app id");
            } else {
                initialized = true;
                callback.success();
            }
        });
    }

    public static boolean isInitSuccess() {
        return initialized;
    }

    /** (Used by the stand-in's formats.) The app's context the SDK was started with. */
    public static Context context() {
        return appContext;
    }

    /** (Used by the stand-in's formats.) Answers a request on the main thread. */
    public static void answer(Runnable loaded, Runnable failed) {
        MAIN.post(() -> {
            if (failLoads) failed.run();
            else loaded.run();
        });
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }
}
