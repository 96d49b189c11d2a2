// Stand-in for Pangle (PAG SDK): a banner, a view with a plain placeholder; it reports its
// impression once on screen and a click when tapped.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGBannerAd {
    private final FrameLayout view;
    private PAGBannerAdInteractionListener listener;
    private boolean shown;

    private PAGBannerAd(Context context) {
        view = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.rgb(60, 60, 130));
        view.addView(text, new FrameLayout.LayoutParams(-1, -1));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                PAGSdk.post(() -> {
                    if (shown) return;
                    shown = true;
                    if (listener != null) listener.onAdShowed();
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    /**
     * The unit id and the requested size are ignored, unlike Pangle: no network request is made,
     * and the placeholder fills whatever space its container gives it.
     */
    public static void loadAd(String unitId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        PAGSdk.answer(() -> listener.onAdLoaded(new PAGBannerAd(PAGSdk.context())), () -> listener.onError(20001, "no fill"));
    }

    public View getBannerView() {
        return view;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener l) {
        listener = l;
    }

    /**
     * Bidding results passed to win and loss are dropped here.
     */
    public void win(Double price) {}

    public void loss(Double price, String reason, String winBidder) {}

    public void destroy() {
        view.removeAllViews();
    }
}
