package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobSP
import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.AppOpenAdmobAd

/**
 * App Open 广告加载成功的回调
 * */
internal class AppOpenLoadedCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AppOpenAdmobAd,
    private val callback: (AdUnit) -> Unit
) : ((AdUnitBase) -> Unit) {
    /**
     * Called once the app open ad has finished loading.
     */
    override fun invoke(it: AdUnitBase) {
        onLoaded(it)
    }

    /** 加载成功的回调 */
    private fun onLoaded(it: AdUnitBase) {
        // The loaded app open ad reaches the caller wrapped as an AdUAdmobSP, together with the
        // channel context and load parameters.
        val adUnit = AdUAdmobSP(admob.adContext, param, ad)
        callback.dispatch(adUnit)
    }
}
