// Stand-in for Google Mobile Ads (before 20): an Ad Manager interstitial. show() puts a
// placeholder ad over the activity it was made with and reports opened, then closed.
package com.google.android.gms.ads.doubleclick;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

public class PublisherInterstitialAd {
    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        MobileAds.answer(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        }, error -> {
            if (listener != null) listener.onAdFailedToLoad(error);
        });
    }

    public void show() {
        if (!loaded || !(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        loaded = false;
        MobileAds.showPlaceholder((Activity) context, "Interstitial ad", () -> {
            if (listener != null) listener.onAdClosed();
        });
        if (listener != null) listener.onAdOpened();
    }
}
