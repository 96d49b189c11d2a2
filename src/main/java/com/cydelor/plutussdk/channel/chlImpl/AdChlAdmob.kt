/*
 * Wraps the Google Mobile Ads SDK as one ad channel. It initialises the SDK once, then serves
 * banner, native, interstitial, rewarded, rewarded-interstitial, app-open and medium-rectangle
 * requests. Each request gets an AdRequest from buildAdRequest carrying consent, privacy and
 * floor-price extras. The request goes to a nested unit class that loads one SDK ad, records its
 * price and mediation source, and reports through success or failure callbacks. Once a unit is
 * handed out, SDK events are mapped onto its statusCallback, so later paid events overwrite the
 * price set at load time.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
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
import com.cydelor.plutussdk.channel.chlImpl.loadAdBA as loadAdBAOf
import com.cydelor.plutussdk.channel.chlImpl.loadAdIS as loadAdISOf
import com.cydelor.plutussdk.channel.chlImpl.loadAdMREC as loadAdMRECOf
import com.cydelor.plutussdk.channel.chlImpl.loadAdNA as loadAdNAOf
import com.cydelor.plutussdk.channel.chlImpl.loadAdRW as loadAdRWOf
import com.cydelor.plutussdk.channel.chlImpl.loadAdRWIS as loadAdRWISOf
import com.cydelor.plutussdk.concurrence.safeResume
import com.cydelor.common.utils.DensityUtils
import analytics.AnalyticsEvent
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation

/**
 * Consent flags and the floor price are turned into request extras here, and the SDK's load and
 * show events are turned into AdUnit statuses. Each nested unit wraps exactly one SDK ad and keeps
 * it in a private field until shown or released.
 */
class AdChlAdmob(
    context: AdContext, appId: String, erpChannel: String, adSlotId: Int, channelListener: AdChannel.ChannelListener
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Admob, channelListener) {
    /**
     * Builds the request shared by every format. The extras bundle is attached only when at least
     * one of userConsent, usPrivacyLimit or a positive floor is set; otherwise the plain builder
     * result is returned.
     */
    private fun buildAdRequest(floor: Double): AdRequest {
        val builder = AdRequest.Builder()
        // When userConsent is true and nothing else applies, the bundle is still attached but
        // stays empty, because only explicit refusal writes a key.
        if (null != userConsent || null != usPrivacyLimit || floor > 0) {
            val bundle = Bundle()
            userConsent?.let {
                if (!it) {
                    // Consent refused (false) asks for non-personalised ads; null consent leaves
                    // the key out entirely.
                    bundle.putString("npa", "1")
                }
            }
            usPrivacyLimit?.let {
                // Unlike consent, this flag is written for both values, as 1 or 0, whenever
                // usPrivacyLimit is non-null.
                bundle.putInt("rdp", if (it) 1 else 0)
            }

            if (floor > 0) {
                // floor price is passed in cents
                val floorAmount = (floor * 100).toInt()
                Logger2.debug(TAG, "设置请求底价：$floorAmount")
                bundle.putString("rusd", floorAmount.toString())
            }

            // All extras travel through the AdMob adapter's network extras, so the value is read
            // only by the AdMob network itself.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        }

        return builder.build()
    }

    /**
     * Completion handler for MobileAds.initialize. It emits one start/result event pair per
     * mediation adapter, then reports the channel as initialised. The continuation is resumed with
     * Success even when some adapters are not READY, so adapter failures show up only in analytics
     * and logs.
     */
    private fun onInitialized(cb: CancellableContinuation<AdChannel.InitStatus>, status: InitializationStatus) {
        val statusMap: Map<String, AdapterStatus> = status.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            val adapterStatus: AdapterStatus? = statusMap[adapterClass]
            context.track(
                AnalyticsEvent.factory.create(
                    "initialize_start", "channel", adapterClass
                )
            )
            // Any adapter state other than READY, including a still-initialising one, is tracked
            // as initialize_fail.
            val eventName = if (adapterStatus!!.initializationState == AdapterStatus.State.READY)
                "initialize_success" else "initialize_fail"
            context.track(
                AnalyticsEvent.factory.create(
                    eventName, "channel", adapterClass
                )
            )
            Logger2.trace(
                TAG,
                "[InitChl] ${type.value} adapter: $adapterClass, status:${adapterStatus.initializationState}, latency:${adapterStatus.latency}"
            )
        }
        // Reached after the loop whatever the adapter states were, so the channel-level success
        // event is always sent from this handler.
        Logger2.debug(TAG, "[InitChl] ${type.value} success")
        context.track(
            AnalyticsEvent.factory.create(
                "initialize_success", "channel", type.value
            )
        )
        cb.safeResume(AdChannel.InitStatus.Success)
    }

    /**
     * Starts SDK initialisation inside context.launchInit and resumes cb exactly once on each
     * path: immediately when no app id is found, from onInitialized otherwise, or with Failure if
     * anything throws.
     */
    override fun initChl(cb: CancellableContinuation<AdChannel.InitStatus>) {
        context.launchInit {
            try {
                // Read only for the Initialize_info analytics extras. If the manifest has no
                // meta-data bundle, metaData is null and this call throws, which lands in the
                // catch block and resumes with Failure.
                val platformAppId: String? = context.ctx.packageManager.getApplicationInfo(
                    context.ctx.packageName, PackageManager.GET_META_DATA
                ).metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
                // the channel's configured app id takes precedence over the manifest value
                val sdkAppId: String? = if (!TextUtils.isEmpty(appId)) {
                    appId
                } else {
                    val info: ApplicationInfo = context.ctx.packageManager.getApplicationInfo(
                        context.ctx.packageName, PackageManager.GET_META_DATA
                    )
                    info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
                }
                // An empty appId falls back to the manifest entry read above. If both are empty,
                // the else path's analytics are skipped entirely.
                if (TextUtils.isEmpty(sdkAppId)) {
                    // No completion listener is given here, so Success is reported before the SDK
                    // has finished initialising.
                    MobileAds.initialize(context.ctx)
                    cb.safeResume(AdChannel.InitStatus.Success)
                } else {
                    // Context sent with the Initialize_info event; platformAppId is the manifest
                    // value even when the channel's own appId overrides it.
                    val params = HashMap<String, String>()
                    params["erp_channel"] = erpChannel
                    params["adSlotId"] = adSlotId.toString()
                    params["channel"] = type.value
                    params["platformAppId"] = platformAppId ?: ""
                    context.track(
                        AnalyticsEvent.factory.createWithExtras(
                            "Initialize_info",
                            extra = params
                        )
                    )

                    context.track(
                        AnalyticsEvent.factory.create(
                            "initialize_start", "channel", type.value
                        )
                    )

                    // Resumption is deferred to the SDK callback, so the caller's continuation
                    // stays suspended until adapter statuses are known.
                    MobileAds.initialize(context.ctx) { onInitialized(cb, it) }
                }
            } catch (e: Throwable) {
                Logger2.error(TAG, "[InitChl] ${type.value} err: $e")
                context.track(
                    AnalyticsEvent.factory.create(
                        "initialize_fail", "channel", type.value
                    )
                )
                // Any Throwable, including errors from manifest lookup or SDK initialisation, ends
                // initialisation as Failure rather than propagating.
                cb.safeResume(AdChannel.InitStatus.Failure)
            }
        }
    }

    // The formats are loaded by the functions of LoadAdBA.kt ... LoadAdMREC.kt, which wrap each
    // loaded ad into its unit class through the ready and error callbacks.
    override fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdBAOf(param, cb)

    override fun loadAdNA(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdNAOf(param, cb)

    override fun loadAdIS(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdISOf(param, cb)

    override fun loadAdRW(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdRWOf(param, cb)

    override fun loadAdRWIS(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdRWISOf(param, cb)

    /**
     * App-open loading runs inside context.launch, and param.ecpm doubles as the request floor, so
     * a positive ecpm is sent as a minimum price.
     */
    override fun loadAdSP(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launch {
            // The request is built once per load and kept by the unit; the unit id comes from
            // param.unitId.
            val ad = AppOpenAdmobAd(context.ctx, param.unitId, buildAdRequest(param.ecpm))
            ad.loadAd(param, AppOpenLoadedCallback(this@AdChlAdmob, param, ad, cb), SplashErrorCallback(cb, this@AdChlAdmob))
        }
    }

    override fun loadAdMREC(param: AdLoadParam, cb: (AdUnit) -> Unit) = loadAdMRECOf(param, cb)

    /**
     * Exposes the base class's failedUnit under this name without any other logic.
     */
    val adUnitHolder: AdUnit get() = failedUnit
    /**
     * Both this and adRequest are public wrappers with identical results, making the private
     * request builder callable with a floor from outside the class.
     */
    fun createAdRequest(floor: Double) = buildAdRequest(floor)
    fun adRequest(floor: Double) = buildAdRequest(floor)

    /**
     * Common parent of the nested units. Every subclass passes a price of 0.0, and the real value
     * is assigned only when its ad loads or a paid event arrives.
     */
    open class BaseAdmobAd(context: Context, adUnitId: String, price: Double) :
        AdChannel.AdUnitBase(context, adUnitId, price) {
    }

    /**
     * One app-open ad. loadAd must finish successfully before onAttachActivity can show anything,
     * because the SDK ad is kept in appOpenAd only after onAdLoaded.
     */
    class AppOpenAdmobAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        private var appOpenAd: AppOpenAd? = null

        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                // Orientation is decided once, at load time, from the current configuration;
                // anything other than landscape, including undefined, requests portrait.
                var orientation = AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
                val currentOrientation = context.resources.configuration.orientation
                if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
                    orientation = AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                }

                val callback = object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        appOpenAd = ad
                        // valueMicros is revenue for one impression in millionths of the currency,
                        // so dividing by 1000 gives a per-thousand price: 2,500 micros becomes
                        // 2.5.
                        appOpenAd?.setOnPaidEventListener { value: AdValue ->
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${value.valueMicros / 1000.0f},adunitid:${param.unitId}"
                            )
                            val ecpm = value.valueMicros / 1000.0f
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                        // Load-time price is the bid value from the load parameters; it holds
                        // until the first paid event replaces it with the reported revenue.
                        price = param.ecpm
                        // customData records the mediation source that filled the ad, or the
                        // literal unknow when the response names no loaded adapter.
                        customData =
                            if (ad.responseInfo.loadedAdapterResponseInfo == null) "unknow" else ad.responseInfo.loadedAdapterResponseInfo?.adSourceName;
                        Logger2.trace(TAG, "loadAdSP, subChlAdapter: $customData")
                        success(this@AppOpenAdmobAd)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure(err.code, err.message)
                    }
                }

                // Any exception thrown while setting up or starting the load is reported through
                // failure with code 1002 instead of escaping to the caller.
                AppOpenAd.load(
                    context, adUnitId, request, orientation, callback
                )
            } catch (e: Exception) {
                e.printStackTrace()
                failure(1002, "exception")
            }
        }

        /**
         * The content callback is installed before show so the Shown, Clicked, Closed and
         * ShowFailed statuses are not missed. If the ad never loaded, both steps are skipped and
         * no status is emitted at all.
         */
        override fun onAttachActivity(activity: Activity) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    lastError = AdError2(
                        1001,
                        "show failure, code:${adError.code},msg:${adError.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }

            // A shown app-open ad is not cleared afterwards, so calling this again reuses the same
            // SDK object.
            appOpenAd?.show(activity)
        }
    }

    /**
     * One rewarded-interstitial ad. Its load uses param.unitId rather than the constructor's
     * adUnitId, and reward progress is reported as RewardStart, Rewarded and RewardEnd statuses.
     */
    class RewardedInterstitialAdmobAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        private var rewardedInterstitialAd: RewardedInterstitialAd? = null
        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                val callback = object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        rewardedInterstitialAd = ad
                        customData =
                            if (ad.responseInfo.loadedAdapterResponseInfo == null) "unknow" else ad.responseInfo.loadedAdapterResponseInfo?.adSourceName;
                        price = param.ecpm
                        Logger2.trace(TAG, "loadAdRWIS, subChlAdapter: $customData")
                        // Registered after the load-time price is set, so any later paid event
                        // overwrites param.ecpm with the revenue value.
                        rewardedInterstitialAd?.setOnPaidEventListener { value: AdValue ->
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${value.valueMicros / 1000.0f},adUnitId:${param.unitId}"
                            )
                            val ecpm = value.valueMicros / 1000.0f
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                        success(this@RewardedInterstitialAdmobAd)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure(err.code, err.message)
                    }
                }

                // Loading is asynchronous; exactly one of onAdLoaded or onAdFailedToLoad later
                // calls success or failure.
                RewardedInterstitialAd.load(
                    context, param.unitId, this.request, callback
                )
            } catch (e: Exception) {
                e.printStackTrace()
                failure(1002, "exception: ${e.message}")
            }
        }

        /**
         * Status order during a normal view is Shown, RewardStart, then Rewarded if the user earns
         * the reward, then RewardEnd and Closed on dismissal.
         */
        override fun onAttachActivity(activity: Activity) {
            rewardedInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    // RewardEnd is sent on every dismissal, whether or not Rewarded was sent
                    // before it.
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    lastError = AdError2(
                        1001,
                        "show failure, code:${adError.code},msg:${adError.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }
            }
            // show is reached only when an ad was loaded; the reward listener is passed with show,
            // so each show registers its own reward handler.
            rewardedInterstitialAd?.let {
                it.show(activity, OnUserEarnedRewardListener { item ->
                    onUserEarnedReward(item)
                })
            }
        }

        private fun onUserEarnedReward(item: RewardItem) {
            statusCallback?.invoke(AdUnit.Status.Rewarded)
        }
    }

    /**
     * One rewarded ad; load, price tracking and the status sequence match the
     * rewarded-interstitial unit, with RewardStart following Shown and RewardEnd preceding Closed.
     */
    class RewardedAdmobAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        private var rewardedAd: RewardedAd? = null
        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                val callback = object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        rewardedAd?.setOnPaidEventListener {
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${it.valueMicros / 1000.0f},adUnitId:${param.unitId}"
                            )
                            val ecpm = it.valueMicros / 1000.0f
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                        price = param.ecpm
                        customData =
                            if (ad.responseInfo.loadedAdapterResponseInfo == null) "unknow" else ad.responseInfo.loadedAdapterResponseInfo?.adSourceName
                        Logger2.trace(TAG, "loadAdRW, subChlAdapter: $customData")
                        success(this@RewardedAdmobAd)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure(err.code, err.message)
                    }
                }
                // The load uses param.unitId and the stored request, whose floor comes from the
                // ecpm passed when the request was built.
                RewardedAd.load(context, param.unitId, request, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                failure(1002, "exception")
            }
        }

        override fun onAttachActivity(activity: Activity) {
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                // Dismissal always yields RewardEnd followed by Closed, regardless of whether a
                // reward was earned.
                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    lastError = AdError2(
                        1001,
                        "show failure, code:${adError.code},msg:${adError.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }
            }

            rewardedAd?.let {
                it.show(activity, OnUserEarnedRewardListener { rewardItem: RewardItem ->
                    onUserEarnedReward(rewardItem)
                })
            }
        }

        private fun onUserEarnedReward(item: RewardItem) {
            statusCallback?.invoke(AdUnit.Status.Rewarded)
        }
    }

    /**
     * One native ad. Impressions and clicks are reported by the loader's listener rather than by a
     * show call, so this unit has no onAttachActivity override; release destroys the ad.
     */
    class NativeAdmobAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        private var nativeAd: NativeAd? = null
        /**
         * Throws if called before forNativeAd has stored the ad, so callers must wait for success.
         */
        fun getNativeAd(): NativeAd {
            return nativeAd!!
        }
        private var adLoader: AdLoader? = null
        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                // The loader is built per load from param.unitId and kept in adLoader after build.
                val builder: AdLoader.Builder = AdLoader.Builder(context, param.unitId)
                val builderOptions = NativeAdOptions.Builder()
                (param.getExtra("ViewSize") as AdViewSize?)?.let {
                    // Defaults to any ratio when the ViewSize extra lacks a positive width or
                    // height; the extra being absent skips setMediaAspectRatio entirely.
                    var mediaAspectRatio = NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
                    // Examples: 320x250 picks landscape, 250x320 portrait, 300x300 square, and
                    // 0x250 keeps the any-ratio default.
                    if (it.width > 0 && it.height > 0) {
                        mediaAspectRatio = if (it.width > it.height) {
                            NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
                        } else if (it.width < it.height) {
                            NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT
                        } else { // ==
                            NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE
                        }
                    }
                    Logger2.info(TAG, "native adViewSize $it, media aspectRatio:$mediaAspectRatio")
                    builderOptions.setMediaAspectRatio(mediaAspectRatio)
                }
                // AdChoices placement falls back to TOP_RIGHT when the extra is missing; its value
                // field is what the SDK option receives.
                builderOptions.setAdChoicesPlacement(
                    param.getExtraOrDefault(
                        "AdChoicesPlacement", AdChoicesPlacement.TOP_RIGHT
                    ).value
                )
                // forNativeAd runs once the native ad arrives, and the ad listener receives load
                // failures plus impression and click events for the same loader.
                builder.withNativeAdOptions(builderOptions.build())
                    .forNativeAd {
                        // Stored before getNativeAd is used below, so the non-null assertions in
                        // the customData expression cannot fail here.
                        nativeAd = it
                        it.setOnPaidEventListener { value: AdValue ->
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${value.valueMicros / 1000.0f},adunitid:${param.unitId}"
                            )
                            val ecpm = value.valueMicros / 1000.0f
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                        price = param.ecpm
                        customData =
                            if (getNativeAd().responseInfo?.loadedAdapterResponseInfo == null) "unknow" else getNativeAd().responseInfo?.loadedAdapterResponseInfo?.adSourceName;
                        Logger2.trace(TAG, "loadAdNA, subChlAdapter: $customData")
                        success(this@NativeAdmobAd)
                    }.withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            failure(error.code, error.message)
                        }

                        override fun onAdImpression() {
                            statusCallback?.invoke(AdUnit.Status.Shown)
                        }

                        override fun onAdClicked() {
                            statusCallback?.invoke(AdUnit.Status.Clicked)
                        }
                    })
                // Keeping adLoader on the unit holds a reference for the load's lifetime; the same
                // built request is reused.
                adLoader = builder.build()
                adLoader?.loadAd(request)
            } catch (e: Exception) {
                e.printStackTrace()
                failure(1002, "exception: ${e.message}")
            }
        }

        /**
         * Clearing statusCallback stops any later SDK event, such as a paid event, from reaching
         * the released unit's owner.
         */
        override fun release() {
            nativeAd?.destroy()
            statusCallback = null
        }
    }

    /**
     * One interstitial ad. Apart from its exception code of -1, its load and show follow the
     * app-open pattern: store the ad, attach a content callback, then show.
     */
    class InterstitialAdmobAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        private var interstitialAd: InterstitialAd? = null
        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                val callback = object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        // Logs the raw value, currency and precision before converting micros to a
                        // per-thousand price the same way as the other units.
                        interstitialAd?.setOnPaidEventListener { value: AdValue ->
                            Logger2.debug(
                                TAG,
                                "onPaidEvent valueMicros:${value.valueMicros},currencyCode:${value.currencyCode},precisionType:${value.precisionType}"
                            )
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${value.valueMicros / 1000.0f},adUnitId:${param.unitId}"
                            )
                            val ecpm = value.valueMicros / 1000.0f
                            Logger2.trace(TAG, "value: $ecpm")
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                        // Price starts as the bid value and is replaced each time a paid event
                        // fires.
                        price = param.ecpm
                        customData =
                            if (ad.responseInfo.loadedAdapterResponseInfo == null) "unknow" else ad.responseInfo.loadedAdapterResponseInfo?.adSourceName;
                        Logger2.trace(TAG, "loadAdIS, subChlAdapter: $customData")
                        success(this@InterstitialAdmobAd)
                    }

                    override fun onAdFailedToLoad(err: LoadAdError) {
                        failure(err.code, err.message)
                    }
                }
                // The SDK calls back asynchronously; this call returns before success or failure
                // runs.
                InterstitialAd.load(context, param.unitId, request, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                failure(-1, "exception: ${e.message}")
            }
        }

        /**
         * Show requires a loaded ad; otherwise the null-safe calls make this a no-op that emits no
         * status.
         */
        override fun onAttachActivity(activity: Activity) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismissedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    lastError = AdError2(
                        1001,
                        "show failure, code:${adError.code},msg:${adError.message}"
                    )
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdShowedFullScreenContent() {
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }
            }

            // Shows on the given activity; status events then arrive through the callback
            // installed just above.
            interstitialAd?.show(activity)
        }
    }

    /**
     * One banner view. Unlike the full-screen units it can load repeatedly as the banner
     * refreshes, so isWon gates both first-success delivery and failure handling.
     */
    class BannerAd(context: Context, adUnitId: String, private val request: AdRequest) :
        BaseAdmobAd(context, adUnitId, 0.0) {
        /**
         * The view is created with the unit, before any load, so a host can hold it as soon as the
         * unit exists.
         */
        val adView: AdView = AdView(context)

        /**
         * The unit id must be set before loadAd is called on the view.
         */
        init {
            adView.adUnitId = adUnitId
        }

        override fun release() {
            adView.destroy()
            statusCallback = null
        }

        // set when the impression arrives before a status callback is attached
        var pendingShow = false
        /**
         * IllegalStateException from resume or pause is caught and printed so lifecycle forwarding
         * never crashes the caller.
         */
        fun setResumed(active: Boolean) {
            try {
                if (active) {
                    adView.resume()
                } else {
                    adView.pause()
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        /**
         * Picks an ad size from the ViewSize extra, installs the listener, then starts the load;
         * listener callbacks may run many times over the banner's life.
         */
        fun loadAd(
            param: AdLoadParam, success: (AdChannel.AdUnitBase) -> Unit, failure: (Int, String) -> Unit
        ) {
            try {
                // A missing or unrecognised ViewSize falls through to the standard banner size.
                val viewSize = param.getExtra("ViewSize") as AdViewSize?
                val adSize: AdSize = when (viewSize) {
                    is AdViewSize.RectangleSize -> {
                        AdSize.MEDIUM_RECTANGLE
                    }

                    is AdViewSize.AdaptiveSize -> {
                        // A non-positive requested width falls back to the screen width reported
                        // by DensityUtils.
                        val w = if (viewSize.width > 0) {
                            viewSize.width
                        } else {
                            DensityUtils.getScreenWidth(context)
                        }
                        Logger2.debug(TAG, "screen width: $w")
                        // Example: adaptive width 0 with a screen width of 360 requests an
                        // anchored adaptive banner 360 wide; if both are 0, the plain banner is
                        // used.
                        if (w > 0) AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                            context, w
                        ) else AdSize.BANNER
                    }

                    else -> {
                        AdSize.BANNER
                    }
                }
                Logger2.debug(TAG, "banner target adViewSize: [$viewSize, $adSize]")

                adView.setAdSize(adSize)

                // The listener is replaced, not added, so calling loadAd again discards the
                // previous callbacks.
                adView.adListener = object : AdListener() {
                    override fun onAdImpression() {
                        super.onAdImpression()
                        Logger2.trace(TAG, "showAd onAdImpression")
                        // An impression arriving before the owner attaches statusCallback is
                        // remembered in pendingShow instead of being lost.
                        if (null == statusCallback) {
                            pendingShow = true
                        } else {
                            pendingShow = false
                            statusCallback?.invoke(AdUnit.Status.Shown)
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        // A failed refresh after a successful load keeps the banner already shown.
                        if (isWon) return
                        // Only a failure before the first successful load is reported, and the
                        // view is destroyed straight after.
                        failure(loadAdError.code, loadAdError.message)
                        // release destroys the view and clears statusCallback, so this unit cannot
                        // be reused after a first-load failure.
                        release()
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Logger2.trace(TAG, "showAd onAdLoaded")
                        customData =
                            if (adView.responseInfo?.loadedAdapterResponseInfo == null) "unknow" else adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                        price = param.ecpm
                        Logger2.trace(TAG, "loadAdBA, subChlAdapter: $customData")
                        // onAdLoaded can fire again when the banner refreshes; `isWon` ensures
                        // success is delivered only once per unit, while customData and price are
                        // updated on every load.
                        if (!isWon) {
                            isWon = true
                            success(this@BannerAd)
                        }
                        // Register for paid events.
                        adView.setOnPaidEventListener { adValue ->
                            Logger2.trace(
                                TAG,
                                "onPaidEvent: ${adValue.valueMicros / 1000.0f},adunitid:${param.unitId}"
                            )
                            // The paid listener is set again on each load, replacing the previous
                            // one; every paid event overwrites price.
                            val ecpm = adValue.valueMicros / 1000.0f
                            price = ecpm.toDouble()
                            statusCallback?.invoke(AdUnit.Status.Paid)
                        }
                    }

                    // Closing is only logged; no Closed status is emitted for banners.
                    override fun onAdClosed() {
                        super.onAdClosed()
                        Logger2.trace(TAG, "onAdClosed")
                    }

                    // Opening the ad is treated as the click signal, so each overlay open produces
                    // one Clicked status.
                    override fun onAdOpened() {
                        super.onAdOpened()
                        Logger2.trace(TAG, "onAdOpened")
                        statusCallback?.invoke(AdUnit.Status.Clicked)
                    }
                }

                // Any exception while sizing or starting the load is reported as failure 1002 with
                // the exception message.
                adView.loadAd(request)
            } catch (e: Exception) {
                e.printStackTrace()
                failure(1002, "exception: ${e.message}")
            }
        }
    }

    /**
     * TAG is shared by every log call in the channel and its nested units.
     */
    companion object {
        const val TAG = "[Plutus]AdChlAdmob"
    }
}
