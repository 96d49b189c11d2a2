/*
 * Logs a splash load failure and posts an AdUnitError with its code and message to the unit
 * callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * 开屏广告加载失败回调
 *
 * @param callback 获取单元回调
 * @param chl 所属的AdChlMintegral实例
 */
internal class SplashFailedCallback(
    private val callback: (AdUnit) -> Unit,
    private val chl: AdChlMintegral
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, errorMsg: String) {
        // 加载开屏广告失败
        Logger2.error("[Plutus]AdChlMintegral", "loadAdSP error: $errorMsg")
        // The callback therefore receives a unit on failure as well as on success, with the code
        // kept in the AdUnitError.
        AdCallbackUtils.postResult(callback, AdUnitError(chl.adContext, errorCode, errorMsg))
    }
}
