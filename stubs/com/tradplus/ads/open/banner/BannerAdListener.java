// Stand-in for the TradPlus ad SDK: hears the banner ad's events.
package com.tradplus.ads.open.banner;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public interface BannerAdListener {
    void onAdLoaded(TPAdInfo info);
    void onAdLoadFailed(TPAdError error);
    void onAdClicked(TPAdInfo info);
    void onAdImpression(TPAdInfo info);
    void onAdClosed(TPAdInfo info);
    void onAdShowFailed(TPAdError error, TPAdInfo info);
    void onBannerRefreshed();
}
