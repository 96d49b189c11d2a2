package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobIS
import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.InterstitialAdmobAd

/**
 * 插屏广告加载成功的回调
 * */
internal class InterstitialLoadedCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: InterstitialAdmobAd,
    private val callback: (AdUnit) -> Unit
) : ((AdUnitBase) -> Unit) {

    /**
     * Called once the interstitial ad has finished loading.
     */
    override fun invoke(it: AdUnitBase) {
        onLoaded(it)
    }

    /** 加载成功的回调 */
    private fun onLoaded(it: AdUnitBase) {
        // Wraps the loaded interstitial ad with the channel context and original load parameters,
        // so the caller receives an AdUAdmobIS.
        val adUnit = AdUAdmobIS(admob.adContext, param, ad)
        callback.dispatch(adUnit)
    }
}
