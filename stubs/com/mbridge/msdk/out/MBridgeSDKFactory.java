// Stand-in for the Mintegral ad SDK: the network is not available here. It starts at once and
// serves plain placeholder ads (bids answer at the unit's floor); a test may make loads fail.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBridgeSDKFactory {
    /** Set by a test: every bid and load then fails with "no fill". */
    public static volatile boolean failLoads = false;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final MBridgeSDK SDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    /** (Used by the stand-in's formats.) Answers a request on the main thread. */
    public static void answer(Runnable loaded, java.util.function.Consumer<String> failed) {
        MAIN.post(() -> {
            if (failLoads) failed.accept("no fill");
            else loaded.run();
        });
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    /** (Used by the stand-in's formats.) A full-screen placeholder ad; onClose runs when closed. */
    public static Dialog showPlaceholder(Activity activity, String label, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(90, 30, 100));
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
