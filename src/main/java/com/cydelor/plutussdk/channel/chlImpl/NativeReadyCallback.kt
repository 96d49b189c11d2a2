/*
 * Runs when a native ad has loaded: it wraps the captured NativeAdmobAd, the load parameters and
 * the adapter's adContext in an AdUAdmobNA unit and hands it to the caller through
 * AdCallbackUtils.dispatch.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobNA

internal class NativeReadyCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AdChlAdmob.NativeAdmobAd,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (AdChannel.AdUnitBase) -> Unit {

    /**
     * The AdUnitBase argument is ignored, and only the captured ad is wrapped.
     */
    override fun invoke(it: AdChannel.AdUnitBase) {
        val na = AdUAdmobNA(
            admob.adContext, param, ad
        )
        AdCallbackUtils.dispatch(
            callback, na
        )
    }
}
