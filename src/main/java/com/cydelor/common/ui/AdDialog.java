/*
 * Builds a dialog in code with a watch button and a subscribe button. Each tap goes to two
 * optional listeners, the callback first and then the choice listener. Either, both or neither may
 * be set, and a tap with neither set does nothing. Tapping does not dismiss the dialog.
 */
package com.cydelor.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

/** Offers the two ways to a paid save: watch a reward ad, or subscribe. */
public class AdDialog extends Dialog {
    /**
     * Set with setCallback: watch maps to onWatchAd and subscribe to onSubscribe.
     */
    public interface AdDialogCallback {
        void onWatchAd();

        void onSubscribe();
    }

    /**
     * Set with setOnChoiceListener: watch maps to onFreeClick and subscribe to onSubscribeClick.
     */
    public interface OnChoiceListener {
        void onFreeClick();

        void onSubscribeClick();
    }

    private AdDialogCallback callback;
    private OnChoiceListener choiceListener;
    private final Button watch;
    private final Button subscribe;

    public AdDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, so its size on screen depends on the display density.
        root.setPadding(32, 32, 32, 32);
        watch = new Button(context);
        watch.setText(com.cydelor.common.R.string.ad_dialog_watch);
        subscribe = new Button(context);
        subscribe.setText(com.cydelor.common.R.string.ad_dialog_subscribe);
        root.addView(watch);
        root.addView(subscribe);
        setContentView(root);
        // Both listeners are read at tap time, so setting them after construction still takes
        // effect.
        watch.setOnClickListener(v -> {
            if (callback != null) {
                callback.onWatchAd();
            }
            if (choiceListener != null) {
                choiceListener.onFreeClick();
            }
        });
        subscribe.setOnClickListener(v -> {
            if (callback != null) {
                callback.onSubscribe();
            }
            if (choiceListener != null) {
                choiceListener.onSubscribeClick();
            }
        });
    }

    public void setCallback(AdDialogCallback callback) {
        this.callback = callback;
    }

    public void setOnChoiceListener(OnChoiceListener listener) {
        this.choiceListener = listener;
    }

    /**
     * Gives callers the button itself, so its text or state can be changed after construction.
     */
    public Button getWatchButton() {
        return watch;
    }

    public Button getSubscribeButton() {
        return subscribe;
    }
}
