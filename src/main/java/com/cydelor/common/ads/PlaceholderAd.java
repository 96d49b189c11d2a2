package com.cydelor.common.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The plain placeholder the legacy ad flows show where an ad network would show its ad: a
 * full-screen panel marked "Ad"; closing it ends the ad.
 */
public final class PlaceholderAd {
    private PlaceholderAd() {
    }

    /** Shows the placeholder; onClosed runs when it is dismissed. Null if it cannot show. */
    public static Dialog show(Activity activity, Runnable onClosed) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(0xFF37474F);
        label.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(label);
        dialog.setOnDismissListener(d -> {
            if (onClosed != null) {
                onClosed.run();
            }
        });
        dialog.show();
        return dialog;
    }
}
