// Stand-in for the TradPlus ad SDK: rewarded ad (a placeholder shown over the activity).
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

/**
 * This stub ignores context, unit id and sceneId, and reports impression, video start, video end
 * and reward together on show, before close.
 */
public class TPReward {
    private RewardAdListener listener;
    private boolean ready;

    public TPReward(Context context, String unitId) {
    }

    public void setAdListener(RewardAdListener l) {
        listener = l;
    }

    public void loadAd() {
        TradPlusSdk.answer(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(new TPAdInfo());
        }, error -> {
            if (listener != null) listener.onAdFailed(error);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = new TPAdInfo();
        if (!ready || activity == null) {
            if (listener != null) listener.onAdVideoError(info, new TPAdError(4, "not ready"));
            return;
        }
        ready = false;
        TradPlusSdk.showPlaceholder(activity, "Rewarded ad", () -> {
            if (listener != null) listener.onAdClosed(info);
        });
        if (listener != null) {
            listener.onAdImpression(info);
            listener.onAdVideoStart(info);
            listener.onAdVideoEnd(info);
            listener.onAdReward(info);
        }
    }

    public void onDestroy() {
        listener = null;
    }
}
