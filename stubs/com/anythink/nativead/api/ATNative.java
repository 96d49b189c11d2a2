// Stand-in for the TopOn ad SDK: loads native ads (placeholder content).
package com.anythink.nativead.api;

import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;

public class ATNative {
    private final String placementId;
    private ATNativeNetworkListener listener;
    private NativeAd nativeAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setAdListener(ATNativeNetworkListener l) {
        listener = l;
    }

    /**
     * No network request is made, unlike TopOn: the placeholder ad is ready on the next
     * main-thread turn unless ATSDK.failLoads is set.
     */
    public void makeAdRequest() {
        ATSDK.answer(() -> {
            nativeAd = new NativeAd(new ATAdInfo(0, placementId));
            if (listener != null) listener.onNativeAdLoaded();
        }, error -> {
            if (listener != null) listener.onNativeAdLoadFail(error);
        });
    }

    /** The loaded ad, handed out once. */
    public NativeAd getNativeAd() {
        NativeAd ad = nativeAd;
        nativeAd = null;
        return ad;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(nativeAd != null, false, new ATAdInfo(0, placementId));
    }
}
