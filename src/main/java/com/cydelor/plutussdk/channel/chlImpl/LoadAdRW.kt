/*
 * Loads a rewarded video ad: with both ids present it builds a RewardedAdmobAd whose loaded or
 * error callback answers the caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.RewardedAdmobAd

/**
 * 方式(RW) 激励视频广告加载
 * */
internal fun AdChlAdmob.loadAdRW(param: AdLoadParam, callback: (AdUnit) -> Unit) {
    // 检查参数的有效性
    if (param.unitId.isEmpty() || appId.isEmpty()) {
        // An empty id skips the request, yet the caller is still answered, with adUnitHolder
        // rather than an AdUnitError.
        callback.dispatch(adUnitHolder)
        return
    }

    // 发起广告查询请求
    val rwAd = RewardedAdmobAd(adContext.context, param.unitId, adRequest(param.ecpm))
    rwAd.loadAd(
        param,
        RewardedLoadedCallback(this, param, rwAd, callback),
        RewardedErrorCallback(callback, this)
    )
}
