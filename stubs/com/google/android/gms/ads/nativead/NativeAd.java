// Stand-in for Google Mobile Ads: a native ad with placeholder content. It reports its
// impression (and paid value) when a NativeAdView showing it is on screen, and clicks on that view.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Headline, body and call to action are fixed placeholder strings rather than the served ad's
 * assets, and destroy() only stops later impression and click reports.
 */
public class NativeAd {
    private final AdListener listener;
    private final long valueMicros;
    private OnPaidEventListener paidListener;
    private boolean impressed;
    private boolean destroyed;

    public NativeAd(AdListener listener, long valueMicros) {
        this.listener = listener;
        this.valueMicros = valueMicros;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public String getHeadline() {
        return "Sponsored";
    }

    public String getBody() {
        return "A placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        if (listener != null) listener.onAdImpression();
        if (paidListener != null && valueMicros > 0) paidListener.onPaidEvent(new AdValue(valueMicros));
    }

    void recordClick() {
        if (destroyed || listener == null) return;
        listener.onAdClicked();
        listener.onAdOpened();
    }

    public void destroy() {
        destroyed = true;
    }
}
