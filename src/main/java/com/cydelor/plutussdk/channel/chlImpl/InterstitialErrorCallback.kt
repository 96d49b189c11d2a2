/*
 * Turns an interstitial load failure into an AdUnitError built from the adapter's adContext plus
 * the failure code and message, logs it under the loadAdIS label, and dispatches the error unit to
 * the caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

internal class InterstitialErrorCallback(
    private val admob: AdChlAdmob,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        Logger.log("[Plutus]AdChlAdmob", "loadAdIS error: $msg")
        AdCallbackUtils.dispatch(
            callback,
            AdUnitError(
                admob.adContext,
                code,
                msg
            )
        )
    }
}
