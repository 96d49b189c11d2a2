/*
 * Bridges AdMob listener events for one native ad into the SDK: impressions and opens become Shown
 * and Clicked on the ad's statusCallback, which drops them while null, and a failed load is
 * reported through onError before the ad is released.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.cydelor.plutussdk.channel.AdUnit

class AdmobLoadListener(
    private val onError: (Int, String) -> Unit,
    private val nativeAd: AdChlAdmob.NativeAdmobAd
) : AdListener() {
    override fun onAdClosed() {
        super.onAdClosed()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        onError(error.code,error.message)
        nativeAd.release()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        nativeAd.statusCallback?.invoke(AdUnit.Status.Shown)
    }

    override fun onAdOpened() {
        super.onAdOpened()
        // An opened overlay is reported as a click.
        nativeAd.statusCallback?.invoke(AdUnit.Status.Clicked)
    }
}
