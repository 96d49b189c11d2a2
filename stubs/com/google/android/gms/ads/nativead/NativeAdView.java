// Stand-in for Google Mobile Ads: the view that shows a native ad; it tells the ad when it is on
// screen and when it is tapped.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import com.google.android.gms.ads.MobileAds;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (nativeAd != null) nativeAd.recordClick();
        });
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (isAttachedToWindow()) MobileAds.post(ad::recordImpression);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) MobileAds.post(nativeAd::recordImpression);
    }

    public void destroy() {
        nativeAd = null;
    }
}
