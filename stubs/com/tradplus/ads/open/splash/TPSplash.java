// Stand-in for the TradPlus ad SDK: a splash ad. It has no view here: shown, it reports its
// impression and, after its 3 second countdown, its close.
package com.tradplus.ads.open.splash;

import android.content.Context;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.TradPlusSdk;

public class TPSplash {
    private SplashAdListener listener;
    private boolean ready;

    public TPSplash(Context context, String unitId) {
    }

    public void setAdListener(SplashAdListener l) {
        listener = l;
    }

    public void loadAd(Object extras) {
        TradPlusSdk.answer(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(new TPAdInfo(), new TPBaseAd());
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    public void showAd() {
        TPAdInfo info = new TPAdInfo();
        if (!ready) {
            if (listener != null) listener.onAdShowFailed(info, new TPAdError(4, "not ready"));
            return;
        }
        ready = false;
        if (listener != null) listener.onAdImpression(info);
        TradPlusSdk.postDelayed(() -> {
            if (listener != null) listener.onAdClosed(info);
        }, 3000);
    }

    public void onDestroy() {
        listener = null;
    }
}
