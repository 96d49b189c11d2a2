/*
 * Runs once a banner has loaded: it wraps the captured BannerAd, the load parameters and the
 * adapter's adContext in an AdUAdmobBA unit and hands it to the caller through
 * AdCallbackUtils.dispatch.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobBA

internal class BannerReadyCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AdChlAdmob.BannerAd,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (AdChannel.AdUnitBase) -> Unit {

    /**
     * The AdUnitBase argument is ignored, and the unit is built only from fields captured at
     * construction.
     */
    override fun invoke(it: AdChannel.AdUnitBase) {
        val ba = AdUAdmobBA(
            admob.adContext,
            param,
            ad
        )
        AdCallbackUtils.dispatch(
            callback, ba
        )
    }
}
