/*
 * On the ready signal, wraps the captured reward video unit and load parameters in an
 * AdUMintegralRewarded and posts it to the unit callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUMintegralRewarded

/**
 * 激励广告准备回调
 *
 * @param chl 所属的AdChlMintegral实例
 * @param adLoadParam 广告加载参数
 * @param rewardVideoUnit 激励视频广告单元
 * @param callback 获取单元回调
 */
internal class RewardedReadyCallback(
    private val chl: AdChlMintegral,
    private val adLoadParam: AdLoadParam, 
    private val rewardVideoUnit: AdChlMintegral.RewardVideoAdUnit,
    private val callback: (AdUnit) -> Unit
) : (AdChannel.AdUnitBase) -> Unit {
    override fun invoke(unit: AdChannel.AdUnitBase) {
        // 激励广告准备成功
        val rewarded = AdUMintegralRewarded(chl.adContext, adLoadParam, rewardVideoUnit)
        // Posting happens directly in invoke, with no launchInScope step, so the wrapper is built
        // on whatever thread calls this callback.
        AdCallbackUtils.postResult(callback, rewarded)
    }
}
