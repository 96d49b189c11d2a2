/*
 * Turns a failed native-format MREC load into an AdUnitError built from the adapter's adContext
 * plus the code and message, logs it under the loadAdNAMrec label, and dispatches that error unit
 * to the caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.common.utils.Logger
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError

internal class MrecNativeErrorCallback(
    private val admob: AdChlAdmob,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        Logger.log("[Plutus]AdChlAdmob", "loadAdNAMrec error: $msg")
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
