/*
 * Converts a rewarded-ad load failure into an AdUnitError posted to the unit callback, after
 * logging the message under the loadAdRW label.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * 激励广告加载失败回调
 *
 * @param callback 获取单元回调
 * @param chl 所属的AdChlMintegral实例
 */
internal class RewardedFailedCallback(
    private val callback: (AdUnit) -> Unit,
    private val chl: AdChlMintegral
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, errorMsg: String) {
        // 加载激励广告失败
        Logger2.error("[Plutus]AdChlMintegral", "loadAdRW error: $errorMsg")
        // The numeric errorCode is not logged; it survives only inside the AdUnitError.
        AdCallbackUtils.postResult(callback, AdUnitError(chl.adContext, errorCode, errorMsg))
    }
}
