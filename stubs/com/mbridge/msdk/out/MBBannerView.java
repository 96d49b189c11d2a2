// Stand-in for the Mintegral ad SDK: a banner view filled with a plain placeholder from a bid
// token; it reports loaded, impression once on screen, and a click when tapped.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The bid token is ignored and a plain placeholder fills the view, while setRefreshTime and
 * setAllowShowCloseBtn do nothing here; the Mintegral SDK loads the ad the token names and applies
 * both settings.
 */
public class MBBannerView extends FrameLayout {
    private String unitId;
    private BannerAdListener listener;
    private boolean loaded;
    private boolean shown;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onClick(new MBridgeIds(unitId));
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setAllowShowCloseBtn(boolean allow) {}

    public void setRefreshTime(int seconds) {}

    public void setBannerAdListener(BannerAdListener l) {
        listener = l;
    }

    public void loadFromBid(String token) {
        MBridgeSDKFactory.answer(() -> {
            if (released) return;
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Ad");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(90, 30, 100));
            addView(text, new LayoutParams(-1, -1));
            loaded = true;
            if (listener != null) listener.onLoadSuccessed(new MBridgeIds(unitId));
            if (isAttachedToWindow()) impression();
        }, error -> {
            if (listener != null) listener.onLoadFailed(new MBridgeIds(unitId), error);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) post(this::impression);
    }

    private void impression() {
        if (shown || released) return;
        shown = true;
        if (listener != null) listener.onLogImpression(new MBridgeIds(unitId));
    }

    public void release() {
        released = true;
        removeAllViews();
    }
}
