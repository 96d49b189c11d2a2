/*
 * Wraps a loaded BannerAd that fills an MREC slot in an AdUAdmobMREC unit, together with the
 * adapter's adContext and the load parameters, and passes it to the caller through
 * AdCallbackUtils.dispatch.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUAdmobMREC

/**
 * MREC 广告 banner 类型加载成功的回调
 */
internal class MrecBannerReadyCallback(
    private val admob: AdChlAdmob,
    private val param: AdLoadParam,
    private val ad: AdChlAdmob.BannerAd,
    private val callback: (adUnit: AdUnit) -> Unit,
) : (AdChannel.AdUnitBase) -> Unit {

    /**
     * The loader's AdUnitBase argument is ignored, and only the BannerAd captured at construction
     * is wrapped.
     */
    override fun invoke(it: AdChannel.AdUnitBase) {
        val mrecUnit = AdUAdmobMREC(
            admob.adContext,
            param,
            ad
        )
        AdCallbackUtils.dispatch(
            callback, mrecUnit
        )
    }
}
