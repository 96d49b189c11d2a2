// Stand-in for Digital Turbine (Fyber Marketplace): hears a rewarded ad's reward.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot spot);
}
