/*
 * Starts an AdMob banner request built from the unit id and ecpm, and reports the outcome later
 * through BannerReadyCallback or BannerErrorCallback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit

internal fun AdChlAdmob.loadAdBA(param: AdLoadParam, callback: (adUnit: AdUnit) -> Unit) {
    // With no unit id or no app id no request is made, and adUnitHolder is dispatched at once
    // instead.
    if (param.unitId.isEmpty() || this.appId.isEmpty()) {
        AdCallbackUtils.dispatch(callback, adUnitHolder)
        return
    }
    val bannerAd = AdChlAdmob.BannerAd(
        adContext.context,
        param.unitId,
        createAdRequest(param.ecpm)
    ).apply {
        loadAd(param,
            BannerReadyCallback(this@loadAdBA, param, this, callback), BannerErrorCallback(this@loadAdBA, callback))
    }
}
