// Stand-in for the TradPlus ad SDK: a banner view filled with a plain placeholder; it reports
// loaded, impression once on screen, and a click when tapped.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import java.util.Map;

/**
 * In this stub the unit id and custom params are ignored, impression fires at most once per
 * banner, and onAdClosed, onAdShowFailed and onBannerRefreshed are never called.
 */
public class TPBanner extends FrameLayout {
    private BannerAdListener listener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public TPBanner(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onAdClicked(new TPAdInfo());
        });
    }

    public void setAdListener(BannerAdListener l) {
        listener = l;
    }

    public void setCustomParams(Map<String, Object> params) {}

    public void loadAd(String unitId) {
        TradPlusSdk.answer(() -> {
            if (destroyed) return;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(110, 60, 20));
            addView(text, new LayoutParams(-1, -1));
            loaded = true;
            if (listener != null) listener.onAdLoaded(new TPAdInfo());
            if (isAttachedToWindow()) impression();
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) post(this::impression);
    }

    private void impression() {
        if (shown || destroyed) return;
        shown = true;
        if (listener != null) listener.onAdImpression(new TPAdInfo());
    }

    public void onDestroy() {
        destroyed = true;
        removeAllViews();
    }
}
