// Stand-in for Chartboost Helium: hears an interstitial's events.
package com.chartboost.heliumsdk.ad;

import java.util.HashMap;

public interface HeliumInterstitialAdListener {
    void didCache(String placementName, HeliumAdError error);
    void didShow(String placementName, HeliumAdError error);
    void didClick(String placementName, HeliumAdError error);
    void didClose(String placementName, HeliumAdError error);
    void didRecordImpression(String placementName);
    void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo);
}
