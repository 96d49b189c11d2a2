/*
 * Adapts the TradPlus SDK to the AdChannel contract for interstitial, banner, splash and rewarded
 * ads. Each channel load method creates a per-format wrapper, which registers a TradPlus listener
 * and then starts the SDK load. The listener calls the wrapper's success or failure lambda, and
 * the channel turns that into an AdUTradplus* unit or an AdUnitError passed to
 * AdCallbackUtils.deliver. After the load, the same listener refreshes price and customData on
 * impression and forwards most display events through statusCallback. initAsync passes the GAID to
 * the privacy manager when enabled and starts the SDK only if it reports itself uninitialized.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import device.GaidProvider
import privacy.AdPrivacyManager
import com.tradplus.ads.base.bean.TPAdError
import com.tradplus.ads.base.bean.TPAdInfo
import com.tradplus.ads.base.bean.TPBaseAd
import com.tradplus.ads.open.TradPlusSdk
import com.tradplus.ads.open.banner.BannerAdListener
import com.tradplus.ads.open.banner.TPBanner
import com.tradplus.ads.open.interstitial.InterstitialAdListener
import com.tradplus.ads.open.interstitial.TPInterstitial
import com.tradplus.ads.open.reward.RewardAdListener
import com.tradplus.ads.open.reward.TPReward
import com.tradplus.ads.open.splash.SplashAdListener
import com.tradplus.ads.open.splash.TPSplash
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.unitImpl.AdUTradplusBA
import com.cydelor.plutussdk.channel.unitImpl.AdUTradplusIS
import com.cydelor.plutussdk.channel.unitImpl.AdUTradplusRW
import com.cydelor.plutussdk.channel.unitImpl.AdUTradplusSP
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.concurrence.safeResume
import kotlinx.coroutines.CancellableContinuation
import errors.AdError2

class AdChlTradplus(context: AdContext, appId: String, erpChannel: String, adSlotId: Int, listener: AdChannel.ChannelListener) :
    AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Tradplus, listener) {

    companion object

    /**
     * Wraps one TPInterstitial created for the given unit id, starting from a price of 0.0 until a
     * load or impression sets it.
     */
    class TradplusInterstitial(context: Context, unitId: String) :
        AdUnitBase(context, unitId, 0.0) {
        private val interstitial: TPInterstitial = TPInterstitial(context, unitId)
        /**
         * The listener is detached before onDestroy, and statusCallback is dropped, so SDK events
         * that arrive later reach neither this wrapper nor whoever observed it.
         */
        override fun release() {
            super.release()
            interstitial.setAdListener(null)
            interstitial.onDestroy()
            statusCallback = null
        }

        /**
         * Display starts only when the base class attaches an activity, so loadAd should have
         * succeeded before that point.
         */
        override fun onAttachActivity(activity: Activity) {
            interstitial.showAd(activity, null)
        }

        /**
         * The listener is registered before interstitial.loadAd() so that the load result has a
         * receiver. The same listener stays active for the rest of the ad's life, so its click,
         * impression, close and video-error callbacks also come from this registration.
         */
        fun loadAd(
            param: AdLoadParam,
            success: (AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            interstitial.setAdListener(object : InterstitialAdListener {
                override fun onAdLoaded(adinfo: TPAdInfo?) {
                    // Price is the info's f field parsed as a Double. For example, "1.25" gives
                    // 1.25, while a null info, a null field or text such as "n/a" gives 0.0.
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    success.invoke(this@TradplusInterstitial)
                }

                override fun onAdFailed(error: TPAdError?) {
                    // A null error is reported as code -1 with an empty message.
                    failure.invoke(error?.errorCode ?: -1, error?.errorMsg ?: "")
                }

                override fun onAdClicked(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdImpression(adinfo: TPAdInfo?) {
                    // Price and customData are refreshed before Shown is emitted, so an observer
                    // that reads them on Shown sees the values for this impression.
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onAdClosed(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdVideoStart(adinfo: TPAdInfo?) {
                }

                override fun onAdVideoEnd(Adinfo: TPAdInfo?) {
                }

                override fun onAdVideoError(adinfo: TPAdInfo?, error: TPAdError?) {
                    // The SDK error is folded into an AdError2 with code 1001. For example,
                    // errorCode 3 with message "timeout" becomes "code:3, msg:timeout", and a null
                    // error gives "code:-1, msg:". lastError is set before ShowFailed so the
                    // observer can read it.
                    lastError = AdError2(
                        1001,
                        "code:" + (error?.errorCode ?: -1) + ", msg:" + (error?.errorMsg ?: "")
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }
            })
            interstitial.loadAd()
        }
    }

    /**
     * The wrapper is built on the application context rather than an activity. On success, the
     * same wrapper instance is handed to AdUTradplusIS.
     */
    override fun loadInterstitial(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        val interstitial = TradplusInterstitial(context.appContext, param.unitId)
        interstitial.loadAd(param, {
            AdCallbackUtils.deliver(callback, AdUTradplusIS(context, param, interstitial))
        }, { code, msg ->
            Logger2.info("[Plutus]AdChlTradplus", "loadAdIS error: $msg")
            AdCallbackUtils.deliver(callback, AdUnitError(context, code, msg))
        })
    }

    /**
     * The banner view is public and created without a unit id. The unit id is supplied only when
     * loadAd calls banner.loadAd(adUnitId).
     */
    class TradplusBanner(context: Context, unitId: String) : AdUnitBase(context, unitId, 0.0) {
        val banner: TPBanner = TPBanner(context)
        /**
         * If the banner is still attached, it is removed from its parent before being destroyed.
         * This code assumes any parent is a ViewGroup, so a parent of another type would make the
         * cast throw.
         */
        override fun release() {
            super.release()
            banner.setAdListener(null)
            banner.parent?.let {
                (it as ViewGroup).removeView(banner)
            }
            banner.onDestroy()
            statusCallback = null
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // "ViewSize" must be an AdViewSize or absent, because a value of any other type makes
            // the cast throw. RectangleSize requests 300x250, and any other size, including a
            // missing one, requests 300x50.
            val map = HashMap<String, Any>()
            val viewSize = param.get<Any>("ViewSize") as AdViewSize?
            if (viewSize is AdViewSize.RectangleSize) {
                map["width"] = 300
                map["height"] = 250
            } else {
                map["width"] = 300
                map["height"] = 50
            }
            banner.setCustomParams(map)
            banner.setAdListener(object : BannerAdListener {
                override fun onAdLoaded(adinfo: TPAdInfo?) {
                    // Price and customData are updated on every load, including reloads of the
                    // banner, even though success is reported only once.
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    // the banner may reload; report success only once
                    if (!isWon) {
                        isWon = true
                        success.invoke(this@TradplusBanner)
                    }
                }

                override fun onAdLoadFailed(error: TPAdError?) {
                    // Failure is not guarded by isWon, so a failed reload after a successful load
                    // still invokes the failure lambda.
                    failure.invoke(error?.errorCode ?: -1, error?.errorMsg ?: "")
                }

                override fun onAdClicked(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdImpression(adinfo: TPAdInfo?) {
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                // Banners emit no Closed status.
                override fun onAdClosed(adinfo: TPAdInfo?) {
                }

                override fun onAdShowFailed(error: TPAdError?, adinfo: TPAdInfo?) {
                    // lastError uses the same code 1001 and "code:…, msg:…" format as the other
                    // formats, and it is set before ShowFailed is emitted.
                    lastError = AdError2( 1001, "code:" + (error?.errorCode ?: -1) + ", msg:" + (error?.errorMsg ?: ""))
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                // A refresh is only logged. It changes no state here, and any new load result
                // still goes through onAdLoaded.
                override fun onBannerRefreshed() {
                    Logger2.debug("[Plutus]AdChlTradplus","onBannerRefreshed")
                }
            })
            banner.loadAd(adUnitId)
        }

    }

    /**
     * Wraps one TPSplash created for the given unit id, following the same listener and release
     * pattern as the interstitial wrapper.
     */
    class TradplusSplash(context: Context, unitId: String) : AdUnitBase(context, unitId, 0.0) {
        private val splash: TPSplash = TPSplash(context, unitId)
        override fun release() {
            super.release()
            splash.setAdListener(null)
            splash.onDestroy()
            statusCallback = null
        }

        /**
         * The splash is shown without the activity argument, so the attached activity only serves
         * as the trigger for display.
         */
        override fun onAttachActivity(activity: Activity) {
            splash.showAd()
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // The listener is registered before splash.loadAd(null) so the load result is not
            // missed. Success fires on each onAdLoaded with no once-only guard.
            splash.setAdListener(object : SplashAdListener {
                override fun onAdLoaded(adinfo: TPAdInfo?, bidInfo: TPBaseAd?) {
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    success.invoke(this@TradplusSplash)
                }

                override fun onAdLoadFailed(error: TPAdError?) {
                    failure.invoke(error?.errorCode ?: -1, error?.errorMsg ?: "")
                }

                override fun onAdClicked(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdImpression(adinfo: TPAdInfo?) {
                    // Price and customData are refreshed before Shown is emitted, for the same
                    // reason as in the other formats.
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onAdClosed(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdShowFailed(adinfo: TPAdInfo?, error: TPAdError?) {
                    lastError = AdError2(
                        1001,
                        "code:" + (error?.errorCode ?: -1) + ", msg:" + (error?.errorMsg ?: "")
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }
            })
            splash.loadAd(null)
        }
    }

    /**
     * The flow matches loadInterstitial, except that success wraps the unit in AdUTradplusSP.
     */
    override fun loadSplash(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        val splash = TradplusSplash(context.appContext, param.unitId)
        splash.loadAd(param, {
            AdCallbackUtils.deliver(callback, AdUTradplusSP(context, param, splash))
        }, { code, msg ->

            Logger2.info("[Plutus]AdChlTradplus", "loadAdSP error: $msg")
            AdCallbackUtils.deliver(callback, AdUnitError(context, code, msg))
        })
    }

    /**
     * Wraps one TPReward and adds the reward lifecycle events on top of the interstitial pattern.
     */
    class TradplusReward(context: Context, unitId: String) : AdUnitBase(context, unitId, 0.0) {
        private val reward: TPReward = TPReward(context, unitId)
        /**
         * The listener is cleared before onDestroy, and statusCallback is dropped so reward events
         * stop reaching the observer.
         */
        override fun release() {
            reward.setAdListener(null)
            reward.onDestroy()
            statusCallback = null
        }

        override fun onAttachActivity(activity: Activity) {
            reward.showAd(activity, null)
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // Video start and end map to RewardStart and RewardEnd, and onAdReward maps to
            // Rewarded. Each is forwarded only while statusCallback is set.
            reward.setAdListener(object : RewardAdListener {

                override fun onAdLoaded(adinfo: TPAdInfo?) {
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    success.invoke(this@TradplusReward)
                }

                override fun onAdImpression(adinfo: TPAdInfo?) {
                    price = adinfo?.f?.toDoubleOrNull() ?: 0.0
                    customData = adinfo?.d
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onAdFailed(error: TPAdError?) {
                    failure.invoke(error?.errorCode ?: -1, error?.errorMsg ?: "")
                }

                override fun onAdClicked(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdClosed(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdVideoStart(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }

                override fun onAdVideoEnd(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                }

                override fun onAdReward(adinfo: TPAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Rewarded)
                }

                // Playback errors set lastError (code 1001, "code:…, msg:…") before ShowFailed is
                // emitted, matching the other formats.
                override fun onAdVideoError(adinfo: TPAdInfo?, error: TPAdError?) {
                    lastError = AdError2(
                        1001,
                        "code:" + (error?.errorCode ?: -1) + ", msg:" + (error?.errorMsg ?: "")
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

            })
            reward.loadAd()
        }
    }

    /**
     * Builds a TradplusReward on the application context and delivers it wrapped in AdUTradplusRW.
     * An SDK failure becomes an AdUnitError carrying the SDK code and message.
     */
    override fun loadRewarded(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        val interstitial = TradplusReward(context.appContext, param.unitId)
        interstitial.loadAd(param, {
            AdCallbackUtils.deliver(callback, AdUTradplusRW(context, param, interstitial))
        }, { code, msg ->
            Logger2.info("[Plutus]AdChlTradplus", "loadAdRW error: $msg")
            AdCallbackUtils.deliver(callback, AdUnitError(context, code, msg))
        })
    }

    /**
     * The banner's isWon guard means success, and therefore AdUTradplusBA, is delivered once per
     * wrapper even when the banner reloads.
     */
    override fun loadBanner(param: AdLoadParam, callback: (AdUnit) -> Unit) {
        val banner = TradplusBanner(context.appContext, param.unitId)
        banner.loadAd(param, {
            AdCallbackUtils.deliver(callback, AdUTradplusBA(context, param, banner))
        }, { code, msg ->

            Logger2.info("[Plutus]AdChlTradplus", "loadAdBA error: $msg")
            AdCallbackUtils.deliver(callback, AdUnitError(context, code, msg))
        })
    }

    override fun initAsync(cb: CancellableContinuation<InitStatus>) {
        // The GAID is looked up on the calling thread only when the config enables it, and the
        // result is passed to AdPrivacyManager before the SDK is initialized.
        if (context.config.isGaidEnabled) {
            val adId = GaidProvider.getGaid(context.appContext)
            Logger2.info("[Plutus]AdChlTradplus", "gaid = $adId")
            AdPrivacyManager.getInstance().updateGaid(true, adId)
        }
        // The continuation is resumed with Success right after initSdk returns, and also when the
        // SDK already reports that it is initialized. As a result, this method never reports an
        // initialization failure.
        if (!TradPlusSdk.getIsInit()) {
            TradPlusSdk.initSdk(context.appContext, appId)
            cb.safeResume(InitStatus.Success)
        } else {
            cb.safeResume(InitStatus.Success)
        }
    }
}
