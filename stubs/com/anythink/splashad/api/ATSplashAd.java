// Stand-in for the TopOn ad SDK: a splash ad, a placeholder drawn into the given container with
// a Skip button that dismisses it.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;

public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdListener listener;
    private boolean ready;

    /**
     * The context, timeout and defaultConfig are ignored, so onAdLoadTimeout is never called and
     * onAdLoaded always gets false, unlike TopOn, which waits for the ad up to the timeout.
     */
    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int timeout, String defaultConfig) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadAd() {
        ATSDK.answer(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(false);
        }, error -> {
            if (listener != null) listener.onNoAdError(error);
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(ready, false, new ATAdInfo(0, placementId));
    }

    /**
     * A show without a loaded ad returns silently, with no listener callback.
     */
    public void show(Activity activity, ViewGroup container) {
        if (!ready) return;
        ready = false;
        ATAdInfo info = new ATAdInfo(0, placementId);
        FrameLayout ad = new FrameLayout(activity);
        ad.setBackgroundColor(Color.rgb(20, 90, 70));
        TextView text = new TextView(activity);
        text.setText("Splash ad");
        text.setTextColor(Color.WHITE);
        ad.addView(text, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button skip = new Button(activity);
        skip.setText("Skip");
        ad.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdClick(info);
        });
        skip.setOnClickListener(v -> {
            container.removeView(ad);
            if (listener != null) listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        });
        container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
        if (listener != null) listener.onAdShow(info);
    }
}
