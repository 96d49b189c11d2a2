/*
 * When Mintegral reports the interstitial ready, wraps the stored interstitialUnit and load
 * parameters in an AdUMintegralInterstitial and hands it to the load's callback on the main
 * thread.
 */
package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUMintegralInterstitial

/**
 * 插屏广告准备回调
 *
 * @param chl 所属的AdChlMintegral实例
 * @param adLoadParam 广告加载参数
 * @param interstitialUnit 插屏广告单元
 * @param callback 获取单元回调
 */
internal class MintegralInterstitialReadyCallback(
    private val chl: AdChlMintegral,
    private val adLoadParam: AdLoadParam, 
    private val interstitialUnit: AdChlMintegral.InterstitialAdUnit,
    private val callback: (AdUnit) -> Unit
) : (AdChannel.AdUnitBase) -> Unit {
    /**
     * The unit argument is not read; the wrapped ad is always interstitialUnit.
     */
    override fun invoke(unit: AdChannel.AdUnitBase) {
        // 插屏广告准备成功
        val interstitialAd = AdUMintegralInterstitial(chl.adContext, adLoadParam, interstitialUnit)
        // Posted to the main looper, so the callback runs after invoke returns.
        AdCallbackUtils.postResult(callback, interstitialAd)
    }
}
