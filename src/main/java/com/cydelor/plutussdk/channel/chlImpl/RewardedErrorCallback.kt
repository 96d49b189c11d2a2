/*
 * Reports a rewarded video load failure: it logs the message under the AdChlAdmob tag, then hands
 * the caller an AdUnitError.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

/**
 * 激励视频广告的加载失败的回调
 * */
internal class RewardedErrorCallback(
    private val callback: (AdUnit) -> Unit,
    private val admob: AdChlAdmob
) : ((Int, String) -> Unit) {

    override fun invoke(errCode: Int, errMsg: String) {
        onError(errCode, errMsg)
    }

    /** 加载失败的最终回调 */
    private fun onError(errCode: Int, errMsg: String) {
        // The loadAdRW prefix tells rewarded failures apart from the other loaders that log under
        // this tag.
        Logger2.e("[Plutus]AdChlAdmob", "loadAdRW error: $errMsg")
        callback.dispatch(AdUnitError(admob.adContext, errCode, errMsg))
    }
}
