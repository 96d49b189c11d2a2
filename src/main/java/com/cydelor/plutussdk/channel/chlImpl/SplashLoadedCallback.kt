/*
 * Wraps a loaded splash ad, which is a NativeAdmobAd, into an AdUAdmobNA and passes it to the
 * caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobNA
import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.NativeAdmobAd

/**
 * Splash 广告加载成功的回调
 * */
internal class SplashLoadedCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: NativeAdmobAd,
    private val callback: (AdUnit) -> Unit
) : ((AdUnitBase) -> Unit) {
    override fun invoke(it: AdUnitBase) {
        onLoaded(it)
    }

    /** 加载成功的回调 */
    private fun onLoaded(it: AdUnitBase) {
        // The unit is built from the stored ad, the channel context and the load parameters kept
        // since construction.
        val adunit = AdUAdmobNA(admob.adContext, param, ad)
        callback.dispatch(adunit)
    }
}
