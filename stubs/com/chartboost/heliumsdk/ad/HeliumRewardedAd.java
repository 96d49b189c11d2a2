// Stand-in for Chartboost Helium: rewarded ad (a placeholder shown over the front activity).
// A load reports the winning bid (price 0), then the cached ad.
package com.chartboost.heliumsdk.ad;

import android.app.Activity;
import com.chartboost.heliumsdk.HeliumSdk;
import java.util.HashMap;

public class HeliumRewardedAd {
    private final String placement;
    private final HeliumRewardedAdListener listener;
    private boolean loaded;

    public HeliumRewardedAd(String placement, HeliumRewardedAdListener listener) {
        this.placement = placement;
        this.listener = listener;
    }

    public void load() {
        HeliumSdk.answer(() -> {
            loaded = true;
            HashMap<String, String> bid = new HashMap<>();
            bid.put("price", "0");
            listener.didReceiveWinningBid(placement, bid);
            listener.didCache(placement, null);
        }, () -> listener.didCache(placement, new HeliumAdError(3, "no fill")));
    }

    public void show() {
        Activity activity = HeliumSdk.currentActivity();
        if (!loaded || activity == null) {
            listener.didShow(placement, new HeliumAdError(4, "not ready"));
            return;
        }
        loaded = false;
        HeliumSdk.showPlaceholder(activity, "Rewarded ad", () -> listener.didClose(placement, null));
        listener.didShow(placement, null);
        listener.didRecordImpression(placement);
            // Here the reward comes as soon as the placeholder shows, unlike the Helium SDK, which
            // grants it only once the ad has been watched.
            listener.didReceiveReward(placement, "1");
    }

    public void clearLoaded() {
        loaded = false;
    }

    public void destroy() {
        loaded = false;
    }
}
