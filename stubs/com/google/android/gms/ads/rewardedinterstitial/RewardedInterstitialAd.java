// Stand-in for Google Mobile Ads: a rewarded interstitial ad (a placeholder, see FullScreenAd); the reward is
// granted once the ad has been shown.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd extends FullScreenAd {
    private RewardedInterstitialAd(AdRequest request) {
        super("Rewarded interstitial ad", request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        MobileAds.answer(() -> callback.onAdLoaded(new RewardedInterstitialAd(request)), callback::onAdFailedToLoad);
    }

    @Override
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        super.show(activity, listener);
    }
}
