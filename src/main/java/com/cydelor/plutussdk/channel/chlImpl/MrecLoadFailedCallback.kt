/*
 * Handles a failed native MREC load by logging the message and delivering an AdUnitError, built on
 * the channel's adContext, to the unit callback.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * MREC原生广告加载失败回调
 *
 * @param callback 获取单元回调
 * @param chl 所属的AdChlMintegral实例
 */
internal class MrecLoadFailedCallback(
    private val callback: (AdUnit) -> Unit,
    private val chl: AdChlMintegral
) : (Int, String) -> Unit {
    override fun invoke(errorCode: Int, errorMsg: String) {
        // 加载原生MREC广告失败
        Logger2.error("[Plutus]AdChlMintegral", "loadAdNAMrec error: $errorMsg")
        // The callback receives this error unit where a successful load would give it an
        // AdUMintegralNAMrec.
        AdCallbackUtils.postResult(callback, AdUnitError(chl.adContext, errorCode, errorMsg))
    }
}
