/*
 * Reports a failed splash ad query: the code and message are logged, then sent to the caller
 * inside an AdUnitError.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * Splash 广告查询过程失败的回调
 * */
internal class SplashErrorCallback(
    private val callback: (AdUnit) -> Unit,
    private val admob: AdChlAdmob
) : ((Int, String) -> Unit) {

    override fun invoke(errCode: Int, errMsg: String) {
        onError(errCode, errMsg)
    }

    /** 加载失败的最终回调 */
    private fun onError(errCode: Int, errMsg: String) {
        Logger2.e("[Plutus]AdChlAdmob", "loadAdNASP error: $errMsg")
        // errCode reaches the caller unchanged; only errMsg is written to the log.
        callback.dispatch(AdUnitError(admob.adContext, errCode, errMsg))
    }
}
