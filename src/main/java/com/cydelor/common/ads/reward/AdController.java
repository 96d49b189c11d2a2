/*
 * Shows reward ads as the placeholder and keeps reward, gift and free counters in the app's
 * "legacy_ads" preferences, which are reached through the weakly held activity. That activity
 * comes from attach or from the first activity that showRewardAd finds. Until one is known, the
 * counters read 0 and changes are dropped. One listener is held at a time, and each setter
 * replaces it. Closing the placeholder adds one reward and then calls onRewarded and
 * onRewardedAndClose.
 */
package com.cydelor.common.ads.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.cydelor.common.ads.PlaceholderAd;

import java.lang.ref.WeakReference;

/**
 * The legacy reward ads. Watching a reward ad to its end earns one reward, kept until a paid save
 * or resource uses it. The ad itself is the placeholder; the listener hears shown, rewarded and
 * closed with the reward (onRewardedAndClose); onAdClosed is for an ad closed without one.
 */
public class AdController {
    public interface AdListener2 {
        default void onAdShown() {
        }

        default void onRewarded() {
        }

        default void onAdClosed() {
        }

        default void onRewardedAndClose() {
        }

        default void onVideoAdLoadSuccess() {
        }

        default void onVideoAdLoadFailed() {
        }
    }

    private static final AdController INSTANCE = new AdController();
    /**
     * Held weakly so the shared instance does not keep a finished activity alive; once the
     * activity is collected, prefs returns null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private AdListener2 listener;

    public static AdController getInstance() {
        return INSTANCE;
    }

    public void attach(Activity a) {
        activity = new WeakReference<>(a);
    }

    public void attachActivity(Activity a) {
        attach(a);
    }

    public void bindActivity(Activity a) {
        attach(a);
    }

    public void setListener(AdListener2 l) {
        listener = l;
    }

    public void setAdListener(AdListener2 l) {
        listener = l;
    }

    public void registerListener(AdListener2 l) {
        listener = l;
    }

    public void registerDisplayListener(AdListener2 l) {
        listener = l;
    }

    private SharedPreferences prefs() {
        Activity a = activity.get();
        return a == null ? null : a.getApplicationContext().getSharedPreferences("legacy_ads", Context.MODE_PRIVATE);
    }

    private int count(String key) {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getInt(key, 0);
    }

    /**
     * Floors the stored count at zero; for example, 1 then -1 then -1 leaves 0 rather than -1.
     */
    private void add(String key, int delta) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putInt(key, Math.max(0, p.getInt(key, 0) + delta)).apply();
        }
    }

    public int getRewardCount() { return count("reward"); }
    public void consumeReward() { add("reward", -1); }
    public int getGiftCount() { return count("gift"); }
    public void consumeGift() { add("gift", -1); }
    public int getFreeCount() { return count("free"); }
    public void consumeFreeCount() { add("free", -1); }

    /** Shows a reward ad; watching it to the end earns a reward. */
    public void showRewardAd(Activity host, Dialog loadingDialog, int type) {
        // An explicit host wins over the attached activity.
        Activity a = host != null ? host : activity.get();
        // Without a host the ad shows over the screen that owns the loading dialog.
        Context owner = loadingDialog == null ? null : loadingDialog.getContext();
        // Walks the wrapper chain of the dialog's context: a non-activity wrapper leaves a null
        // and the walk moves on to its base context. It stops at the first activity, or at a
        // context that is not a wrapper.
        while (a == null && owner instanceof ContextWrapper) {
            a = owner instanceof Activity ? (Activity) owner : null;
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // The found activity is attached only when none is, so an activity that is already
        // attached is never replaced.
        if (a != null && activity.get() == null) {
            activity = new WeakReference<>(a);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The listener is captured now, so a listener set or released while the ad is open still
        // leaves this ad's listener to hear its reward.
        final AdListener2 l = listener;
        Dialog ad = PlaceholderAd.show(a, () -> {
            // The reward is counted on dismissal, whichever way the dialog closes.
            add("reward", 1);
            if (l != null) {
                l.onRewarded();
                l.onRewardedAndClose();
            }
        });
        // Null means no activity was found or it is finishing; then only onVideoAdLoadFailed is
        // called.
        if (ad == null) {
            if (l != null) {
                l.onVideoAdLoadFailed();
            }
        } else if (l != null) {
            l.onVideoAdLoadSuccess();
            l.onAdShown();
        }
    }

    public void showRewardVideo(Activity host, Dialog loadingDialog, int type) {
        showRewardAd(host, loadingDialog, type);
    }

    public void showAd(Activity host, Dialog loadingDialog, int type) {
        showRewardAd(host, loadingDialog, type);
    }

    public void release() {
        listener = null;
    }
}
