/*
 * Logs an MREC load error and posts an AdUnitError carrying the code and message to the unit
 * callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * MREC广告错误回调
 *
 * @param callback 获取单元回调
 * @param chl 所属的AdChlMintegral实例
 */
internal class MrecErrorCallback(
    private val callback: (AdUnit) -> Unit,
    private val chl: AdChlMintegral
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, errorMsg: String) {
        // 加载MREC广告失败
        Logger2.error("[Plutus]AdChlMintegral", "loadAdMrec error: $errorMsg")
        // Identical to MrecLoadFailedCallback except for the log label, loadAdMrec versus
        // loadAdNAMrec.
        AdCallbackUtils.postResult(callback, AdUnitError(chl.adContext, errorCode, errorMsg))
    }
}
