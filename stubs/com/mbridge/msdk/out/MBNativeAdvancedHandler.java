// Stand-in for the Mintegral ad SDK: an advanced native ad (a placeholder view) loaded from a bid
// token; it reports its impression once its view is on screen.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The token is ignored and the view holds a plain placeholder, while the size, mute, autoplay,
 * pause and resume calls do nothing here; the Mintegral SDK loads the ad the token names and acts
 * on those calls.
 */
public class MBNativeAdvancedHandler {
    private final String unitId;
    private final FrameLayout adView;
    private NativeAdvancedAdListener listener;
    private boolean loaded;
    private boolean shown;

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.unitId = unitId;
        adView = new FrameLayout(activity);
        adView.setOnClickListener(v -> {
            if (loaded && listener != null) listener.onClick(new MBridgeIds(unitId));
        });
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (loaded) MBridgeSDKFactory.post(() -> impression());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    public void setNativeViewSize(int width, int height) {}

    public void setPlayMuteState(int state) {}

    public void autoLoopPlay(int mode) {}

    public void setAdListener(NativeAdvancedAdListener l) {
        listener = l;
    }

    public void loadByToken(String token) {
        MBridgeSDKFactory.answer(() -> {
            TextView text = new TextView(adView.getContext());
            text.setText("Sponsored");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(90, 30, 100));
            adView.removeAllViews();
            adView.addView(text, new FrameLayout.LayoutParams(-1, -1));
            loaded = true;
            if (listener != null) listener.onLoadSuccessed(new MBridgeIds(unitId));
            if (adView.isAttachedToWindow()) impression();
        }, error -> {
            if (listener != null) listener.onLoadFailed(new MBridgeIds(unitId), error);
        });
    }

    private void impression() {
        if (shown) return;
        shown = true;
        if (listener != null) listener.onLogImpression(new MBridgeIds(unitId));
    }

    public ViewGroup getAdViewGroup() {
        return adView;
    }

    public void onPause() {}

    public void onResume() {}

    public void release() {
        loaded = false;
        adView.removeAllViews();
    }
}
