/*
 * Loads a rewarded interstitial ad, using the same id check and the same pairing of a loaded and
 * an error callback as the rewarded and native loaders.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.RewardedInterstitialAdmobAd

/**
 * 方式(RWIS) 插屏视频广告加载
 * */
internal fun AdChlAdmob.loadAdRWIS(param: AdLoadParam, callback: (AdUnit) -> Unit) {
    // 检查参数的有效性
    if (param.unitId.isEmpty() || appId.isEmpty()) {
        callback.dispatch(adUnitHolder)
        return
    }

    // 发起广告查询请求
    val rwisAd = RewardedInterstitialAdmobAd(adContext.context, param.unitId, adRequest(param.ecpm))
    // param and the ad instance go to the loaded callback, so the resulting AdUAdmobRWIS keeps the
    // original load parameters.
    rwisAd.loadAd(
        param,
        RewardedInterstitialLoadedCallback(this, param, rwisAd, callback),
        RewardedInterstitialErrorCallback(callback, this)
    )
}
