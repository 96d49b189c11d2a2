// Stand-in for Chartboost Helium: a banner view filled with a plain placeholder. A load reports
// the winning bid (price 0) and the cached ad; it reports its impression once on screen.
package com.chartboost.heliumsdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.chartboost.heliumsdk.HeliumSdk;
import java.util.HashMap;

public class HeliumBannerAd extends FrameLayout {
    public enum HeliumBannerSize { STANDARD, MEDIUM }

    private final String placement;
    private final HeliumBannerAdListener listener;
    private boolean loaded;
    private boolean shown;

    /**
     * The size argument is ignored in this stub, which fills whatever space the layout gives it
     * with its placeholder, unlike Helium, which requests and lays out a banner of the chosen
     * size.
     */
    public HeliumBannerAd(Context context, String placement, HeliumBannerSize size, HeliumBannerAdListener listener) {
        super(context);
        this.placement = placement;
        this.listener = listener;
        setOnClickListener(v -> {
            if (loaded) listener.didClick(placement, null);
        });
    }

    public void load() {
        HeliumSdk.answer(() -> {
            TextView text = new TextView(getContext());
            text.setText("Ad");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(120, 30, 40));
            removeAllViews();
            addView(text, new LayoutParams(-1, -1));
            loaded = true;
            HashMap<String, String> bid = new HashMap<>();
            bid.put("price", "0");
            listener.didReceiveWinningBid(placement, bid);
            listener.didCache(placement, null);
            if (isAttachedToWindow()) impression();
        }, () -> listener.didCache(placement, new HeliumAdError(3, "no fill")));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) post(this::impression);
    }

    private void impression() {
        if (shown) return;
        shown = true;
        listener.didRecordImpression(placement);
    }

    public void clearAd() {
        removeAllViews();
    }

    public void destroy() {
        loaded = false;
        removeAllViews();
    }
}
