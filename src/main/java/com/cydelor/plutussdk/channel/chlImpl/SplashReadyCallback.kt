/*
 * When the splash unit reports ready, builds an AdUMintegralSplash from the channel's adContext,
 * the load parameters and the captured splash unit, then posts it to the unit callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUMintegralSplash

/**
 * 开屏广告准备回调
 *
 * @param chl 所属的AdChlMintegral实例
 * @param adLoadParam 广告加载参数
 * @param splashUnit 开屏广告单元
 * @param callback 获取单元回调
 */
internal class SplashReadyCallback(
    private val chl: AdChlMintegral,
    private val adLoadParam: AdLoadParam,
    private val splashUnit: AdChlMintegral.SplashAdUnit,
    private val callback: (AdUnit) -> Unit
) : (AdChannel.AdUnitBase) -> Unit {
    override fun invoke(unit: AdChannel.AdUnitBase) {   
        // 开屏广告准备成功
        val splash = AdUMintegralSplash(chl.adContext, adLoadParam, splashUnit)
        // As with the rewarded callback, this calls postResult directly inside invoke rather than
        // through adContext.launchInScope.
        AdCallbackUtils.postResult(callback, splash)
    }
}
