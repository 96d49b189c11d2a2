// Stand-in for Google Mobile Ads: an interstitial ad (a placeholder, see FullScreenAd).
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;

/**
 * load ignores its context and ad unit id, which the real SDK uses.
 */
public class InterstitialAd extends FullScreenAd {
    private InterstitialAd(AdRequest request) {
        super("Interstitial ad", request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.answer(() -> callback.onAdLoaded(new InterstitialAd(request)), callback::onAdFailedToLoad);
    }
}
