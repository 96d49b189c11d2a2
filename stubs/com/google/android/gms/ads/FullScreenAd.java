// Part of the Google Mobile Ads stand-in: what its full-screen formats (interstitial, rewarded,
// rewarded interstitial, app open) share. show() puts a placeholder ad over the activity and
// reports shown, impression, paid value, reward (rewarded formats) and, when the user closes it,
// dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private final String label;
    private final long valueMicros;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String label, AdRequest request) {
        this.label = label;
        this.valueMicros = MobileAds.valueMicros(request);
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    protected void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown || activity == null || activity.isFinishing()) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad can't be shown."));
            return;
        }
        shown = true;
        MobileAds.showPlaceholder(activity, label, () -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidListener != null && valueMicros > 0) paidListener.onPaidEvent(new AdValue(valueMicros));
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
    }
}
