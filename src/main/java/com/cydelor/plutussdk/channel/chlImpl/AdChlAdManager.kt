/*
 * Connects the SDK's ad-channel model to the Google Mobile Ads SDK for the Ad Manager channel.
 * initChl starts MobileAds, tracks analytics events and resumes the caller's continuation with the
 * outcome. Each loadAd* method launches on the AdContext, builds a fresh AdRequest from the
 * channel's consent flags, creates a format-specific unit and hands the caller either a wrapping
 * AdUnit or failedUnit. The units report lifecycle changes through the statusCallback, customData,
 * isWon and lastError they inherit from AdChannel.AdUnitBase. Full-screen units can only show
 * after a successful load, because onAttachActivity both registers their content callback and
 * calls show.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import com.cydelor.common.utils.DensityUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdChoicesPlacement
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.channel.unitImpl.AdUAdManagerBA
import com.cydelor.plutussdk.channel.unitImpl.AdUAdManagerNA
import com.cydelor.plutussdk.channel.unitImpl.AdUnitAdapter
import com.cydelor.plutussdk.concurrence.resume
import kotlinx.coroutines.CancellableContinuation
import errors.AdError2
import analytics.AnalyticsEvent

/**
 * Google Ad Manager channel.
 */
internal class AdChlAdManager(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: AdChannel.ChannelListener,
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.AdManager, listener) {
    /**
     * Runs inside context.launch, so the caller's continuation is resumed from that coroutine or
     * later from the MobileAds callback. initAppId is used only to choose a branch, and both
     * branches pass nothing but the Android context to MobileAds.initialize. Any Throwable from
     * the package lookup or initialization tracks initialize_fail and resumes Failure.
     */
    override fun initChl(cb: CancellableContinuation<InitStatus>) {
        context.launch {
            try {
                var admAppId: String? = null
                context.androidContext.packageManager.getApplicationInfo(
                    context.androidContext.packageName,
                    PackageManager.GET_META_DATA
                ).metaData.apply {
                    // getString returns null when the manifest has no such key, and admAppId then
                    // stays null.
                    admAppId = getString("com.google.android.gms.ads.APPLICATION_ID")
                }
                // the configured app id takes precedence over the manifest one
                val initAppId = if (!TextUtils.isEmpty(appId)) appId else admAppId
                // Example: appId is "" and the manifest lacks the key, so initAppId is null and
                // the channel reports Success at once, without waiting for initialization and
                // without any analytics events.
                if (TextUtils.isEmpty(initAppId)) {
                    MobileAds.initialize(context.androidContext)
                    cb.resume(InitStatus.Success)
                } else {
                    val params = HashMap<String, String>()
                    params["erp_channel"] = erpChannel
                    params["adSlotId"] = adSlotId.toString()
                    params["channel"] = type.value
                    // Records the manifest value, not the configured appId, and records an empty
                    // string when the manifest has none.
                    params["platformAppId"] = admAppId ?: ""
                    val event = AnalyticsEvent.factory.createWithMap("Initialize_info", params)
                    context.track(event)

                    val startEvent =
                        AnalyticsEvent.factory.create("initialize_start", "channel", type.value)
                    context.track(startEvent)
                    // The continuation is resumed only from this completion callback, via
                    // handleInitStatus, so initChl's caller waits until MobileAds reports status.
                    MobileAds.initialize(context.androidContext) { status ->
                        handleInitStatus(cb, status)
                    }
                }
            } catch (err: Throwable) {
                val event = AnalyticsEvent.factory.create("initialize_fail", "channel", type.value)
                context.track(event)
                Logger2.e(TAG, "[InitChl] ${type.value} err: $err")
                cb.resume(InitStatus.Failure)
            }
        }
    }

    /**
     * Tracks a start event and a per-adapter result event for every mediation adapter, then
     * reports the whole channel as successful whatever the adapter states are. Example: two
     * adapters, one READY and one NOT_READY, produce four adapter events, one initialize_success
     * for the channel and a Success resume.
     */
    private fun handleInitStatus(cont: CancellableContinuation<InitStatus>, status: InitializationStatus) {
        val statusMap = status.adapterStatusMap
        for (key in statusMap.keys) {
            val adapterStatus = statusMap[key]
            val event = AnalyticsEvent.factory.create("initialize_start", "channel", key)
            context.track(event)

            val resultEvent = AnalyticsEvent.factory.create(
                when (adapterStatus!!.initializationState == AdapterStatus.State.READY) {
                    true -> {
                        "initialize_success"
                    }
                    false -> {
                        "initialize_fail"
                    }
                }, "channel", key
            )
            context.track(resultEvent)

            Logger2.d(
                TAG,
                "[InitChl] ${type.value} adapter: $key, status:${adapterStatus.initializationState}, latency:${adapterStatus.latency}"
            )
        }
        Logger2.i(TAG, "[InitChl] ${type.value} success")
        val event = AnalyticsEvent.factory.create("initialize_success", "channel", type.value)
        context.track(event)

        cont.resume(InitStatus.Success)
    }

    /**
     * Every loader follows the same pattern: build a fresh request, create the unit, and on
     * success wrap it in an AdUnit for the caller. On failure the code and message are dropped and
     * the shared failedUnit is returned.
     */
    override fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            // buildAdRequest runs on every load, so consent and privacy values that change between
            // loads take effect on the next request.
            BannerUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUAdManagerBA(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    override fun loadAdIS(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            InterstitialUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUnitAdapter(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    /**
     * MREC reuses BannerUnit; the medium-rectangle size comes from a RectangleSize in the load
     * param's ViewSize, not from this method.
     */
    override fun loadAdMREC(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            BannerUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUAdManagerBA(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    /**
     * Native units get the native-specific wrapper, which can reach the loaded NativeAd through
     * NativeUnit.getNativeAd.
     */
    override fun loadAdNA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            NativeUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUAdManagerNA(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    /**
     * Rewarded and rewarded-interstitial units use the generic AdUnitAdapter; their reward
     * statuses come from the unit's own full-screen callbacks.
     */
    override fun loadAdRW(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            RewardedUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUnitAdapter(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    override fun loadAdRWIS(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            RewardedInterstitialUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUnitAdapter(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    /**
     * Splash placements load an app-open ad, whose orientation AppOpenUnit takes from the device
     * configuration at load time.
     */
    override fun loadAdSP(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            AppOpenUnit(context.androidContext, param.unitId, buildAdRequest()).let { u ->
                u.load(param, { cb(AdUnitAdapter(context, param, u)) }, { _, _ -> cb(failedUnit) })
            }
        }
    }

    companion object {
        private const val TAG = "[Plutus]AdChlAdManager"
    }

    /**
     * Base for every unit in this channel; all subclasses here pass a floor price of 0.0.
     */
    open class AdManagerUnitBase(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
    ) : AdChannel.AdUnitBase(context, adUnitId, floorPrice) {
        /**
         * Extracts the mediation network name from the adapter class name.
         */
        fun parseAdapterName(adapter: String?): String? {
            if (adapter == null) return null
            // Example: "com.google.ads.mediation.admob.AdMobAdapter" loses the prefix, giving
            // "admob.AdMobAdapter", and its first dot-separated part is "admob". A name without
            // the prefix returns its first segment, and an empty string returns "".
            return adapter.replace("com.google.ads.mediation.", "").split(".").getOrNull(0)
        }
    }

    /**
     * Wraps one AdView that can load more than once. Only the first load reports success, and
     * later load failures are ignored once a load has won.
     */
    class BannerUnit(context: Context, adUnitId: String, private val request: AdRequest) :
        AdManagerUnitBase(context, adUnitId, 0.0) {
        // set when an impression arrives before a status callback is attached
        var impressionPending = false
        /**
         * The view is created when the unit is constructed, so the unit ID is set before load
         * configures the size and listener.
         */
        val adView = AdView(context)

        init {
            adView.adUnitId = adUnitId
        }

        /**
         * Clearing statusCallback after destroy means any later listener events are dropped
         * instead of being forwarded.
         */
        override fun release() {
            adView.destroy()
            statusCallback = null
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                val viewSize = param.getParam<AdViewSize>("ViewSize")
                // A RectangleSize picks a medium rectangle. An AdaptiveSize with width 0 or less
                // falls back to DensityUtils' screen width, and if that is also 0 or less it uses
                // the standard banner. A null or other size also picks the standard banner.
                val bannerSize = when (viewSize) {
                    is AdViewSize.RectangleSize -> AdSize.MEDIUM_RECTANGLE
                    is AdViewSize.AdaptiveSize -> {
                        var width = viewSize.width
                        if (width <= 0) width = DensityUtils.getScreenWidth(context)
                        Logger2.i(TAG, "screen width: $width")
                        if (width <= 0) AdSize.BANNER else AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                            context,
                            width
                        )
                    }
                    else -> AdSize.BANNER
                }
                Logger2.i(TAG, "banner target adViewSize: [$viewSize, $bannerSize]")
                // The size has to be set before loadAd; the Mobile Ads AdView does not accept a
                // load without a size.
                adView.setAdSize(bannerSize)
                adView.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        super.onAdClosed()
                        Logger2.d(TAG, "onAdClosed")
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Logger2.d(TAG, "showAd onAdImpression")
                        // An impression can arrive before anyone attaches a status callback. In
                        // that case it is only flagged, so Shown is not sent to a missing
                        // receiver.
                        if (statusCallback == null) {
                            impressionPending = true
                        } else {
                            impressionPending = false
                            statusCallback?.invoke(AdUnit.Status.Shown)
                        }
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Logger2.d(TAG, "showAd onAdLoaded")
                        customData = parseAdapterName(adView.responseInfo?.mediationAdapterClassName)
                        Logger2.d(TAG, "loadAdBA, subChlAdapter: $customData")
                        // onAdLoaded can fire again for later loads of the same view, and isWon
                        // limits success to the first one.
                        if (!isWon) {
                            isWon = true
                            success.invoke(this@BannerUnit)
                        }
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)
                        // A failed refresh after a successful load keeps the banner already shown.
                        if (isWon) return
                        failure.invoke(error.code, error.message)
                        // A failed first load destroys the AdView after reporting, so this unit
                        // cannot be loaded again.
                        release()
                    }

                    override fun onAdOpened() {
                        super.onAdOpened()
                        Logger2.d(TAG, "onAdOpened")
                        // Banner opens, such as a tap that leaves the app, are reported as
                        // Clicked.
                        statusCallback?.invoke(AdUnit.Status.Clicked)
                    }
                }
                adView.loadAd(request)
            } catch (e: Exception) {
                e.printStackTrace()
                // Only exceptions thrown while setting up the load land here, reported with code
                // 1002; asynchronous load errors arrive through onAdFailedToLoad.
                failure.invoke(1002, "exception: ${e.message}")
            }
        }

        /**
         * Forwards host lifecycle pauses and resumes to the AdView. An IllegalStateException, for
         * example on a destroyed view, is printed and ignored.
         */
        fun setResumed(resume: Boolean) {
            try {
                if (resume) {
                    adView.resume()
                } else {
                    adView.pause()
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    class NativeUnit(context: Context, adUnitId: String, private val request: AdRequest) :
        AdManagerUnitBase(context, adUnitId, 0.0) {
        private var nativeAd: NativeAd? = null
        private var adLoader: AdLoader? = null
        /**
         * Throws if called before forNativeAd has stored an ad; within this class it is called
         * only after that assignment.
         */
        fun getNativeAd(): NativeAd = nativeAd!!

        override fun release() {
            nativeAd?.destroy()
            statusCallback = null
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                // The loader uses param.unitId rather than the adUnitId given to the constructor.
                val adLoaderBuilder = AdLoader.Builder(context, param.unitId)
                val optionsBuilder = NativeAdOptions.Builder()
                val adViewSize = param.getParam<AdViewSize>("ViewSize")
                adViewSize?.let {
                    val width = adViewSize.width
                    val height = adViewSize.height
                    // Example: 320x50 picks landscape, 300x600 portrait, 250x250 square, and any
                    // side of 0 or less picks ANY. With no ViewSize the default media aspect ratio
                    // is kept.
                    val aspectRatio = when {
                        width <= 0 || height <= 0 -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
                        width > height -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
                        width < height -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT
                        else -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE
                    }
                    Logger2.v(TAG, "native adViewSize $it, media aspectRatio:$aspectRatio")
                    optionsBuilder.setMediaAspectRatio(aspectRatio)
                }
                // Without an AdChoicesPlacement param, the AdChoices overlay goes in the top-right
                // corner.
                val position = param.getParamOrDefault<AdChoicesPlacement>(
                    "AdChoicesPlacement", AdChoicesPlacement.TOP_RIGHT
                )
                optionsBuilder.setAdChoicesPlacement(position.value)
                adLoaderBuilder
                    .withNativeAdOptions(optionsBuilder.build())
                    .forNativeAd { nativeAd ->
                        this.nativeAd = nativeAd
                        customData = parseAdapterName(getNativeAd().responseInfo?.mediationAdapterClassName)
                        Logger2.d(TAG, "loadAdNA, subChlAdapter: $customData")
                        success.invoke(this)
                    }
                    .withAdListener(object : AdListener() {
                        // Only logs; success has already been reported from forNativeAd.
                        override fun onAdLoaded() {
                            Logger2.d(TAG, "native onAdLoaded")
                        }

                        override fun onAdClicked() {
                            Logger2.d(TAG, "native onAdClicked")
                            statusCallback?.invoke(AdUnit.Status.Clicked)
                        }

                        override fun onAdImpression() {
                            Logger2.d(TAG, "native onAdImpression")
                            statusCallback?.invoke(AdUnit.Status.Shown)
                        }

                        // As with banners, an open is reported as a second kind of click, so a
                        // single tap may produce Clicked from both onAdClicked and onAdOpened.
                        override fun onAdOpened() {
                            super.onAdOpened()
                            Logger2.d(TAG, "onAdOpened")
                            statusCallback?.invoke(AdUnit.Status.Clicked)
                        }

                        override fun onAdClosed() {
                            super.onAdClosed()
                            Logger2.d(TAG, "onAdClosed")
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            super.onAdFailedToLoad(error)
                            failure.invoke(error.code, error.message)
                            // release destroys the NativeAd, if one was stored, and detaches the
                            // status callback after the failure is reported.
                            release()
                        }
                    })
                // The built loader is kept in a field while its request runs.
                adLoader = adLoaderBuilder.build()
                adLoader?.loadAd(request)
            } catch (e: Exception) {
                e.printStackTrace()
                failure.invoke(1002, "exception: ${e.message}")
            }
        }
    }

    class InterstitialUnit(context: Context, adUnitId: String, private val request: AdRequest) :
        AdManagerUnitBase(context, adUnitId, 0.0) {
        private var interstitialAd: InterstitialAd? = null
        /**
         * Attaching an activity registers the callbacks and shows the ad in one step. If no ad has
         * loaded, interstitialAd is null, so nothing is shown and no status is emitted.
         */
        override fun onAttachActivity(activity: Activity) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    // lastError is set before ShowFailed is sent, so a receiver reading it on that
                    // status sees this show error.
                    lastError = AdError2(
                        1001, "show failure, code:${err.code},msg:${err.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            interstitialAd?.show(activity)
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                val loadCb = object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        this@InterstitialUnit.interstitialAd = ad
                        customData = parseAdapterName(
                            ad.responseInfo?.mediationAdapterClassName
                        )
                        Logger2.d(TAG, "loadAdIS, subChlAdapter: $customData")
                        success.invoke(this@InterstitialUnit)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure.invoke(err.code, err.message)
                    }
                }
                InterstitialAd.load(context, param.unitId, request, loadCb)
            } catch (e: Exception) {
                e.printStackTrace()
                // Setup exceptions for interstitials are reported with code -1, unlike the 1002
                // used by the other units.
                failure.invoke(-1, "exception: ${e.message}")
            }
        }
    }

    class AppOpenUnit(context: Context, adUnitId: String, private val request: AdRequest) :
        AdManagerUnitBase(context, adUnitId, 0.0) {
        private var appOpenAd: AppOpenAd? = null
        /**
         * The same show flow as the interstitial unit: callbacks first, then show, and nothing
         * happens if appOpenAd is still null.
         */
        override fun onAttachActivity(activity: Activity) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    lastError = AdError2(
                        1001, "show failure, code:${err.code},msg:${err.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }
            appOpenAd?.show(activity)
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                // Read once at load time. Landscape selects landscape, and every other value,
                // including undefined, selects portrait.
                val orientation = when (context.resources.configuration.orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                    else -> AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
                }
                val loadCb = object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        this@AppOpenUnit.appOpenAd = ad
                        customData = parseAdapterName(
                            ad.responseInfo?.mediationAdapterClassName
                        )
                        Logger2.d(TAG, "loadAdSP, subChlAdapter: $customData")
                        success.invoke(this@AppOpenUnit)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure.invoke(err.code, err.message)
                    }
                }
                // Uses the constructor's adUnitId; loadAdSP builds the unit from param.unitId, so
                // both values are the same in that path.
                AppOpenAd.load(context, adUnitId, request, orientation, loadCb)
            } catch (e: Exception) {
                e.printStackTrace()
                failure.invoke(1002, "exception")
            }
        }
    }

    class RewardedUnit(context: Context, adUnitId: String, private val request: AdRequest) :
        AdManagerUnitBase(context, adUnitId, 0.0) {
        private var rewardedAd: RewardedAd? = null

        /**
         * Rewarded shows emit Shown then RewardStart on display, Rewarded from the reward
         * listener, and RewardEnd then Closed on dismissal.
         */
        override fun onAttachActivity(activity: Activity) {
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    // RewardEnd is always sent before Closed on dismissal, whether or not a reward
                    // was earned.
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    lastError = AdError2(
                        1001, "show failure, code:${err.code},msg:${err.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }
            }
            // The reward listener passed to show is what produces Rewarded; a show that never
            // reaches the reward sends RewardStart and RewardEnd with no Rewarded in between.
            rewardedAd?.show(activity) { item -> onUserEarnedReward(item) }
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                val loadCb = object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        this@RewardedUnit.rewardedAd = ad
                        customData = parseAdapterName(
                            ad.responseInfo?.mediationAdapterClassName
                        )
                        Logger2.d(TAG, "loadAdRW, subChlAdapter: $customData")
                        success.invoke(this@RewardedUnit)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure.invoke(err.code, err.message)
                    }
                }
                RewardedAd.load(context, param.unitId, request, loadCb)
            } catch (e: Exception) {
                e.printStackTrace()
                failure.invoke(1002, "exception")
            }
        }

        /**
         * The reward item's amount and type are not read; every earned reward maps to the same
         * Rewarded status.
         */
        private fun onUserEarnedReward(item: RewardItem) {
            statusCallback?.invoke(AdUnit.Status.Rewarded)
        }
    }

    class RewardedInterstitialUnit(
        context: Context,
        adUnitId: String,
        private val request: AdRequest,
    ) : AdManagerUnitBase(context, adUnitId, 0.0) {
        private var rewardedInterstitialAd: RewardedInterstitialAd? = null

        /**
         * Same status sequence as RewardedUnit: Shown and RewardStart on display, Rewarded on
         * earning, and RewardEnd then Closed on dismissal.
         */
        override fun onAttachActivity(activity: Activity) {
            rewardedInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    lastError = AdError2(
                        1001, "show failure, code:${err.code},msg:${err.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }
            }
            // Nothing is shown if the load has not stored an ad yet.
            rewardedInterstitialAd?.show(activity) { item -> onUserEarnedReward(item) }
        }

        fun load(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (code: Int, msg: String) -> Unit,
        ) {
            try {
                val loadCb = object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        this@RewardedInterstitialUnit.rewardedInterstitialAd = ad
                        customData = parseAdapterName(
                            ad.responseInfo?.mediationAdapterClassName
                        )
                        Logger2.d(TAG, "loadAdRWIS, subChlAdapter: $customData")
                        success.invoke(this@RewardedInterstitialUnit)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure.invoke(err.code, err.message)
                    }
                }
                RewardedInterstitialAd.load(context, param.unitId, request, loadCb)
            } catch (e: Exception) {
                e.printStackTrace()
                failure.invoke(1002, "exception: ${e.message}")
            }
        }

        private fun onUserEarnedReward(item: RewardItem) {
            statusCallback?.invoke(AdUnit.Status.Rewarded)
        }
    }

    /**
     * Example: userConsent false, usPrivacyLimit null and the default floor give an extras bundle
     * holding only npa "1". When both flags are null, no extras bundle is attached at all, so even
     * a positive floor price would not be sent. Every shown call uses the default 0.0, so rusd is
     * never added through them.
     */
    private fun buildAdRequest(floorPrice: Double? = 0.0): AdRequest {
        val params = Bundle()
        val builder = AdRequest.Builder()
        if (userConsent != null || usPrivacyLimit != null) {
            // Only an explicit false asks for non-personalized ads. A true or null consent adds no
            // npa entry.
            if (userConsent != null && userConsent == false) {
                params.putString("npa", "1")
            }
            if (usPrivacyLimit != null) {
                // rdp is written as 1 or 0 whenever usPrivacyLimit is known, so an explicit false
                // still sends 0.
                params.putInt("rdp", if (usPrivacyLimit == true) 1 else 0)
            }
            if (floorPrice != null && floorPrice > 0) {
                params.putString("rusd", floorPrice.toString())
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, params)
        }
        return builder.build()
    }
}
