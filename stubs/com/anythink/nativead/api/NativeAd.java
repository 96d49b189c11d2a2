// Stand-in for the TopOn ad SDK: a self-rendered native ad. Once prepared in a view that is on
// screen it reports its impression; taps on the registered click views report clicks.
package com.anythink.nativead.api;

import android.view.View;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;

public class NativeAd {
    private final ATAdInfo info;
    private final ATNativeMaterial material = new ATNativeMaterial();
    private ATNativeEventListener listener;
    private boolean impressed;
    private boolean destroyed;

    NativeAd(ATAdInfo info) {
        this.info = info;
    }

    public ATAdInfo getAdInfo() {
        return info;
    }

    public ATNativeMaterial getAdMaterial() {
        return material;
    }

    public boolean isNativeExpress() {
        return false;
    }

    public void setNativeEventListener(ATNativeEventListener l) {
        listener = l;
    }

    public void renderAdContainer(ATNativeAdView view, View selfRenderView) {}

    public void prepare(ATNativeAdView view, ATNativePrepareInfo info) {
        for (View v : info.getClickViewList()) {
            v.setOnClickListener(c -> {
                if (!destroyed && listener != null) listener.onAdClicked(view, this.info);
            });
        }
        ATSDK.post(() -> {
            if (impressed || destroyed || !view.isAttachedToWindow()) return;
            impressed = true;
            if (listener != null) listener.onAdImpressed(view, this.info);
        });
    }

    public void destory() {
        destroyed = true;
    }
}
