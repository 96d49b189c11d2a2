// Stand-in for Chartboost Helium: the network is not available here. It starts at once and
// serves plain placeholder ads (bidding at a price of 0); a test may make loads fail.
package com.chartboost.heliumsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;

public class HeliumSdk {
    /** Set by a test: every ad request then fails with "no fill". */
    public static volatile boolean failLoads = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static boolean tracking;
    private static boolean started;

    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    public static void start(Context context, String appId, String appSignature, HeliumSdkListener listener) {
        Context app = context.getApplicationContext();
        if (!tracking && app instanceof Application) {
            tracking = true;
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { current = new WeakReference<>(a); }
                public void onActivityStarted(Activity a) {}
                public void onActivityResumed(Activity a) { current = new WeakReference<>(a); }
                public void onActivityPaused(Activity a) {}
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {}
            });
        }
        started = appId != null && !appId.isEmpty();
        MAIN.post(() -> listener.didInitialize(started ? null : new Error("no app id")));
    }

    /** Whether a start with an app id has run (the Chartboost SDK under Helium is then started). */
    public static boolean isStarted() {
        return started;
    }

    public static void setDebugMode(boolean debug) {}
    public static void setSubjectToGDPR(boolean subject) {}
    public static void setUserHasGivenConsent(boolean consent) {}
    public static void setSubjectToCoppa(boolean subject) {}
    public static void setCCPAConsent(boolean consent) {}

    /** (Used by the stand-in's formats.) Answers a request on the main thread. */
    public static void answer(Runnable loaded, Runnable failed) {
        MAIN.post(() -> {
            if (failLoads) failed.run();
            else loaded.run();
        });
    }

    /** (Used by the stand-in's formats.) The activity in front, where full-screen ads show. */
    public static Activity currentActivity() {
        return current.get();
    }

    /** (Used by the stand-in's formats.) A full-screen placeholder ad; onClose runs when closed. */
    public static Dialog showPlaceholder(Activity activity, String label, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(120, 30, 40));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        text.setTextSize(24);
        root.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText("Close");
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setCancelable(false);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            onClose.run();
        });
        dialog.show();
        return dialog;
    }
}
