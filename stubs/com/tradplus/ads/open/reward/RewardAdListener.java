// Stand-in for the TradPlus ad SDK: hears the reward ad's events.
package com.tradplus.ads.open.reward;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public interface RewardAdListener {
    void onAdLoaded(TPAdInfo info);
    void onAdFailed(TPAdError error);
    void onAdClicked(TPAdInfo info);
    void onAdImpression(TPAdInfo info);
    void onAdClosed(TPAdInfo info);
    void onAdVideoStart(TPAdInfo info);
    void onAdVideoEnd(TPAdInfo info);
    void onAdReward(TPAdInfo info);
    void onAdVideoError(TPAdInfo info, TPAdError error);
}
