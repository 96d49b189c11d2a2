/*
 * Loads a native ad: with both ids present it builds a NativeAdmobAd and lets its ready or error
 * callback answer the caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.chlImpl.AdChlAdmob.NativeAdmobAd

/**
 * 方式(NA) Native 广告加载
 * */
internal fun AdChlAdmob.loadAdNA(param: AdLoadParam, callback: (AdUnit) -> Unit) {
    // 检查参数的有效性
    if (param.unitId.isEmpty() || appId.isEmpty()) {
        // If either id is empty, no request is made, and the caller still gets adUnitHolder rather
        // than an error.
        callback.dispatch(adUnitHolder)
        return
    }

    // 发起广告查询请求
    val nativeAd = NativeAdmobAd(adContext.context, param.unitId, adRequest(param.ecpm))
    nativeAd.loadAd(
        param,
        NativeReadyCallback(this, param, nativeAd, callback),
        NativeErrorCallback(callback, this)
    )
}
