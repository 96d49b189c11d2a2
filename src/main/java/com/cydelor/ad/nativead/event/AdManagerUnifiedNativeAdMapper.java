package com.cydelor.ad.nativead.event;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

/**
 * Hands an Ad Manager native ad to mediation: its texts are copied into the mapper.
 */
public class AdManagerUnifiedNativeAdMapper extends UnifiedNativeAdMapper {
    private final UnifiedNativeAd nativeAd;

    public AdManagerUnifiedNativeAdMapper(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setHeadline(nativeAd.getHeadline());
        setBody(nativeAd.getBody());
        setCallToAction(nativeAd.getCallToAction());
    }
}
