/*
 * Connects the ad channel framework to the Inneractive SDK. initAsync splits the configured id,
 * tracks analytics events and resumes the init continuation from the SDK's init listener. Each
 * loadAd method builds a unit for its format; the unit owns one ad spot, attaches a request
 * listener and an events listener, then calls requestAd. The request listener sends readiness to
 * the success or failure lambda, and the loader passes a wrapper unit or an AdUnitError to cb
 * through notify. Display events become AdUnit.Status values on statusCallback, and impression
 * pricing sets price.
 */
package com.cydelor.plutussdk.channel.chlImpl

import analytics.AnalyticsEvent
import android.app.Activity
import android.content.Context
import android.util.Log
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdChannel.AdUnitBase
import com.cydelor.plutussdk.channel.AdChannel.ChannelListener
import com.cydelor.plutussdk.channel.AdChannel.InitStatus
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.notify
import com.cydelor.plutussdk.channel.unitImpl.AdUDigitalturbineBA
import com.cydelor.plutussdk.channel.unitImpl.AdUDigitalturbineNA
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.channel.unitImpl.AdUnitInterstitial
import com.cydelor.plutussdk.channel.unitImpl.AdUnitRewarded
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.concurrence.resumeSafely
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import java.util.HashMap

/**
 * Channel for the Digitalturbine type; appId may be a single value or two parts joined by '#',
 * which initAsync splits before handing one of them to the SDK.
 */
class AdChlDigitalturbine(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: ChannelListener
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Digitalturbine, listener) {

    companion object {
        private const val TAG = "[Plutus]AdChlDigitalturbine"
    }

    /**
     * Completes cb only from the SDK's init listener, so the caller stays suspended until the SDK
     * reports a status. SUCCESSFULLY maps to InitStatus.Success, and every other status maps to
     * InitStatus.Failure.
     */
    override fun initAsync(cb: CancellableContinuation<InitStatus>) {
        val appIdParts = appId.split("#")
        var pubId = ""
        var appId = ""
        if (appIdParts.isNotEmpty()) {
            pubId = appIdParts[0]
        }
        if (appIdParts.size > 1) {
            appId = appIdParts[1]
        }

        // Verbose SDK logging is turned on only when the host config has debug enabled; otherwise
        // the SDK keeps its own default level.
        if (context.config.debugEnabled) {
            InneractiveAdManager.setLogLevel(Log.VERBOSE)
        }
        // Analytics parameters use the full configured string for platformAppId, not the parsed
        // second part, because the qualified reference skips the shadowing local.
        val data = HashMap<String, String>()
            .apply {
                put("erp_channel", erpChannel)
                put("adSlotId", adSlotId.toString())
                put("channel", type.value)
                put("platformAppId", this@AdChlDigitalturbine.appId)
            }

        // Two events are tracked before the SDK is asked to initialize: the parameter map under
        // Initialize_info, then initialize_start with only the channel value.
        var event = AnalyticsEvent.withParams("Initialize_info", data)
            .also(context::trackEvent)
        event = AnalyticsEvent.withParam("initialize_start", "channel", type.value)
            .also(context::trackEvent)

        // The SDK gets the local appId parsed above, or the whole configured string when it has
        // no second part.
        InneractiveAdManager.initialize(
            context.androidContext,
            appId.ifEmpty { this.appId },
            OnFyberMarketplaceInitializedListener { status ->
                if (status == FyberInitStatus.SUCCESSFULLY) {
                    // The continuation is resumed before the success event is tracked, so the
                    // caller may continue before the analytics call runs.
                    Logger2.debug(TAG, "[InitChl] ${type.value} success")
                    cb.resumeSafely(InitStatus.Success)
                    event = AnalyticsEvent.withParam("initialize_success", "channel", type.value)
                        .also(context::trackEvent)
                } else {
                    // Any status other than SUCCESSFULLY lands here, so the caller only ever sees
                    // Success or Failure and never the SDK's own status value.
                    Logger2.debug(TAG, "[InitChl] ${type.value} fail")
                    cb.resumeSafely(InitStatus.Failure)
                    event = AnalyticsEvent.withParam("initialize_fail", "channel", type.value)
                        .also(context::trackEvent)
                }
            })
    }

    /**
     * Banner loading runs inside context.launch because the banner unit needs the current
     * Activity, which is read from the activity tracker at that moment.
     */
    override fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            val activity = context.activityTracker.currentActivity
            // With no tracked activity the load ends at once with an AdUnitError of code -1, and
            // no spot is created.
            if (activity == null) {
                cb.notify(AdUnitError(context, -1, "no activity"))
                return@launch
            }
            // The banner is built with the Activity as its Context, while the interstitial,
            // rewarded and native loaders use context.androidContext.
            val unit = BannerUnit(activity, param.unitId)
            unit.load(param, {
                // The success lambda ignores its argument and wraps the captured unit, which is
                // the same object the load listener passes back.
                cb.notify(AdUDigitalturbineBA(context, param, unit))
            }, { code: Int, msg: String ->
                Logger2.error(TAG, "loadAdBA error: $msg")
                // Failure codes and messages come straight from the unit's load, which reports -1
                // plus either the SDK error code text or "no ad load".
                cb.notify(AdUnitError(context, code, msg))
            })
        }
    }

    /**
     * Runs without launching a coroutine: the unit is created and its request sent on the caller's
     * thread. A ready spot is delivered as AdUnitInterstitial.
     */
    override fun loadAdIS(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = InterstitialUnit(context.androidContext, param.unitId)
        unit.load(param, {
            cb.notify(AdUnitInterstitial(context, param, unit))
        }, { code: Int, msg: String ->
            Logger2.error(TAG, "loadAdIS error: $msg")
            cb.notify(AdUnitError(context, code, msg))
        })
    }

    /**
     * Same flow as interstitial loading, except the result is wrapped as AdUnitRewarded and the
     * unit also reports a Rewarded status.
     */
    override fun loadAdRW(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = RewardedUnit(context.androidContext, param.unitId)
        unit.load(param, {
            cb.notify(AdUnitRewarded(context, param, unit))
        }, { code: Int, msg: String ->
            Logger2.error(TAG, "loadAdRW error: $msg")
            cb.notify(AdUnitError(context, code, msg))
        })
    }

    /**
     * Routes by the real ad type behind the MREC request. BA goes through the banner path, both
     * MREC and NA go through the native path, and any other type reports failedUnit at once.
     */
    override fun loadMrec(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        when (param.realAdType) {
            AdType.BA -> {
                loadAdBA(param, cb)
            }

            AdType.MREC -> {
                loadAdNA(param, cb)
            }

            AdType.NA -> {
                loadAdNA(param, cb)
            }

            else -> {
                cb.notify(failedUnit)
            }
        }
    }

    /**
     * Native loading, also used for MREC requests from loadMrec. The unit is built with
     * androidContext, and a ready spot is wrapped as AdUDigitalturbineNA.
     */
    override fun loadAdNA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = NativeUnit(context.androidContext, param.unitId)
        unit.load(param, {
            cb.notify(AdUDigitalturbineNA(context, param, unit))
        }, { code: Int, msg: String ->
            Logger2.error(TAG, "loadAdNA error: $msg")
            cb.notify(AdUnitError(context, code, msg))
        })
    }

    // Reports a failed unit when the load result does not arrive within 60 seconds.
    private fun waitLoadResultWithTimeOut(
        unit: AdUnitBase,
        param: AdLoadParam,
        cb: (AdUnit) -> Unit
    ) {
        context.launch {
            var time = 0
            while (!unit.isWon && time < 60 * 1000) {
                delay(500)
                time += 500
            }
            if (!unit.isWon) {
                Logger2.error(
                    TAG,
                    "[loadAd] error, server no response at long time, $param"
                )
                cb.notify(failedUnit)
            }
        }
    }


// Banner
    class BannerUnit(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        /**
         * Each banner unit owns exactly one spot, created when the unit is constructed, and one
         * view controller that is registered on that spot in init.
         */
        private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()
        private val viewController = InneractiveAdViewUnitController()

        init {
            // renderView later casts selectedUnitController to InneractiveAdViewUnitController;
            // this holds because the view controller is the only unit controller added to the
            // spot.
            spot.addUnitController(viewController)
        }

        /**
         * Releasing the unit runs the base cleanup first and then destroys the spot. After that
         * the unit cannot render or receive further SDK events.
         */
        override fun release() {
            super.release()
            spot.destroy()
        }

        /**
         * load ad
         */
        fun load(param: AdLoadParam, success: (AdUnitBase) -> Unit, failure: (Int, String) -> Unit) {
            // Wires two listeners before the request is sent. BannerLoadListener reports the load
            // outcome, and the anonymous events listener turns display events into statusCallback
            // statuses.
            val request = InneractiveAdRequest(adUnitId)
            val listener = BannerLoadListener(success, this, failure)
            val bannerEventsListener = object : InneractiveAdViewEventsListener,
                InneractiveAdViewEventsListenerWithImpressionData {
                override fun onAdClicked(adSpot: InneractiveAdSpot) {
                    // statusCallback is nullable, so events that arrive before anyone has
                    // subscribed are dropped without error.
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdCollapsed(spot: InneractiveAdSpot?) {}
                // A display error is recorded in lastError as code 1001, with the SDK message
                // inside the text. It is set before ShowFailed is emitted so a listener can read
                // it, and then the spot is destroyed.
                override fun onAdEnteredErrorState(
                    adSpot: InneractiveAdSpot,
                    error: InneractiveUnitController.AdDisplayError
                ) {
                    error.printStackTrace()
                    lastError =
                        AdError2(1001, "code:-1, msg:${error.message}")
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                    spot.destroy()
                }

                override fun onAdExpanded(spot: InneractiveAdSpot?) {}
                // The impression callback without data does nothing. Shown and price come only
                // from the overload that carries ImpressionData below.
                override fun onAdImpression(adSpot: InneractiveAdSpot) {}
                override fun onAdResized(spot: InneractiveAdSpot?) {}
                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {}
                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {}

                override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData?) {
                    Logger2.debug(TAG, "Banner onAdImpression:$data")
                    // The pricing value is scaled by 1000; for example, a value of 0.0025 gives a
                    // price of 2.5. Missing data or pricing gives a price of 0.0.
                    price = (data?.pricing?.value ?: 0.0) * 1000
                    Logger2.debug(TAG, "Banner onAdImpression revenue:${price}")
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            // Both listeners are set before requestAd, so the request's outcome and any later
            // display events reach this unit.
            viewController.setEventsListener(bannerEventsListener)
            // Set the spot listener to handle spot level events.
            spot.setRequestListener(listener)
            spot.requestAd(request)
        }

        /**
         * Resets the base state first, then binds the ad into the container only if the spot is
         * ready. If the spot is not ready, nothing is bound and no error is reported.
         */
        fun renderView(view: AdContainerLayout) {
            super.onReset()
            if (spot.isReady) {
                val controller: InneractiveAdViewUnitController =
                    spot.selectedUnitController as InneractiveAdViewUnitController
                controller.bindView(view)
            }
        }

        /**
         * Request listener for banners. It holds the unit so that it can mark it and destroy its
         * spot on failure.
         */
        class BannerLoadListener(
            private val success: (AdUnitBase) -> Unit,
            private val unit: BannerUnit,
            private val failure: (Int, String) -> Unit
        ) : InneractiveAdSpot.RequestListener {
            /**
             * A failed request sets isWon to true, reports code -1 with the SDK error code as
             * text, and then destroys the spot so that the unit cannot be rendered.
             */
            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot,
                errorCode: InneractiveErrorCode
            ) {
                Logger2.error(TAG, "[AdLoad] onNativeAdLoadFail, code: -1, msg: $errorCode")
                unit.isWon = true
                failure.invoke(-1, "$errorCode")
                unit.spot.destroy()
            }

            /**
             * A successful request whose spot is still not ready is treated as a failure with "no
             * ad load", and the spot is destroyed.
             */
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                if (spot.isReady) {
                    success.invoke(unit)
                } else {
                    failure.invoke(-1, "no ad load")
                    unit.spot.destroy()
                }
            }
        }
    }


// Interstitial
    class InterstitialUnit(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        /**
         * The spot is readable from outside but can only be replaced inside this class; it is
         * created once when the unit is constructed.
         */
        var spot = InneractiveAdSpotManager.get().createSpot()
            private set

        private var fullscreenController = InneractiveFullscreenUnitController()
        private var videoController = InneractiveFullscreenVideoContentController()

        init {
            // The video content controller is added to the fullscreen controller before that
            // controller is attached to the spot, so video content can be played through it.
            fullscreenController.addContentController(videoController)
            spot.addUnitController(fullscreenController)
        }

        /**
         * Showing happens when an Activity is attached. If the spot is not ready at that point,
         * the call does nothing and no status is emitted.
         */
        override fun onAttachActivity(activity: Activity) {
            if (spot.isReady) {
                // Casting the generic controller returned from getSelectedUnitController to InneractiveFullscreenUnitController.
                val controller: InneractiveFullscreenUnitController =
                    spot.selectedUnitController as InneractiveFullscreenUnitController
                // Displaying the ad.
                controller.show(activity)
            }
        }

        /**
         * The request listener and the fullscreen events listener are set before requestAd. Both
         * request outcomes set isWon before calling success or failure.
         */
        fun load(param: AdLoadParam, success: (AdUnitBase) -> Unit, failure: (Int, String) -> Unit) {
            val listener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                    // isWon is set before readiness is checked, so it is true even when this
                    // success path ends up reporting failure.
                    isWon = true
                    // When the ad is ready to be shown, spot.isReady() returns true.
                    if (this@InterstitialUnit.spot.isReady) {
                        success.invoke(this@InterstitialUnit)
                    } else {
                        failure.invoke(-1, "no ad load")
                        this@InterstitialUnit.spot.destroy()
                    }
                }

                override fun onInneractiveFailedAdRequest(
                    spot: InneractiveAdSpot,
                    errorCode: InneractiveErrorCode
                ) {
                    isWon = true
                    // When an ad request fails, it returns an Fyber.InneractiveErrorCode value that indicates the reason for the failure.
                    failure.invoke(-1, "$errorCode")
                    this@InterstitialUnit.spot.destroy()
                }
            }
            val fullscreenEventsListener = object :
                InneractiveAdViewEventsListenerWithImpressionData,
                InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Interstitial onAdClicked")
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdCollapsed(spot: InneractiveAdSpot?) {}
                // Closing emits Closed and then destroys the spot, so a dismissed interstitial
                // cannot be shown again.
                override fun onAdDismissed(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Interstitial onAdDismissed")
                    statusCallback?.invoke(AdUnit.Status.Closed)
                    this@InterstitialUnit.spot.destroy()
                }

                override fun onAdEnteredErrorState(
                    spot: InneractiveAdSpot,
                    error: InneractiveUnitController.AdDisplayError
                ) {
                    Logger2.debug(TAG, "Interstitial onAdEnteredErrorState")
                    error.printStackTrace()
                    // Records the display error as code 1001 before ShowFailed is emitted; the
                    // spot stays alive on this path.
                    lastError =
                        AdError2(1001, "code:-1, msg:${error.message}")
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdExpanded(spot: InneractiveAdSpot?) {}
                override fun onAdImpression(spot: InneractiveAdSpot) {}
                override fun onAdResized(spot: InneractiveAdSpot?) {}
                override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Interstitial onAdWillCloseInternalBrowser")
                }

                override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Interstitial onAdWillOpenExternalApp")
                }

                override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData?) {
                    Logger2.debug(TAG, "Interstitial onAdImpression:$data")
                    // Price is computed the same way as for banners: the pricing value times 1000,
                    // or 0.0 when impression data or pricing is absent.
                    price = (data?.pricing?.value ?: 0.0) * 1000
                    Logger2.debug(TAG, "Interstitial onAdImpression revenue:${price}")
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            // Set the unit controller listener to handle events relevant to the fullscreen ad unit.
            fullscreenController.setEventsListener(fullscreenEventsListener)
            spot.setRequestListener(listener)
            val request = InneractiveAdRequest(adUnitId)
            spot.requestAd(request)
        }
    }


// Native
    class NativeUnit(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        /**
         * Native units use a view controller on a single spot, just as banners do. They are shown
         * through renderView rather than through an Activity.
         */
        private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()
        private val viewController = InneractiveAdViewUnitController()

        init {
            // Registering only the view controller keeps the cast in renderView valid when the
            // spot reports its selected controller.
            spot.addUnitController(viewController)
        }

        /**
         * Runs the base release first and then destroys the spot. Load failures and display errors
         * also destroy it.
         */
        override fun release() {
            super.release()
            spot.destroy()
        }

        /**
         * load ad
         */
        fun load(param: AdLoadParam, success: (AdUnitBase) -> Unit, failure: (Int, String) -> Unit) {
            // Builds the request from the unit id alone; the param argument is not read while the
            // native request is built.
            val request = InneractiveAdRequest(adUnitId)
            val listener = NativeLoadListener(success, this, failure)
            val nativeEventsListener = object : InneractiveAdViewEventsListener,
                InneractiveAdViewEventsListenerWithImpressionData {
                override fun onAdClicked(adSpot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Native onAdClicked")
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdCollapsed(spot: InneractiveAdSpot?) {
                    Logger2.debug(TAG, "Native onAdCollapsed")
                }

                override fun onAdEnteredErrorState(
                    adSpot: InneractiveAdSpot,
                    error: InneractiveUnitController.AdDisplayError
                ) {
                    Logger2.debug(TAG, "Native onAdEnteredErrorState")
                    error.printStackTrace()
                    lastError =
                        AdError2(1001, "code:-1, msg:${error.message}")
                    // ShowFailed is emitted after lastError is set, so listeners reading lastError
                    // see the code 1001 error for this display failure.
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                    spot.destroy()
                }

                override fun onAdExpanded(spot: InneractiveAdSpot?) {
                    Logger2.debug(TAG, "Native onAdExpanded")
                }

                override fun onAdImpression(adSpot: InneractiveAdSpot) {}
                override fun onAdResized(spot: InneractiveAdSpot?) {
                    Logger2.debug(TAG, "Native onAdResized")
                }

                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Native onAdWillCloseInternalBrowser")
                }

                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Native onAdWillOpenExternalApp")
                }

                override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData?) {
                    Logger2.debug(TAG, "Native onAdImpression:$data")
                    // Native impressions are priced like the other formats; for example, a pricing
                    // value of 0.001 gives a price of 1.0.
                    price = (data?.pricing?.value ?: 0.0) * 1000
                    Logger2.debug(TAG, "Native onAdImpression revenue:${price}")
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            viewController.setEventsListener(nativeEventsListener)
            spot.setRequestListener(listener)
            spot.requestAd(request)
        }

        /**
         * Resets the base state and binds into the container only when the spot is ready;
         * otherwise the container is left unchanged.
         */
        fun renderView(view: AdContainerLayout) {
            super.onReset()
            if (spot.isReady) {
                val controller: InneractiveAdViewUnitController =
                    spot.selectedUnitController as InneractiveAdViewUnitController
                controller.bindView(view)
            }
        }

        /**
         * Native request listener: failure marks the unit as won and destroys its spot, and
         * success is reported only for a ready spot.
         */
        class NativeLoadListener(
            private val success: (AdUnitBase) -> Unit,
            private val unit: NativeUnit,
            private val failure: (Int, String) -> Unit
        ) : InneractiveAdSpot.RequestListener {
            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot,
                errorCode: InneractiveErrorCode
            ) {
                Logger2.error(TAG, "[AdLoad] onNativeAdLoadFail, code: -1, msg: $errorCode")
                unit.isWon = true
                failure.invoke(-1, "$errorCode")
                unit.spot.destroy()
            }

            /**
             * A successful request with a spot that is not ready is reported as "no ad load" with
             * code -1, and the spot is destroyed.
             */
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                if (spot.isReady) {
                    success.invoke(unit)
                } else {
                    failure.invoke(-1, "no ad load")
                    unit.spot.destroy()
                }
            }
        }
    }


// Rewarded
    class RewardedUnit(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        /**
         * The spot is public and final; it is created once per unit and is destroyed on load
         * failure, on close, or on a display error.
         */
        val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()

        private var fullscreenController = InneractiveFullscreenUnitController()
        private var videoController = InneractiveFullscreenVideoContentController()

        init {
            fullscreenController.addContentController(videoController)
            spot.addUnitController(fullscreenController)
        }

        /**
         * Shows only when the spot is ready at the moment an Activity is attached; otherwise the
         * attach has no effect.
         */
        override fun onAttachActivity(activity: Activity) {
            if (spot.isReady) {
                // Casting the generic controller returned from getSelectedUnitController to InneractiveFullscreenUnitController.
                val controller: InneractiveFullscreenUnitController =
                    spot.selectedUnitController as InneractiveFullscreenUnitController
                // Displaying the ad.
                controller.show(activity)
            }
        }

        fun load(param: AdLoadParam, success: (AdUnitBase) -> Unit, failure: (Int, String) -> Unit) {
            val request = InneractiveAdRequest(adUnitId)
            val listener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                    // isWon is marked before readiness is checked, so the unit counts as won even
                    // when this path reports "no ad load".
                    isWon = true
                    // When the ad is ready to be shown, spot.isReady() returns true.
                    if (this@RewardedUnit.spot.isReady) {
                        success.invoke(this@RewardedUnit)
                    } else {
                        failure.invoke(-1, "no ad load")
                        this@RewardedUnit.spot.destroy()
                    }
                }

                override fun onInneractiveFailedAdRequest(
                    spot: InneractiveAdSpot,
                    errorCode: InneractiveErrorCode
                ) {
                    isWon = true
                    // When an ad request fails, it returns an Fyber.InneractiveErrorCode value that indicates the reason for the failure.
                    failure.invoke(-1, "$errorCode")
                    this@RewardedUnit.spot.destroy()
                }
            }
            val fullscreenEventsListener = object :
                InneractiveAdViewEventsListenerWithImpressionData,
                InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Rewarded onAdClicked")
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdCollapsed(spot: InneractiveAdSpot?) {}
                override fun onAdDismissed(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Rewarded onAdDismissed")
                    statusCallback?.invoke(AdUnit.Status.Closed)
                    // Closing emits Closed and then destroys the spot, so the rewarded unit is
                    // used for a single showing.
                    this@RewardedUnit.spot.destroy()
                }

                override fun onAdEnteredErrorState(
                    spot: InneractiveAdSpot,
                    error: InneractiveUnitController.AdDisplayError
                ) {
                    Logger2.debug(TAG, "Rewarded onAdEnteredErrorState")
                    error.printStackTrace()
                    lastError =
                        AdError2(1001, "code:-1, msg:${error.message}")
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                    // Unlike the interstitial error path, this path also destroys the spot after
                    // emitting ShowFailed.
                    this@RewardedUnit.spot.destroy()
                }

                override fun onAdExpanded(spot: InneractiveAdSpot?) {}
                override fun onAdImpression(spot: InneractiveAdSpot) {}
                override fun onAdResized(spot: InneractiveAdSpot?) {}
                override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Rewarded onAdWillCloseInternalBrowser")
                }

                override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {
                    Logger2.debug(TAG, "Rewarded onAdWillOpenExternalApp")
                }

                override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData?) {
                    Logger2.debug(TAG, "Rewarded onAdImpression:$data")
                    price = (data?.pricing?.value ?: 0.0) * 1000
                    Logger2.debug(TAG, "Rewarded onAdImpression revenue:${price}")
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            // Set the unit controller listener to handle events relevant to the fullscreen ad unit.
            fullscreenController.setEventsListener(fullscreenEventsListener)
            // The reward callback is separate from the events listener and only emits Rewarded.
            // Its order relative to Closed depends on when the SDK calls it.
            fullscreenController.setRewardedListener {
                statusCallback?.invoke(AdUnit.Status.Rewarded)
            }
            // The request listener is set last, just before the request, after both controller
            // listeners are in place.
            spot.setRequestListener(listener)
            spot.requestAd(request)
        }
    }
}
