/*
 * Fetches an Ad Manager unified native ad for a mediation custom-event native request.
 * requestNativeAd builds an AdLoader, using the server parameter as the ad unit ID, and starts an
 * asynchronous load with a request that has no targeting. A successful load is stored in a field,
 * wrapped in AdManagerUnifiedNativeAdMapper and handed to the mediation listener. A failure passes
 * its error code to the same listener. onDestroy destroys the stored ad if one loaded, and onPause
 * and onResume only log.
 */
package com.cydelor.ad.nativead.event;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

public class AdManagerCustomEventNative implements CustomEventNative {

    /**
     * Null until a load succeeds; each successful load overwrites it.
     */
    private UnifiedNativeAd nativeAd;

    @Override
    public void onDestroy() {
        Log.v("LanrovoAdSdk", "CustomEventNative------onDestroy-------");
        // The null check covers onDestroy arriving before any ad has loaded.
        if (null != nativeAd) nativeAd.destroy();
    }

    @Override
    public void onPause() {
        Log.v("LanrovoAdSdk", "CustomEventNative------onPause-------");
    }

    @Override
    public void onResume() {
        Log.v("LanrovoAdSdk", "CustomEventNative------onResume-------");
    }

    @Override
    public void requestNativeAd(Context context, final CustomEventNativeListener listener, String serverParameter,
            NativeMediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.v("LanrovoAdSdk", "CustomEventNative-------requestNativeAd start-------");
        Log.v("LanrovoAdSdk", "CustomEventNative" + " serverParameter:" + serverParameter);
        // The builder chain registers the unified-ad callback, the failure listener and the
        // default options before build, and only then is loadAd called.
        AdLoader adLoader = new AdLoader.Builder(context, serverParameter).forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        nativeAd = ad;
                        // A null ad is skipped without notifying the listener of either success or
                        // failure.
                        if (nativeAd != null) {
                            AdManagerUnifiedNativeAdMapper unifiedGoogleAdManagerAd = new AdManagerUnifiedNativeAdMapper(nativeAd);
                            listener.onAdLoaded(unifiedGoogleAdManagerAd);
                            Log.v("LanrovoAdSdk", "CustomEventNative:" + serverParameter
                                            + "is Native Google Ad Manager Ad Loaded!");
                        }
                    }
                }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.v("LanrovoAdSdk", "CustomEventNative:" + serverParameter + " is Ad Manager fail to load!");
                listener.onAdFailedToLoad(errorCode);
            }

            // Open events are not passed on to the mediation listener; only the superclass is
            // called.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
        Log.v("LanrovoAdSdk", "CustomEventNative-------requestNativeAd end-------");
    }
}
