/*
 * Connects a mediation custom-event banner request to an Ad Manager PublisherAdView.
 * requestBannerAd builds the view, using the server parameter as the ad unit ID and the
 * mediation-supplied size. It then attaches a listener that logs each ad event and passes it to
 * the mediation listener, and starts a load. The view is kept in a field: on load it is handed to
 * the mediation layer, and onDestroy destroys it and releases the reference. onPause and onResume
 * only log.
 */
package com.cydelor.ad.bannerad.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdManagerCustomEventBanner implements CustomEventBanner {
    /**
     * Set by requestBannerAd and read by the load callback and onDestroy; a second request
     * replaces the earlier view.
     */
    private PublisherAdView adView;

    @Override
    public void onDestroy() {
        Log.v("LanrovoAdSdk", "CustomEventBanner-------onDestroy-------");
        // Assumes requestBannerAd has already set adView.
        adView.destroy();
        // Clearing the field lets the destroyed view be collected, since it is not reused.
        adView = null;
    }

    @Override
    public void onPause() {
        Log.v("LanrovoAdSdk", "CustomEventBanner-------onPause-------");
    }

    @Override
    public void onResume() {
        Log.v("LanrovoAdSdk", "CustomEventBanner-------onResume-------");
    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter,
            AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.v("LanrovoAdSdk", "CustomEventBanner-------requestBannerAd start-------");
        Log.v("LanrovoAdSdk", "CustomEventBanner" + " serverParameter:" + serverParameter);
        adView = new PublisherAdView(context);
        adView.setAdUnitId(serverParameter);
        // Only the single size chosen by mediation is allowed for this view.
        adView.setAdSizes(adSize);
        adView.setAdListener(new AdListener() {

            public void onAdClosed() {
                super.onAdClosed();
                Log.v("LanrovoAdSdk", "CustomEventBanner" + "-------AdListener:onAdClosed()-------");
                listener.onAdClosed();
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.v("LanrovoAdSdk", "CustomEventBanner" + "-------AdListener:onAdFailedToLoad()-------" + "errorcode:" + errorCode);
                listener.onAdFailedToLoad(errorCode);
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.v("LanrovoAdSdk", "CustomEventBanner" + "-------AdListener:onAdLeftApplication()-------");
                listener.onAdLeftApplication();
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("LanrovoAdSdk", "CustomEventBanner" + "-------AdListener:onAdLoaded()-------");
                // The view that loaded is the one given to the mediation layer to display, so it
                // must not be replaced between the load and this call.
                listener.onAdLoaded(adView);
            }

            public void onAdOpened() {
                super.onAdOpened();
                Log.v("LanrovoAdSdk", "CustomEventBanner" + "-------AdListener:onAdOpened()-------");
                listener.onAdOpened();
            }

        });
        // The request carries no targeting. The load is asynchronous, so the result arrives later
        // through the listener above.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        Log.v("LanrovoAdSdk", "-------requestBannerAd end-------");
    }
}
