// Stand-in for Google Mobile Ads (before 20): hears a custom event native ad.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

public interface CustomEventNativeListener extends CustomEventListener {
    void onAdLoaded(UnifiedNativeAdMapper mapper);
}
