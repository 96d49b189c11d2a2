// Stand-in for Google Mobile Ads: hears a full-screen ad being shown, clicked and dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
    public void onAdClicked() {}
    public void onAdImpression() {}
}
