package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobRW
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.RewardedAdmobAd

/**
 * 激励视频广告加载成功的回调
 * */
internal class RewardedLoadedCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: RewardedAdmobAd,
    private val callback: (AdUnit) -> Unit
) : ((AdUnitBase) -> Unit) {
    /**
     * Called once the rewarded ad has finished loading.
     */
    override fun invoke(it: AdUnitBase) {
        onLoaded(it)
    }

    /** 加载成功的回调 */
    private fun onLoaded(it: AdUnitBase) {
        // Wraps the loaded rewarded ad with the channel context and the original load parameters,
        // so the caller receives an AdUAdmobRW.
        val adUnit = AdUAdmobRW(admob.adContext, param, ad)
        callback.dispatch(adUnit)
    }
}
