// Stand-in for the TradPlus ad SDK: the network is not available here. It starts at once and
// serves plain placeholder ads; a test may make loads fail.
package com.tradplus.ads.open;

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
import com.tradplus.ads.base.bean.TPAdError;
import java.lang.ref.WeakReference;

public class TradPlusSdk {
    /** Set by a test: every ad request then fails with "no fill". */
    public static volatile boolean failLoads = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean initialized;

    public static void initSdk(Context context, String appId) {
        initialized = true;
    }

    public static boolean getIsInit() {
        return initialized;
    }

    /** (Used by the stand-in's formats.) Answers a request on the main thread. */
    public static void answer(Runnable loaded, java.util.function.Consumer<TPAdError> failed) {
        MAIN.post(() -> {
            if (failLoads) failed.accept(new TPAdError(3, "no fill"));
            else loaded.run();
        });
    }

    public static void postDelayed(Runnable r, long ms) {
        MAIN.postDelayed(r, ms);
    }

    /** (Used by the stand-in's formats.) A full-screen placeholder ad; onClose runs when closed. */
    public static Dialog showPlaceholder(Activity activity, String label, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(110, 60, 20));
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
