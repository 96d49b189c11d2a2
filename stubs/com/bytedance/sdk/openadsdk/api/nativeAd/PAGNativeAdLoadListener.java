// Stand-in for Pangle (PAG SDK): hears whether a native ad loaded.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdLoadListener {
    void onAdLoaded(PAGNativeAd ad);
    void onError(int code, String message);
}
