// Stand-in for Google Mobile Ads: a banner view. A load fills it with a plain placeholder; it
// reports loaded, then impression (and the paid value) once on screen, and a click when tapped.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The paid value is ten times the request's "rusd" floor, sent once with the first impression and
 * skipped when zero; pause() and resume() do nothing, while the real view pauses and resumes its
 * ad work.
 */
public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;
    private long valueMicros;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener != null && loaded) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return loaded ? new ResponseInfo() : null;
    }

    public void loadAd(AdRequest request) {
        valueMicros = MobileAds.valueMicros(request);
        MobileAds.answer(() -> {
            if (destroyed) return;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad");
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setBackgroundColor(Color.rgb(30, 60, 110));
            addView(text, new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()), Gravity.CENTER));
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
            if (isAttachedToWindow()) impression();
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) MobileAds.post(this::impression);
    }

    private void impression() {
        if (impressed || destroyed || !loaded) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (paidListener != null && valueMicros > 0) paidListener.onPaidEvent(new AdValue(valueMicros));
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
