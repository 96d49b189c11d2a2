// Stand-in for the TopOn ad SDK: a rewarded video (a placeholder shown over the activity); the
// reward is granted once it has played.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener l) {
        listener = l;
    }

    public void load() {
        ATSDK.answer(() -> {
            ready = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        }, error -> {
            if (listener != null) listener.onRewardedVideoAdFailed(error);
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
            if (listener != null) listener.onRewardedVideoAdPlayFailed(new AdError("4003", "not ready"), info);
            return;
        }
        ready = false;
        ATSDK.showPlaceholder(activity, "Rewarded ad", () -> {
            if (listener != null) listener.onRewardedVideoAdClosed(info);
        });
        // Play start, play end and the reward are all reported at once when the placeholder opens,
        // before it is closed, unlike the real SDK, which reports them as the video plays.
        if (listener != null) {
            listener.onRewardedVideoAdPlayStart(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
        }
    }
}
