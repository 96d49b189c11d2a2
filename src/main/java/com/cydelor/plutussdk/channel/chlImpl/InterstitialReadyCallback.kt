/*
 * Runs once an interstitial has loaded: it wraps the captured InterstitialAdmobAd, the load
 * parameters and the adapter's adContext in an AdUAdmobIS unit and hands it to the caller through
 * AdCallbackUtils.dispatch.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobIS

internal class InterstitialReadyCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AdChlAdmob.InterstitialAdmobAd,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (AdChannel.AdUnitBase) -> Unit {

    /**
     * The loader's argument is unused, and only the ad captured at construction is wrapped.
     */
    override fun invoke(it: AdChannel.AdUnitBase) {
        val interstitialUnit = AdUAdmobIS(
            admob.adContext, param, ad
        )
        AdCallbackUtils.dispatch(
            callback, interstitialUnit
        )
    }
}
