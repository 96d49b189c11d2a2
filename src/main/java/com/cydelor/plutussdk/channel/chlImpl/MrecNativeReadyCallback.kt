/*
 * Runs when a native ad serving an MREC slot has loaded: it wraps the captured NativeAdmobAd, the
 * load parameters and the adapter's adContext in an AdUAdmobMRECNative unit and dispatches it to
 * the caller.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobMRECNative

internal class MrecNativeReadyCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AdChlAdmob.NativeAdmobAd,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (AdChannel.AdUnitBase) -> Unit {

    /**
     * The argument passed in is unused, and the unit is built from the fields captured at
     * construction.
     */
    override fun invoke(it: AdChannel.AdUnitBase) {
        val mrecNativeUnit = AdUAdmobMRECNative(
            admob.adContext, param, ad
        )
        AdCallbackUtils.dispatch(
            callback, mrecNativeUnit
        )
    }
}
