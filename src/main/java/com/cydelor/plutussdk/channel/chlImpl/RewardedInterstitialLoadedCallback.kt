package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobRWIS
import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.RewardedInterstitialAdmobAd

/**
 * 插屏视频广告加载成功的回调
 * */
internal class RewardedInterstitialLoadedCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: RewardedInterstitialAdmobAd,
    private val callback: (AdUnit) -> Unit
) : ((AdUnitBase) -> Unit) {
    /**
     * Called once the rewarded interstitial ad has finished loading.
     */
    override fun invoke(it: AdUnitBase) {
        onLoaded(it)
    }

    /** 加载成功的回调 */
    private fun onLoaded(it: AdUnitBase) {
        // Wraps the loaded rewarded interstitial ad with the channel context and original load
        // parameters, so the caller receives an AdUAdmobRWIS.
        val adUnit = AdUAdmobRWIS(admob.adContext, param, ad)
        callback.dispatch(adUnit)
    }
}
