// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): the ad network is not
// available here. It starts at once and serves plain placeholder ads; a test may make loads fail.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Set by a test: every ad request then fails with "no fill". */
    public static volatile boolean failLoads = false;
    /** Set by a test: ad requests then get no answer at all. */
    public static volatile boolean holdLoads = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) MAIN.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    /** (Used by the stand-in's formats.) Answers a request on the main thread: the error when loads fail, the ad otherwise. */
    public static void answer(Runnable loaded, java.util.function.Consumer<LoadAdError> failed) {
        MAIN.post(() -> {
            if (holdLoads) return;
            if (failLoads) failed.accept(new LoadAdError(3, "No fill."));
            else loaded.run();
        });
    }

    /** The ecpm a placeholder reports as paid: the floor of its request ("rusd", cents). */
    public static long valueMicros(AdRequest request) {
        return request == null ? 0 : request.floorCents() * 10L;
    }

    /** A full-screen placeholder ad over the activity; onClose runs when the user closes it. */
    public static Dialog showPlaceholder(Activity activity, String label, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(30, 60, 110));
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
