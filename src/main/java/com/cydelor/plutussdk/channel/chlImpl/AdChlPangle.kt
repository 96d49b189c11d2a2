/*
 * Starts the Pangle SDK and turns its load answers into AdUnit wrappers that reach the caller
 * through the given callback. A direct load picks the banner size or the native path from the
 * param, and an MREC load is routed by realAdType. A bid runs the normal load inside a coroutine
 * started by context.launch. It then accepts or rejects the loaded unit by its validity and the
 * floor price; an accepted unit travels in the AdUnitResult's provider. The nested units forward
 * SDK events to statusCallback and report a win or loss back to the SDK.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.content.Context
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdUnitResult
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUPangleBA
import com.cydelor.plutussdk.channel.unitImpl.AdUPangleNA
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.concurrence.safeResume
import kotlinx.coroutines.CancellableContinuation

/**
 * Pangle channel: banners (and banner MRECs) and native ads, loaded directly or bid for (a bid
 * loads the ad and offers it at its price). The units report whether they won or lost their bid.
 */
class AdChlPangle(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: AdChannel.ChannelListener
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Pangle, listener) {

    /**
     * The waiting start is resumed only from these two SDK callbacks, with Success or Failure.
     */
    override fun initAsync(cb: CancellableContinuation<InitStatus>) {
        PAGSdk.init(context.androidContext, PAGConfig.Builder().appId(appId).build(), object : PAGSdk.PAGInitCallback {
            override fun success() {
                Logger2.debug(TAG, "[InitChl] ${type.value} success")
                cb.safeResume(InitStatus.Success)
            }

            override fun fail(code: Int, msg: String?) {
                Logger2.error(TAG, "[InitChl] ${type.value} err: $code $msg")
                cb.safeResume(InitStatus.Failure)
            }
        })
    }

    override fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        // A RectangleSize ViewSize or an MREC ad type asks for 300x250; anything else, including a
        // missing ViewSize, gets 320x50.
        val size = if (param.get<Any>("ViewSize") is AdViewSize.RectangleSize || param.adType == AdType.MREC) {
            PAGBannerSize.BANNER_W_300_H_250
        } else {
            PAGBannerSize.BANNER_W_320_H_50
        }
        PAGBannerAd.loadAd(param.unitId, PAGBannerRequest(size), object : PAGBannerAdLoadListener {
            override fun onAdLoaded(ad: PAGBannerAd) {
                // The SDK banner is wrapped with the param's floor price first, and AdUPangleBA is
                // built around that wrapper.
                val unit = PangleAdUnit(context.androidContext, param.unitId, param.floorPrice, ad)
                cb.dispatch(AdUPangleBA(context, param, unit))
            }

            override fun onError(code: Int, message: String?) {
                Logger2.error(TAG, "loadAdBA error: $message")
                // A failed load still calls back once, with an AdUnitError carrying the SDK code
                // and the message, or an empty string when the message is null.
                cb.dispatch(AdUnitError(context, code, message ?: ""))
            }
        })
    }

    override fun loadAdNA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        PAGNativeAd.loadAd(param.unitId, PAGNativeRequest(), object : PAGNativeAdLoadListener {
            override fun onAdLoaded(ad: PAGNativeAd) {
                val unit = PangleNativeAd(context.androidContext, param.unitId, param.floorPrice, ad)
                cb.dispatch(AdUPangleNA(context, param, unit))
            }

            override fun onError(code: Int, message: String?) {
                Logger2.error(TAG, "loadAdNA error: $message")
                cb.dispatch(AdUnitError(context, code, message ?: ""))
            }
        })
    }

    /**
     * An MREC slot can be served by either format: a realAdType of NA loads a native ad, and
     * anything else loads a banner, which loadAdBA sizes at 300x250 for MREC.
     */
    override fun loadAdMREC(param: AdLoadParam, cb: (AdUnit) -> Unit) =
        if (param.realAdType == AdType.NA) loadAdNA(param, cb) else loadAdBA(param, cb)

    /** A bid loads the ad; it is offered at its price, which must reach the floor. */
    private fun bid(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        // Example: with a floor of 1.5, a valid unit priced 1.2 is rejected and the bid fails; a
        // valid unit priced 2.0 is offered at 2.0.
        loadAdWithCallbackOnMain(param) { unit ->
            if (unit is AdUnitError || !unit.isValid() || unit.price < param.floorPrice) {
                // An error unit has no ad to release. A real but rejected unit is destroyed, with
                // the floor passed as the price it lost to.
                if (unit !is AdUnitError) unit.destroyWithPrice(param.floorPrice)
                cb.dispatch(AdUnitResult.failed())
            } else {
                // The provider returns this already loaded unit, so getUnit hands it back without
                // a second load.
                cb.dispatch(AdUnitResult(unit.price, true) { unit })
            }
        }
    }

    private fun loadAdWithCallbackOnMain(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        // loadAdWithCallback runs inside the coroutine started by context.launch, so its callback
        // fires from there and not from the caller's stack.
        context.launch { loadAdWithCallback(param, cb) }
    }

    /**
     * All three bid entry points share bid; which format gets loaded is left to loadAdWithCallback
     * and the param.
     */
    override fun bidBanner(param: AdLoadParam, cb: (AdUnitResult) -> Unit) = bid(param, cb)
    override fun bidNative(param: AdLoadParam, cb: (AdUnitResult) -> Unit) = bid(param, cb)
    override fun bidMrec(param: AdLoadParam, cb: (AdUnitResult) -> Unit) = bid(param, cb)

    /** A Pangle banner; isShown once its impression is reported. */
    class PangleAdUnit(context: Context, adUnitId: String, floorPrice: Double, val bannerAd: PAGBannerAd) :
        AdUnitBase(context, adUnitId, floorPrice) {
        // Set only by the SDK's show callback and never reset, not even on dismiss.
        var isShown = false
            private set

        init {
            bannerAd.setAdInteractionListener(object : PAGBannerAdInteractionListener {
                override fun onAdShowed() {
                    isShown = true
                    // Events that arrive while statusCallback is null are dropped.
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissed() {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }
            })
        }

        override fun onBidResult(price: Double, win: Boolean) {
            // A loss passes the price together with a fixed code string and an empty third
            // argument.
            if (win) bannerAd.win(price) else bannerAd.loss(price, "102", "")
        }

        override fun release() {
            // The base's release runs before the SDK banner itself is destroyed.
            super.release()
            bannerAd.destroy()
        }
    }

    /** A Pangle native ad (laid out by AdUPangleNA). */
    class PangleNativeAd(context: Context, adUnitId: String, floorPrice: Double, val pagNativeAd: PAGNativeAd) :
        AdUnitBase(context, adUnitId, floorPrice) {

        override fun onBidResult(price: Double, win: Boolean) {
            if (win) pagNativeAd.win(price) else pagNativeAd.loss(price, "102", "")
        }

        /**
         * Lets code outside the unit report the bid outcome through the same path as onBidResult.
         */
        fun notifyBidResult(price: Double, win: Boolean) = onBidResult(price, win)
    }

    companion object {
        private const val TAG = "[Plutus]AdChlPangle"
    }
}
