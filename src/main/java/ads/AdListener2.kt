package ads

/**
 * What a screen hears about an ad of a scene it loads or shows through AdManager.
 *
 * Screens name the same event in different words; each event goes to the first override along
 * its chain, so a listener overrides whichever name it uses:
 * shown: onAdImpression → onAdDisplayed → onAdShown → onAdShow; clicked: onAdClick → onAdClicked;
 * closed: onAdHidden → onAdClose → onAdClosed; show failed: onAdShowFailed → onAdFailed;
 * rewarded: onRewardAdGetReward → onAdRewarded; loaded: onBannerAdLoaded → onLoadSuccess →
 * onAdLoaded; not loaded: onAdLoadFailed.
 */
interface AdListener2 {
    fun onAdImpression() = onAdDisplayed()
    fun onAdDisplayed() = onAdShown()
    fun onAdShown() = onAdShow()
    fun onAdShow() {}

    fun onAdClick() = onAdClicked()
    fun onAdClicked() {}

    fun onAdHidden() = onAdClose()
    fun onAdClose() = onAdClosed()
    fun onAdClosed() {}

    fun onAdShowFailed() = onAdFailed()
    fun onAdFailed() {}

    fun onRewardAdGetReward() = onAdRewarded()
    fun onAdRewarded() {}

    fun onBannerAdLoaded() = onLoadSuccess()
    fun onLoadSuccess() = onAdLoaded()
    fun onAdLoaded() {}
    fun onAdLoadFailed() {}
}
