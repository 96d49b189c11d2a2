/*
 * Turns a native load failure, given as a code and a message, into an AdUnitError for the caller
 * after logging it.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * Native 广告加载失败的回调
 * */
internal class NativeErrorCallback(
    private val callback: (AdUnit) -> Unit,
    private val admob: AdChlAdmob
) : ((Int, String) -> Unit) {
    override fun invoke(errCode: Int, errMsg: String) {
        onError(errCode, errMsg)
    }

    /** 加载失败的最终回调 */
    private fun onError(errCode: Int, errMsg: String) {
        Logger2.e("[Plutus]AdChlAdmob", "loadAdNA error: $errMsg")
        // The caller learns of failure through the same AdUnit callback as success, with errCode
        // and errMsg carried inside the AdUnitError.
        callback.dispatch(AdUnitError(admob.adContext, errCode, errMsg))
    }
}
