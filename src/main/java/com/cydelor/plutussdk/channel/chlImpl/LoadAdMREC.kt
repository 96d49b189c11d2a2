/*
 * Loads an MREC slot through AdMob and picks the format from param.realAdType. BA builds a
 * BannerAd whose success yields an AdUAdmobMREC unit. NA builds a NativeAdmobAd whose success
 * yields an AdUAdmobMRECNative unit. Each path has its own MREC error callback, so failures are
 * logged under separate labels.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.common.AdType

internal fun AdChlAdmob.loadAdMREC(param: AdLoadParam, callback: (adUnit: AdUnit) -> Unit) {
    // No unit id or no app id means no request, and adUnitHolder is dispatched immediately.
    if (param.unitId.isEmpty() || this.appId.isEmpty()) {
        AdCallbackUtils.dispatch(callback, adUnitHolder)
        return
    }
    // An MREC slot is served either as a banner or as a native ad
    if (param.realAdType == AdType.BA) {
        val bannerAd = AdChlAdmob.BannerAd(
            adContext.context,
            param.unitId,
            createAdRequest(param.ecpm)
        ).apply {
            loadAd(
                param,
                MrecBannerReadyCallback(this@loadAdMREC, param, this, callback),
                MrecBannerErrorCallback(this@loadAdMREC, callback)
            )
        }
    } else if (param.realAdType == AdType.NA) {
        // Inside apply, this is the new NativeAdmobAd, so the ready callback wraps the same
        // instance that performs the load.
        val nativeAd = AdChlAdmob.NativeAdmobAd(
            adContext.context,
            param.unitId,
            createAdRequest(param.ecpm)
        ).apply {
            loadAd(
                param,
                MrecNativeReadyCallback(this@loadAdMREC, param, this, callback),
                MrecNativeErrorCallback(this@loadAdMREC, callback)
            )
        }
    } else {
        // Any other realAdType also falls back to adUnitHolder, so the caller still gets a
        // dispatched reply.
        AdCallbackUtils.dispatch(callback, adUnitHolder)
    }
}
