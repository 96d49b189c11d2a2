// Stand-in for Google Mobile Ads (before 20): a native ad of the old form (the same placeholder
// content as nativead.NativeAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.nativead.NativeAd;

public class UnifiedNativeAd extends NativeAd {
    public UnifiedNativeAd(AdListener listener, long valueMicros) {
        super(listener, valueMicros);
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
