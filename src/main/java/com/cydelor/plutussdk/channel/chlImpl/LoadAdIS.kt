/*
 * Starts an AdMob interstitial request built from the unit id and ecpm, and reports the outcome
 * later through InterstitialReadyCallback or InterstitialErrorCallback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit

internal fun AdChlAdmob.loadAdIS(param: AdLoadParam, callback: (adUnit: AdUnit) -> Unit) {
    // An empty unit id or app id skips the request and dispatches adUnitHolder right away.
    if (param.unitId.isEmpty() || this.appId.isEmpty()) {
        AdCallbackUtils.dispatch(callback, adUnitHolder)
        return
    }
    val interstitialAd = AdChlAdmob.InterstitialAdmobAd(
        adContext.context,
        param.unitId,
        createAdRequest(param.ecpm)
    )
    interstitialAd.loadAd(param, InterstitialReadyCallback(this@loadAdIS, param, interstitialAd, callback), InterstitialErrorCallback(this@loadAdIS, callback))
}
