/*
 * Once the native unit reports ready, wraps it with the load parameters in an AdUMintegralNAMrec
 * and posts that to the unit callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUMintegralNAMrec

/**
 * MREC原生广告准备回调
 *
 * @param chl 所属的AdChlMintegral实例
 * @param adLoadParam 广告加载参数
 * @param nativeUnit 原生广告单元
 * @param callback 获取单元回调
 */
internal class MrecChannelReadyCallback(
    private val chl: AdChlMintegral,
    private val adLoadParam: AdLoadParam,
    private val nativeUnit: AdChlMintegral.NativeAdUnit,
    private val callback: (AdUnit) -> Unit
) : (AdChannel.AdUnitBase) -> Unit {
    override fun invoke(unit: AdChannel.AdUnitBase) {
        // Construction and posting run in the block given to adContext.launchInScope, so the
        // callback may fire after invoke returns; the rewarded and splash ready callbacks call
        // postResult directly instead.
        chl.adContext.launchInScope {
            // 在协程中创建MREC广告
            val mrec = AdUMintegralNAMrec(chl.adContext, adLoadParam, nativeUnit)
            AdCallbackUtils.postResult(callback, mrec)
        }
    }
}
