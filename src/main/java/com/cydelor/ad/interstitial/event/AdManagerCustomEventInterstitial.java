/*
 * Connects a mediation custom-event interstitial request to an Ad Manager PublisherInterstitialAd.
 * requestInterstitialAd creates the ad with the server parameter as its ad unit ID, attaches a
 * forwarding listener and starts an asynchronous load. The mediation layer later calls
 * showInterstitial, which displays the ad held in the field. onDestroy only drops that reference,
 * and onPause and onResume only log. So the required order is request, then a load callback, then
 * show.
 */
package com.cydelor.ad.interstitial.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdManagerCustomEventInterstitial implements CustomEventInterstitial {
    /**
     * Shared between requestInterstitialAd, which sets it, and showInterstitial, which shows it;
     * it is null before any request and after onDestroy.
     */
    private PublisherInterstitialAd interstitialAd;

    @Override
    public void onDestroy() {
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------onDestroy-------");
       // Only the reference is released; once it is cleared, showInterstitial does nothing.
       interstitialAd = null;
    }

    @Override
    public void onPause() {
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------onPause-------");
    }

    @Override
    public void onResume() {
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------onResume-------");
    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener,
            String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------requestInterstitialAd start-------");
        Log.v("LanrovoAdSdk", "CustomEventInterstitial" + " serverParameter:" + serverParameter);
        // Each request builds a fresh ad, replacing any earlier instance held in the field.
        interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(serverParameter);
        // Callbacks call super, log, then forward to the mediation listener.
        interstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                super.onAdClosed();
                Log.v("LanrovoAdSdk", "CustomEventInterstitial" + "------AdListener:onAdClosed()-------");
                listener.onAdClosed();
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.v("LanrovoAdSdk", "CustomEventInterstitial" + "------AdListener:onAdFailedToLoad()-------"
                        + "errorcode:" + errorCode);
                listener.onAdFailedToLoad(errorCode);
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("LanrovoAdSdk", "CustomEventInterstitial" + "------AdListener:onAdLoaded()-------");
                // No view is passed, unlike the banner path, because display happens separately
                // when showInterstitial is called.
                listener.onAdLoaded();
            }

            public void onAdOpened() {
                super.onAdOpened();
                Log.v("LanrovoAdSdk", "CustomEventInterstitial" + "------AdListener:onAdOpened()-------");
                listener.onAdOpened();
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.v("LanrovoAdSdk", "CustomEventInterstitial" + "------AdListener:onAdLeftApplication()-------");
                listener.onAdLeftApplication();
            }

        });
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------requestInterstitialAd end-------");
    }

    @Override
    public void showInterstitial() {
        Log.v("LanrovoAdSdk", "CustomEventInterstitial-------showInterstitial-------");
        // Guards against a show before any request or after onDestroy has cleared the field.
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }
}
