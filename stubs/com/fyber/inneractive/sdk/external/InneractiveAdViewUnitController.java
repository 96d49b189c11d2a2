// Stand-in for Digital Turbine (Fyber Marketplace): shows a spot's ad in a view (a plain
// placeholder); it reports the impression once on screen and a click when tapped.
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener listener;
    private boolean impressed;

    public void setEventsListener(InneractiveAdViewEventsListener l) {
        listener = l;
    }

    public void bindView(ViewGroup view) {
        // A plain text view takes the place of the loaded ad creative.
        TextView ad = new TextView(view.getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(30, 100, 120));
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(spot);
        });
        view.removeAllViews();
        view.addView(ad, new ViewGroup.LayoutParams(-1, -2));
        Runnable impression = () -> {
            if (impressed) return;
            impressed = true;
            // The impression data always carries a value of 0 here, not what the ad earned.
            if (listener instanceof InneractiveAdViewEventsListenerWithImpressionData) {
                ((InneractiveAdViewEventsListenerWithImpressionData) listener).onAdImpression(spot, new ImpressionData(0));
            } else if (listener != null) {
                listener.onAdImpression(spot);
            }
        };
        if (view.isAttachedToWindow()) InneractiveAdManager.post(impression);
        else ad.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                InneractiveAdManager.post(impression);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }
}
