// Stand-in for the TopOn ad SDK: a banner view filled with a plain placeholder. It reports
// loaded, shown once on screen, and a click when tapped.
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import java.util.Map;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public ATBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onBannerClicked(info());
        });
    }

    public void setPlacementId(String id) {
        placementId = id;
    }

    /**
     * The extras are dropped here, unlike TopOn's banner, which keeps them and passes them to the
     * ad networks when it loads.
     */
    public void setLocalExtra(Map<String, Object> extra) {}

    public void setBannerAdListener(ATBannerListener l) {
        listener = l;
    }

    private ATAdInfo info() {
        return new ATAdInfo(0, placementId);
    }

    public void loadAd() {
        ATSDK.answer(() -> {
            if (destroyed) return;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(20, 90, 70));
            addView(text, new LayoutParams(-1, -1));
            loaded = true;
            if (listener != null) listener.onBannerLoaded();
            if (isAttachedToWindow()) show();
        }, error -> {
            if (listener != null) listener.onBannerFailed(error);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) ATSDK.post(this::show);
    }

    private void show() {
        if (shown || destroyed) return;
        shown = true;
        if (listener != null) listener.onBannerShow(info());
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loaded && !destroyed, false, info());
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
