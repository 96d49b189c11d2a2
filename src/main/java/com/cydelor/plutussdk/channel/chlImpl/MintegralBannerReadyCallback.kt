package com.cydelor.plutussdk.channel.chlImpl

import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUMintegralBA

/**
 * MREC横幅广告准备回调
 *
 * @param chl 所属的AdChlMintegral实例
 * @param adLoadParam 广告加载参数
 * @param bannerUnit 横幅广告单元
 * @param callback 获取单元回调
 */
internal class MintegralBannerReadyCallback(
    private val chl: AdChlMintegral,
    private val adLoadParam: AdLoadParam,
    private val bannerUnit: AdChlMintegral.BannerAdUnit,
    private val callback: (AdUnit) -> Unit
) : (AdChannel.AdUnitBase) -> Unit {
    override fun invoke(unit: AdChannel.AdUnitBase) {
        // The unit argument is never read. Despite the MREC name, this builds an
        // AdUMintegralBA from bannerUnit, inside the block launched on adContext's scope.
        chl.adContext.launchInScope {
            // 在协程中创建横幅广告
            val banner = AdUMintegralBA(chl.adContext, adLoadParam, bannerUnit)
            AdCallbackUtils.postResult(callback, banner)
        }
    }
}
