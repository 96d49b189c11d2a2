/*
 * Reports an interstitial load failure by logging it and passing an AdUnitError to the unit
 * callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * 插屏广告加载失败回调
 *
 * @param callback 获取单元回调
 * @param chl 所属的AdChlMintegral实例
 */
internal class InterstitialFailedCallback(
    private val callback: (AdUnit) -> Unit,
    private val chl: AdChlMintegral
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, errorMsg: String) {
        // 加载插屏广告失败
        Logger2.error("[Plutus]AdChlMintegral", "loadAdIS error: $errorMsg")
        // The error code reaches only the AdUnitError, not the log line; the error unit is tied to
        // the channel's adContext.
        AdCallbackUtils.postResult(callback, AdUnitError(chl.adContext, errorCode, errorMsg))
    }
}
