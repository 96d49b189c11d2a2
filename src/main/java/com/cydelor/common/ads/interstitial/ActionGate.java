/*
 * Gates an action behind a one-shot placeholder interstitial through the single shared instance.
 * Preload arms the gate, and runAfterAd either runs the action at once or defers it until the
 * placeholder closes. A shown ad disarms the gate, so later calls run at once until preload is
 * called again. Every entry point, with or without a scene, leads to the same path.
 */
package com.cydelor.common.ads.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.ads.PlaceholderAd;

/**
 * Runs an action behind an interstitial: once an ad has been loaded (preload), a non-VIP user
 * sees the placeholder ad and the action runs when it closes; otherwise the action runs at once.
 */
public class ActionGate {
    private static final ActionGate INSTANCE = new ActionGate();
    private boolean loaded;
    private Handler handler;

    public static ActionGate getInstance() {
        return INSTANCE;
    }

    public void preload() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void bind(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public void release() {
        handler = null;
    }

    public void runAfterAd(Activity activity, Runnable action) {
        runAfterAd(activity, action, 0);
    }

    public void runAfterAd(Activity activity, Runnable action, int scene) {
        // The action runs now when nothing is armed, the user is VIP, or the placeholder cannot
        // show; PlaceholderAd returns null before building a dialog, so the action never runs
        // twice.
        if (!loaded || AppConfig.getInstance().isVip()
                || PlaceholderAd.show(activity, () -> run(action)) == null) {
            run(action);
            return;
        }
        // Only an ad that actually showed uses up the preload.
        loaded = false;
    }

    private void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    public void runWithAd(Activity activity, Runnable action, int scene) {
        runAfterAd(activity, action, scene);
    }

    public void requestAction(Activity activity, Runnable action, int scene) {
        runAfterAd(activity, action, scene);
    }

    public void perform(Activity activity, Runnable action, int scene) {
        runAfterAd(activity, action, scene);
    }

    public void showAdThenRun(Activity activity, Runnable action) {
        runAfterAd(activity, action, 0);
    }
}
