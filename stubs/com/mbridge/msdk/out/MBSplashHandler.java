// Stand-in for the Mintegral ad SDK: a splash ad from a bid token, a placeholder drawn into the
// container with a Skip button that dismisses it.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The token is ignored and a placeholder with a Skip button is drawn into the container; the
 * Mintegral SDK instead shows the ad the token names.
 */
public class MBSplashHandler {
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setSplashLoadListener(MBSplashLoadListener l) {
        loadListener = l;
    }

    public void setSplashShowListener(MBSplashShowListener l) {
        showListener = l;
    }

    public void preLoadByToken(String token) {
        MBridgeSDKFactory.answer(() -> {
            ready = true;
            if (loadListener != null) loadListener.onLoadSuccessed(new MBridgeIds(unitId), 1);
        }, error -> {
            if (loadListener != null) loadListener.onLoadFailed(new MBridgeIds(unitId), error, 1);
        });
    }

    public void show(ViewGroup container, String token) {
        MBridgeIds ids = new MBridgeIds(unitId);
        if (!ready) {
            if (showListener != null) showListener.onShowFailed(ids, "not ready");
            return;
        }
        ready = false;
        FrameLayout ad = new FrameLayout(container.getContext());
        ad.setBackgroundColor(Color.rgb(90, 30, 100));
        TextView text = new TextView(container.getContext());
        text.setText("Splash ad");
        text.setTextColor(Color.WHITE);
        ad.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button skip = new Button(container.getContext());
        skip.setText("Skip");
        ad.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ad.setOnClickListener(v -> {
            if (showListener != null) showListener.onAdClicked(ids);
        });
        skip.setOnClickListener(v -> {
            container.removeView(ad);
            if (showListener != null) showListener.onDismiss(ids, 1);
        });
        container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
        if (showListener != null) showListener.onShowSuccessed(ids);
    }

    public void onDestroy() {
        ready = false;
    }
}
