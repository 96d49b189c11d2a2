// Stand-in for Google Mobile Ads: a rewarded ad (a placeholder, see FullScreenAd); the reward is
// granted once the ad has been shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(AdRequest request) {
        super("Rewarded ad", request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.answer(() -> callback.onAdLoaded(new RewardedAd(request)), callback::onAdFailedToLoad);
    }

    @Override
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        super.show(activity, listener);
    }
}
