// Stand-in for Chartboost Helium: hears a banner's events.
package com.chartboost.heliumsdk.ad;

import java.util.HashMap;

public interface HeliumBannerAdListener {
    void didCache(String placementName, HeliumAdError error);
    void didClick(String placementName, HeliumAdError error);
    void didRecordImpression(String placementName);
    void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo);
}
