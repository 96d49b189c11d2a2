/*
 * Connects the Helium ad SDK to the AdChannel framework: it starts the SDK with credentials split
 * out of appId, passes privacy flags to it, and loads interstitial, rewarded and banner ads. Each
 * load first replays the stored consent values, then creates a loader subclass of AdUnitBase that
 * owns one Helium ad object and its listener. When a winning bid arrives, the listener compares
 * its price with the floor and either hands the loader to success or releases it and calls
 * failure. Later SDK events become AdUnit.Status values through statusCallback, and release clears
 * and destroys the ad object.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.content.Context
import com.chartboost.heliumsdk.HeliumSdk
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.ad.HeliumBannerAd
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener
import com.chartboost.heliumsdk.ad.HeliumRewardedAd
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.unitImpl.AdUHeliumBA
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.channel.unitImpl.AdUHelium
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.concurrence.complete
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation

class AdChlHelium(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: AdChannel.ChannelListener
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Helium, listener) {
    /**
     * super.setOption runs first for every key, but the Helium SDK is told only once initStatus is
     * Success. Options set earlier reach the SDK only when applyConsent replays them at load time.
     */
    override fun setOption(key: String, value: Any) {
        super.setOption(key, value)

        if (initStatus != AdChannel.InitStatus.Success) {
            return
        }
        // Keys other than these three are ignored here after the super call.
        when (key) {
            "UserConsent" -> {
                HeliumSdk.setSubjectToGDPR(true)
                // The value must be a Boolean or the cast throws ClassCastException. Any consent
                // value also marks the user as subject to GDPR, whether it is true or false.
                HeliumSdk.setUserHasGivenConsent(value as Boolean)
            }
            "AgeRestricted" -> {
                HeliumSdk.setSubjectToCoppa(value as Boolean)
            }
            "USPrivacyLimit" -> {
                // The option means "limit", so CCPA consent is its negation: true becomes
                // setCCPAConsent(false).
                HeliumSdk.setCCPAConsent(!(value as Boolean))
            }
        }
    }

    /**
     * Helium使用 appId + chartboostAppSignature 联合认证，appId格式必须以#分割
     */
    override fun initAsync(cb: CancellableContinuation<AdChannel.InitStatus>) {
        // Expected form is "id#signature". For example, "abc#def" gives appId "abc" and signature
        // "def". Without a '#' the signature is empty, and anything after a second '#' is dropped.
        val appIdArray = appId.split("#")
        // This local shadows the appId property for the rest of the method, so the SDK receives
        // only the first segment.
        val appId = appIdArray.firstOrNull() ?: ""
        val appSig = appIdArray.getOrNull(1) ?: ""
        HeliumSdk.setDebugMode(context.getConfig().isDebug)
        // The start callback is the only place the continuation is completed. A null err means
        // Success, anything else means Failure.
        HeliumSdk.start(context.androidContext, appId, appSig) { err ->
            if (err != null) {
                Logger2.error(
                    "[Plutus]AdChlHelium",
                    "[InitChl] ${type.value} err: ${err.message}"
                )
                cb.complete(AdChannel.InitStatus.Failure)
            } else {
                Logger2.info("[Plutus]AdChlHelium", "[InitChl] ${type.value} success")
                cb.complete(AdChannel.InitStatus.Success)
            }
        }
    }

    /**
     * Only non-null stored values are replayed. Each one goes through setOption, so nothing
     * reaches the SDK unless init has succeeded.
     */
    private fun applyConsent() {
        userConsent?.let {
            setOption("UserConsent", it)
        }
        ageRestricted?.let {
            setOption("AgeRestricted", it)
        }
        usPrivacyLimit?.let {
            setOption("USPrivacyLimit", it)
        }
    }

    override fun loadAdIS(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        // Consent is re-applied on every load, so values set before initialization still reach the
        // SDK before an ad is requested.
        applyConsent()
        val loader = HeliumInterstitialLoader(
            context.androidContext, param.unitId, param.floorPrice
        )
        // On success the loader itself is wrapped in AdUHelium. On failure the Helium code and
        // message are wrapped in AdUnitError. Both results go through AdCallbackUtils.dispatch.
        loader.loadInterstitial(param,
            success = {
                val unit = AdUHelium(context, param, loader)
                AdCallbackUtils.dispatch(callback, unit)
            },
            failure = { code, message ->
                Logger2.error("[Plutus]AdChlHelium", "loadAdIS error: $message")
                AdCallbackUtils.dispatch(callback, AdUnitError(context, code, message))
            }
        )
    }

    override fun loadAdRW(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        applyConsent()
        val loader = HeliumRewardedLoader(
            context.androidContext, param.unitId, param.floorPrice
        )
        loader.loadRewarded(param,
            success = {
                val unit = AdUHelium(context, param, loader)
                AdCallbackUtils.dispatch(callback, unit)
            },
            failure = { code, message ->
                Logger2.error("[Plutus]AdChlHelium", "loadAdRW error: $message")
                AdCallbackUtils.dispatch(callback, AdUnitError(context, code, message))
            }
        )
    }

    override fun loadAdBA(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        applyConsent()
        val loader = HeliumBannerLoader(
            context.androidContext, param.unitId, param.floorPrice
        )
        loader.loadBanner(param,
            success = {
                context.dispatch {
                    val ba = AdUHeliumBA(context, param, loader)
                    AdCallbackUtils.dispatch(callback, ba)
                }
            },
            failure = { code, message ->
                Logger2.error("[Plutus]AdChlHelium", "loadAdBA error: $message")
                AdCallbackUtils.dispatch(callback, AdUnitError(context, code, message))
            }
        )
    }

    /**
     * Holds one interstitial ad from creation until release. The price and floorPrice fields of
     * AdUnitBase decide whether a load counts as successful.
     */
    class HeliumInterstitialLoader(
        context: Context, adUnitId: String, floorPrice: Double
    ) : AdChannel.AdUnitBase(context, adUnitId, floorPrice) {
        private var interstitialAd: HeliumInterstitialAd? = null

        /**
         * Clears the loaded ad, destroys it and nulls the field, so later safe calls on
         * interstitialAd do nothing.
         */
        override fun release() {
            super.release()
            interstitialAd?.clearLoaded()
            interstitialAd?.destroy()
            interstitialAd = null
        }

        override fun onReset() {
            interstitialAd?.show()
        }

        fun loadInterstitial(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            val loadedListener: HeliumInterstitialAdListener =
                object : HeliumInterstitialAdListener {
                    // Called when the interstitial ad has finished loading, check the listener's heliumAdError parameter
                    // to determine whether this interstitial ad successfully loaded or not.
                    override fun didCache(placementName: String, heliumAdError: HeliumAdError?) {
                        // Only cache errors are handled here. A successful load is reported
                        // through didReceiveWinningBid, not through this method.
                        if (heliumAdError != null) {
                            // An ad is not cached (loaded) for Helium show operations to take place.
                            // The heliumAdError includes more information as to why.
                            failure.invoke(heliumAdError.code, heliumAdError.message)
                        }
                    }

                    // Clicks that carry an error are dropped silently.
                    override fun didClick(placementName: String, heliumAdError: HeliumAdError?) {
                        if (heliumAdError == null) {
                            statusCallback?.invoke(AdUnit.Status.Clicked)
                        }
                    }

                    // Called after the interstitial ad is shown.
                    override fun didShow(placementName: String, heliumAdError: HeliumAdError?) {
                        if (heliumAdError == null) {
                            statusCallback?.invoke(AdUnit.Status.Shown)
                        } else {
                            // Produces text such as "code:7, msg:no fill". It is stored as the
                            // last error before ShowFailed is reported, so listeners can read it.
                            val errText = "code:${heliumAdError.code}, msg:${heliumAdError.message}"
                            setLastError(AdError2(1001, errText))
                            statusCallback?.invoke(AdUnit.Status.ShowFailed)
                        }
                    }

                    // Called when the interstitial ad is closed.
                    override fun didClose(placementName: String, heliumAdError: HeliumAdError?) {
                        // Closed is reported even when the close carries an error.
                        statusCallback?.invoke(AdUnit.Status.Closed)
                    }

                    // Called when the interstitial ad has been impressed.
                    override fun didRecordImpression(placementName: String) {
                    }

                    override fun didReceiveWinningBid(
                        placementName: String, bidInfo: HashMap<String, String>
                    ) {
                        // The price comes from the "price" entry of the bid map. A missing or
                        // non-numeric entry becomes 0.0. With floorPrice 0.5, "0.42" fails and
                        // "0.6" succeeds. With floorPrice 0.0, a missing price still passes
                        // because 0.0 >= 0.0.
                        price = bidInfo["price"]?.toDoubleOrNull() ?: 0.0
                        if (price >= floorPrice) {
                            success.invoke(this@HeliumInterstitialLoader)
                        } else {
                            // The ad object is released before failure is reported, so a
                            // below-floor ad is destroyed rather than kept cached.
                            release()
                            failure.invoke(-1, "load price < floor price")
                        }
                    }
                }

            // Create an interstitial-typed Helium ad object
            interstitialAd = HeliumInterstitialAd(adUnitId, loadedListener)

            // Load an ad
            interstitialAd?.load()
        }
    }

    /**
     * Same structure as HeliumInterstitialLoader, but it also reports reward events.
     */
    class HeliumRewardedLoader(
        context: Context, adUnitId: String, floorPrice: Double
    ) : AdChannel.AdUnitBase(context, adUnitId, floorPrice) {
        private var rewardedAd: HeliumRewardedAd? = null

        override fun release() {
            super.release()
            rewardedAd?.clearLoaded()
            rewardedAd?.destroy()
            rewardedAd = null
        }

        override fun onReset() {
            rewardedAd?.show()
        }

        fun loadRewarded(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            // Create a listener object
            val heliumRewardedAdListener: HeliumRewardedAdListener = object :
                HeliumRewardedAdListener {
                // The reward string from the SDK is not used. Only the Rewarded status is
                // forwarded.
                override fun didReceiveReward(
                    placementName: String, reward: String
                ) {
                    statusCallback?.invoke(AdUnit.Status.Rewarded)
                }

                override fun didShow(placementName: String, heliumAdError: HeliumAdError?) {
                    if (heliumAdError == null) {
                        statusCallback?.invoke(AdUnit.Status.Shown)
                        // A successful show emits Shown first and then RewardStart, in that order.
                        statusCallback?.invoke(AdUnit.Status.RewardStart)
                    } else {
                        val errText = "code:${heliumAdError.code}, msg:${heliumAdError.message}"
                        // The same error text format and AdError2 code are used as in the
                        // interstitial loader.
                        setLastError(AdError2(1001, errText))
                        statusCallback?.invoke(AdUnit.Status.ShowFailed)
                    }
                }

                override fun didClick(placementName: String, heliumAdError: HeliumAdError?) {
                    if (heliumAdError == null) {
                        statusCallback?.invoke(AdUnit.Status.Clicked)
                    }
                }

                override fun didClose(placementName: String, heliumAdError: HeliumAdError?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun didRecordImpression(placementName: String) {}

                override fun didReceiveWinningBid(
                    placementName: String, bidInfo: java.util.HashMap<String, String>
                ) {
                    // The floor check is the same as for interstitials: a missing or unparsable
                    // price becomes 0.0 and is compared with floorPrice.
                    price = bidInfo["price"]?.toDoubleOrNull() ?: 0.0
                    if (price >= floorPrice) {
                        success.invoke(this@HeliumRewardedLoader)
                    } else {
                        // Releasing here nulls rewardedAd before failure is reported.
                        release()
                        failure.invoke(-1, "load price < floor price")
                    }
                }

                override fun didCache(placementName: String, heliumAdError: HeliumAdError?) {
                    if (heliumAdError != null) {
                        // An ad is not cached (loaded) for Helium show operations to take place.
                        // The heliumAdError includes more information as to why.
                        failure.invoke(heliumAdError.code, heliumAdError.message)
                    }
                }
            }
            // The rewarded ad is only created here; load() is not called on it
            rewardedAd = HeliumRewardedAd(adUnitId, heliumRewardedAdListener)
            rewardedAd?.load()
        }
    }

    /**
     * Keeps the banner object that the banner unit later retrieves through getBannerAd.
     */
    class HeliumBannerLoader(
        context: Context, adUnitId: String, floorPrice: Double
    ) : AdChannel.AdUnitBase(context, adUnitId, floorPrice) {
        private var bannerAd: HeliumBannerAd? = null

        /**
         * Banners use clearAd rather than clearLoaded before destroy.
         */
        override fun release() {
            super.release()
            // Destroy ads object explicitly
            bannerAd?.clearAd()
            bannerAd?.destroy()
            bannerAd = null
        }

        /**
         * Throws NullPointerException if called before loadBanner or after release, because
         * bannerAd is null then.
         */
        fun getBannerAd(): HeliumBannerAd {
            return bannerAd!!
        }

        fun loadBanner(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // Create a listener object for the banner
            val heliumBannerAdListener: HeliumBannerAdListener = object : HeliumBannerAdListener {
                // As in the other loaders, success comes only from the winning bid, and this
                // method reports cache errors.
                override fun didCache(placementName: String, heliumAdError: HeliumAdError?) {
                    if (heliumAdError != null) {
                        failure.invoke(heliumAdError.code, heliumAdError.message)
                    }
                }

                override fun didClick(placementName: String, heliumAdError: HeliumAdError?) {
                    if (heliumAdError == null) {
                        statusCallback?.invoke(AdUnit.Status.Clicked)
                    }
                }

                override fun didRecordImpression(placementName: String) {
                    // Banners report Shown on a recorded impression, because this listener has no
                    // didShow callback.
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun didReceiveWinningBid(
                    placementName: String, bidInfo: java.util.HashMap<String, String>
                ) {
                    // The bid price must be at least floorPrice, with 0.0 used when "price" is
                    // absent or not numeric.
                    price = bidInfo["price"]?.toDoubleOrNull() ?: 0.0
                    if (price >= floorPrice) {
                        success.invoke(this@HeliumBannerLoader)
                    } else {
                        release()
                        // release has already destroyed bannerAd, so getBannerAd would throw after
                        // this failure.
                        failure.invoke(-1, "load price < floor price")
                    }
                }
            }
            // Only a RectangleSize maps to MEDIUM. Any other size, including a missing ViewSize
            // that gives null, maps to STANDARD.
            val bannerSize =
                if (param.get<AdViewSize>("ViewSize") is AdViewSize.RectangleSize) {
                    HeliumBannerAd.HeliumBannerSize.MEDIUM
                } else {
                    HeliumBannerAd.HeliumBannerSize.STANDARD
                }
            // Unlike the interstitial and rewarded ads, the banner object is built with the
            // Android context and a size.
            bannerAd = HeliumBannerAd(context, adUnitId, bannerSize, heliumBannerAdListener)
            bannerAd?.load()
        }
    }

    companion object
}
