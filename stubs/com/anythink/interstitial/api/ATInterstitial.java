// Stand-in for the TopOn ad SDK: an interstitial (a placeholder shown over the activity).
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

/**
 * Loads never reach an ad network, unlike the TopOn SDK: the answer is posted to the main thread
 * and fails only while ATSDK.failLoads is set.
 */
public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener l) {
        listener = l;
    }

    public void load() {
        ATSDK.answer(() -> {
            ready = true;
            if (listener != null) listener.onInterstitialAdLoaded();
        }, error -> {
            if (listener != null) listener.onInterstitialAdLoadFail(error);
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(ready, false, new ATAdInfo(0, placementId));
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ATAdInfo info = new ATAdInfo(0, placementId);
        if (!ready || activity == null) {
            if (listener != null) listener.onInterstitialAdVideoError(new AdError("4003", "not ready"));
            return;
        }
        ready = false;
        ATSDK.showPlaceholder(activity, "Interstitial ad", () -> {
            if (listener != null) listener.onInterstitialAdClose(info);
        });
        // The show callback comes right after the placeholder opens, and the video start and end
        // callbacks are never called here.
        if (listener != null) listener.onInterstitialAdShow(info);
    }
}
