// Stand-in for Google Mobile Ads (before 20): hears a custom event interstitial.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
    void onAdLoaded();
}
