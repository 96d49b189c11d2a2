// Stand-in for Pangle (PAG SDK): a native ad. Registered in a view, it reports its impression
// once that view is on screen and a click when a click view is tapped.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.view.View;
import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import java.util.List;

public class PAGNativeAd {
    private final PAGNativeAdData data;
    private boolean shown;

    private PAGNativeAd() {
        data = new PAGNativeAdData(PAGSdk.context());
    }

    /**
     * The unit id and the request are ignored: no network request is made, and loads fail only
     * while PAGSdk.failLoads is set.
     */
    public static void loadAd(String unitId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        PAGSdk.answer(() -> listener.onAdLoaded(new PAGNativeAd()), () -> listener.onError(20001, "no fill"));
    }

    public PAGNativeAdData getNativeAdData() {
        return data;
    }

    /**
     * The creative views and the dislike view are ignored, unlike Pangle, so onAdDismissed is
     * never called.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> creativeViews, List<View> clickViews,
                                           View dislikeView, PAGNativeAdInteractionListener listener) {
        for (View v : clickViews) {
            v.setOnClickListener(c -> listener.onAdClicked());
        }
        Runnable impression = () -> {
            if (shown) return;
            shown = true;
            listener.onAdShowed();
        };
        if (container.isAttachedToWindow()) PAGSdk.post(impression);
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                PAGSdk.post(impression);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    public void win(Double price) {}

    public void loss(Double price, String reason, String winBidder) {}
}
