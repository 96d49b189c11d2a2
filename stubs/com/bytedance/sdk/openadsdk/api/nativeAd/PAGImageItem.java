// Stand-in for Pangle (PAG SDK): an image of a native ad (the placeholder has none).
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGImageItem {
    public String getImageUrl() {
        return null;
    }
}
