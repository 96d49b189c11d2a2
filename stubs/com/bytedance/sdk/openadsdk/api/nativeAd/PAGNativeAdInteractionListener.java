// Stand-in for Pangle (PAG SDK): hears a shown native ad's events.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public interface PAGNativeAdInteractionListener {
    void onAdShowed();
    void onAdClicked();
    void onAdDismissed();
}
