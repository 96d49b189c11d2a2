/*
 * Wraps the ad SDK whose packages start with com.anythink (called Topon here) as one AdChannel
 * that loads, bids on and shows banner, interstitial, native, rewarded and splash ads. Each load
 * method builds a nested ad holder, starts its SDK request, and turns the SDK listener callbacks
 * into an AdUnit wrapper on success or an AdUnitError on failure. Each holder fills the price and
 * customData it inherits from AdUnitBase once an ad is ready, and sets them again when the ad is
 * shown. The bid methods load through loadAdWithCallback and then check the loaded price against
 * the floor price. The companion maps SDK network ids to names and re-ranks mixed lists of ad
 * units through the SDK.
 */
package com.cydelor.plutussdk.channel.chlImpl

import analytics.AnalyticsEvent
import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATCustomContentInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.ATSDKGlobalSetting
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.NativeAd
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.facebook.ads.AudienceNetworkAds
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.createLayoutParams
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdUnitResult
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.dispatch
import com.cydelor.plutussdk.channel.unitImpl.AdUToponBA
import com.cydelor.plutussdk.channel.unitImpl.AdUToponInterstitial
import com.cydelor.plutussdk.channel.unitImpl.AdUToponInterstitialSp
import com.cydelor.plutussdk.channel.unitImpl.AdUToponNA
import com.cydelor.plutussdk.channel.unitImpl.AdUToponNativeSp
import com.cydelor.plutussdk.channel.unitImpl.AdUToponRewarded
import com.cydelor.plutussdk.channel.unitImpl.AdUToponSplash
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.channel.unitImpl.AdUnitFailed
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.concurrence.resumeCancellable
import device.GaidProvider
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

/**
 * A channel instance is tied to one appId, erpChannel and adSlotId, which initAsync reports in its
 * analytics events and uses to start the SDK.
 */
class AdChlTopon(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: AdChannel.ChannelListener
) :
    AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Topon, listener) {

    /**
     * The helpers sit in the companion, so the nested ad holders below can call firmName without
     * an outer channel instance.
     */
    companion object NetworkNameMapper {
        /**
         * Any id not listed here, such as 8, maps to "unknown", and that name then ends up in
         * customData.
         */
        fun firmName(firmId: Int): String = when (firmId) {
            1 -> "Facebook"
            2 -> "Admob"
            3 -> "Inmobi"
            4 -> "Flurry"
            5 -> "Applovin"
            6 -> "Mintegral"
            7 -> "Mopub"
            9 -> "Chartboost"
            10 -> "Tapjoy"
            11 -> "Ironsource"
            12 -> "UnityAds"
            13 -> "Vungle"
            14 -> "Adcolony"
            33 -> "Google Ad Manager"
            37 -> "Fyber"
            50 -> "Pangle"
            58 -> "PubNative"
            66 -> "TopOn Adx"
            69 -> "TapTap"
            75 -> "Amazon"
            83 -> "TaurusX"
            102182 -> "Max"
            else -> "unknown"
        }

        /**
         * 使用topon内置方法, 竞价, 返回按照价格排序的AdUnit列表
         */
        fun startBidding(adUnits: List<AdUnit>): List<AdUnit> {
            Logger.d("[Plutus]AdChlTopon", "start topon bidding adUnits: $adUnits")
            // Units of this channel go in keyed by their own ad unit id, while units from other
            // channels go in with their known price, so the SDK can rank both kinds in one call.
            val list = mutableListOf<ATCustomContentInfo>()
            for (adUnit in adUnits) {
                if (adUnit.getChannelType() == AdChannelType.Topon) {
                    list.add(
                        ATCustomContentInfo(
                            adUnit.getAdUnitId(),
                            adUnit.getAdUnitId()
                        )
                    )
                } else {
                    val extraCustomContentInfo = ATCustomContentInfo(
                        adUnit.price,
                        adUnit.getAdUnitId()
                    )
                    Logger.d("[Plutus]AdChlTopon", "sortAdPriceList extraCustomContentInfo: $extraCustomContentInfo")
                    list.add(extraCustomContentInfo)
                }
            }
            // The SDK returns the entries in its own order, and the loop below rebuilds the AdUnit
            // list in that order. An entry matches every unit whose id equals its object's string
            // form, so duplicate ids come out more than once, and a unit the SDK leaves out is
            // dropped.
            val customContentInfoList =
                ATSDKGlobalSetting.customContentResultReviewByInfos(list).customContentInfoList
            Logger.d("[Plutus]AdChlTopon", "end topon bidding: $customContentInfoList")
            val result = mutableListOf<AdUnit>()
            for (item in customContentInfoList) {
                for (adUnit in adUnits) {
                    if (item.customContentObject.toString() == adUnit.getAdUnitId()) {
                        result.add(adUnit)
                    }
                }
            }
            return result
        }
    }

    /**
     * 竞价
     */
    private fun bid(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        // The load runs inside context.launch, so a bid method returns at once and cb is called
        // later through handleBidResult.
        context.launch {
            loadAdWithCallback(param) { unit -> handleBidResult(param, unit, cb) }
        }
    }

    /**
     * 处理竞价结果
     */
    private fun handleBidResult(param: AdLoadParam, unit: AdUnit, cb: (AdUnitResult) -> Unit) {
        // AdUnitFailed and AdUnitError are the failure types the load callbacks produce, and both
        // become a failed bid result.
        if (unit is AdUnitFailed || unit is AdUnitError) {
            // 加载失败时的特定处理
            cb.dispatch(AdUnitResult.failed())
        } else {
            // In debug builds a random amount in the range [0.01, 0.20) is added, so a unit priced
            // at 1.50 bids somewhere between 1.51 and 1.70. In release builds the raw price is
            // used.
            val debugPriceOffset = if (context.settings.isDebug()) {
                Math.random() * 0.19 + 0.01
            } else {
                0.0
            }
            // This adjusted bidPrice, not unit.price, is what gets compared with the floor and
            // reported in the result.
            val bidPrice = unit.price + debugPriceOffset
            //低于底价，先按兜底策略
            if (bidPrice < param.floorPrice) {
                // A unit below the floor whose network name is "Admob" is still offered at its
                // lower price. With floorPrice 2.0 and bidPrice 1.8 it gets a result at 1.8, while
                // a unit from any other network gets a failed result.
                if (unit.getNetworkName() == "Admob") {
                    Logger.d(
                        "[Plutus]AdChlTopon",
                        "bidAd ${param.adType.value} admob: price $bidPrice < floorPrice ${param.floorPrice}"
                    )
                    // The result carries the unit twice, once through the lambda and once as the
                    // "PendingUnit" extra, so the receiver can reach the loaded ad either way.
                    cb.dispatch(AdUnitResult(bidPrice, true) { unit }.apply {
                        putExtra("PendingUnit", unit)
                    })
                } else {
                    // A rejected unit is destroyed before the failure is reported, because nothing
                    // else keeps a reference to it afterwards.
                    unit.destroy()
                    Logger.e("[Plutus]AdChlTopon", "bidAd ${param.adType.value} error: price $bidPrice < floorPrice ${param.floorPrice}")
                    cb.dispatch(AdUnitResult.failed())
                }
                return
            }
            // This is reached only when bidPrice is at least param.floorPrice, and it builds the
            // same result as the below-floor case above.
            cb.dispatch(AdUnitResult(bidPrice, true) { unit }.apply {
                putExtra("PendingUnit", unit)
            })
        }
    }

    /**
     * Waits param.timeout in a separate coroutine and then races the load listener on the shared
     * isWon flag. Whichever sets the flag first is the only one that calls cb, so a late load and
     * an expired timer never both report.
     */
    private fun waitLoadResultWithTimeOut(param: AdLoadParam, unit: AdUnitBase, cb: (AdUnit) -> Unit) {
        context.launch {
            delay(param.timeout)
            if (!unit.isWon) {
                unit.isWon = true
                cb.dispatch(AdUnitError(context, -1, "load timeout"))
            }
        }
    }

    /**
     * Runs through launchAsync because it first looks up the current activity, and ATBannerView is
     * built with an activity context rather than the application context.
     */
    override fun loadBanner(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        context.launchAsync {
            // When no activity is in front, an AdUnitError is sent at once and no banner request
            // is made.
            val act = context.activityTracker.currentActivity() ?: let {
                cb.dispatch(AdUnitError(context, -1, "no activity"))
                return@launchAsync
            }
            val unit = BannerAd(act, param.unitId)
            unit.load(param, { cb.dispatch(AdUToponBA(context, param, unit)) },
                { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
            // The timer starts after load() has been called, so the banner's own listener and this
            // timer both check isWon before calling cb.
            waitLoadResultWithTimeOut(param, unit, cb)
        }
    }

    /**
     * The interstitial is loaded with the application context, and the activity it needs is
     * supplied later through onAttachActivity.
     */
    override fun loadInterstitial(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = InterstitialAd(context.appContext, param.unitId)
        unit.load(param, { cb.dispatch(AdUToponInterstitial(context, param, unit)) },
            { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
    }

    /**
     * The MREC slot uses param.realAdType to pick the banner or the native path. Any other type
     * gets the inherited failedUnit.
     */
    override fun loadMrec(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        if (param.realAdType == AdType.BA) {
            loadBanner(param, cb)
        } else if (param.realAdType == AdType.NA) {
            loadNative(param, cb)
        } else {
            cb.dispatch(failedUnit)
        }
    }

    /**
     * On success the ToponNativeAd holder is wrapped in AdUToponNA, and on failure the SDK's error
     * text arrives as an AdUnitError.
     */
    override fun loadNative(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = ToponNativeAd(context.appContext, param.unitId)
        unit.load(param, { cb.dispatch(AdUToponNA(context, param, unit)) },
            { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
    }

    /**
     * Rewarded units follow the same pattern as interstitials: they load with the application
     * context and are shown when onAttachActivity receives the activity.
     */
    override fun loadRewarded(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        val unit = RewardVideoAd(context.appContext, param.unitId)
        unit.load(param, { cb.dispatch(AdUToponRewarded(context, param, unit)) },
            { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
    }

    override fun loadSplash(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        // A splash slot can be filled by a splash, native or interstitial ad. Any other realAdType
        // gets failedUnit.
        if (param.realAdType == AdType.SP) {
            // Only the splash holder is given param.floorPrice for its AdUnitBase, while every
            // other holder passes 0.0.
            val unit = SplashAd(context.appContext, param.unitId, param.floorPrice)
            unit.load(param, { cb.dispatch(AdUToponSplash(context, param, unit)) },
                { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
        } else if (param.realAdType == AdType.NA) {
            val unit = ToponNativeAd(context.appContext, param.unitId)
            unit.load(param, { cb.dispatch(AdUToponNativeSp(context, param, unit)) },
                { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
        } else if (param.realAdType == AdType.IS) {
            val unit = InterstitialAd(context.appContext, param.unitId)
            unit.load(param, { cb.dispatch(AdUToponInterstitialSp(context, param, unit)) },
                { code, msg -> cb.dispatch(AdUnitError(context, code, msg)) })
        } else {
            cb.dispatch(failedUnit)
        }
    }

    /**
     * All six bid methods share bid(), so the ad type is chosen only by what loadAdWithCallback
     * does with param.
     */
    override fun bidBanner(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidInterstitial(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidMrec(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidNative(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidRewarded(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidSplash(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    /**
     * 初始化
     */
    override fun initAsync(cb: CancellableContinuation<InitStatus>) {
        context.launch {
            val appIdParts = appId.split("#")
            val appId = if (appIdParts.isNotEmpty()) appIdParts[0] else ""
            val appKey = if (appIdParts.size > 1) appIdParts[1] else ""

            // Network logging and the integration check are switched on only when the settings
            // report debug mode.
            if (context.settings.isDebug()) {
                ATSDK.setNetworkLogDebug(true)
                Settings.Secure.getString(context.appContext.contentResolver, Settings.Secure.ANDROID_ID)
                ATSDK.integrationChecking(context.appContext)
                Logger.e("[Plutus]AdChlTopon", "gaid = ${GaidProvider.getGaid(context.appContext)}")
            }

            // The check only logs a warning and does not stop initialization.
            if (!AudienceNetworkAds.isInitialized(context.appContext)) {
                Logger.w("[Plutus]AdChlTopon", "initSdk isInitialized = false")
            }

            val map = HashMap<String, String>()
            map["erp_channel"] = erpChannel
            map["adSlotId"] = adSlotId.toString()
            map["channel"] = type.value
            // The analytics map records the unsplit property value, including the "#" and the key
            // part.
            map["platformAppId"] = this@AdChlTopon.appId
            // The events go out in the order Initialize_info, then initialize_start, then
            // initialize_success after ATSDK.init returns.
            var event = AnalyticsEvent.createEvent("Initialize_info", map)
            context.trackEvent(event)
            event = AnalyticsEvent.createEvent("initialize_start", "channel", type.value)
            context.trackEvent(event)

            //sdk初始化
            ATSDK.init(context.appContext, appId, appKey)

            event = AnalyticsEvent.createEvent("initialize_success", "channel", type.value)
            context.trackEvent(event)
            Logger.d("[Plutus]AdChlTopon", "[InitChl] ${type.value} success")
            // The continuation is always resumed with Success once ATSDK.init returns, and no
            // result from the SDK is checked here.
            cb.resumeCancellable(InitStatus.Success)
        }
    }

    /**
     * Holds one ATBannerView for the unit's lifetime. The view's placement id is set once at
     * construction, and load() must be called before the view is attached anywhere.
     */
    class BannerAd(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        val bannerView = ATBannerView(context)

        init {
            bannerView.setPlacementId(adUnitId)
        }

        /**
         * The base release runs first, and the banner view is destroyed afterwards.
         */
        override fun release() {
            super.release()
            bannerView.destroy()
        }

        /**
         * success and failure are each called at most once, guarded by isWon, which
         * waitLoadResultWithTimeOut also sets.
         */
        fun load(param: AdLoadParam, success: ((AdUnitBase) -> Unit), failure: ((Int, String) -> Unit)) {
            val localExtra: MutableMap<String, Any> = HashMap()
            val adSize = param.getExtra("ViewSize") as AdViewSize?
            val width: Int
            val height: Int
            // A rectangle size gets 300x250 dp converted to pixels. Anything else, including a
            // missing "ViewSize" extra, gets full width by 50 dp.
            if (adSize is AdViewSize.RectangleSize) {
                width = DensityUtils.dp2px(context, 300F)
                height = DensityUtils.dp2px(context, 250F)
                localExtra["width"] = 300
                localExtra["height"] = 250
            } else {
                // For the default size, the layout width is the full parent width, while the width
                // sent to the SDK in localExtra is 300.
                width = ViewGroup.LayoutParams.FILL_PARENT
                height = DensityUtils.dp2px(context, 50F)
                // 广告大小配置
                localExtra["width"] = 300
                localExtra["height"] = 50
            }

            // 设置请求大小
            bannerView.setLocalExtra(localExtra)

            // 设置广告位大小
            val bannerParams = FrameLayout.LayoutParams(width, height)
            bannerParams.gravity = Gravity.CENTER
            bannerView.layoutParams = bannerParams
            // 设置广告请求监听回调
            bannerView.setBannerAdListener(object : ATBannerListener {
                // A load callback can still report an ad that is not ready, so checkAdStatus
                // decides between success and failure.
                override fun onBannerLoaded() {
                    Logger.d("[Plutus]AdChlTopon", "onBannerLoaded")
                    val atAdStatusInfo = bannerView.checkAdStatus()
                    if (atAdStatusInfo.isReady) {
                        Logger.d("[Plutus]AdChlTopon", "onBannerLoaded ready")
                        val adInfo = atAdStatusInfo.atTopAdInfo
                        var unitId: String?
                        if (adInfo.extInfoMap != null && adInfo.networkFirmId == 102182) {
                            // For network firm id 102182, which firmName maps to "Max", the real
                            // network name, price and placement come from extInfoMap instead of
                            // the top-level ad info fields.
                            customData = adInfo.extInfoMap["network_name"].toString()
                            price = if (adInfo.extInfoMap.containsKey("revenue") && adInfo.extInfoMap["revenue"] != null) {
                                // The revenue string is parsed and multiplied by 1000, so if it
                                // parses to 0.0025 the price becomes 2.5. A missing or null
                                // "revenue" key gives 0.0.
                                GaidProvider.parseRevenue(adInfo.extInfoMap["revenue"].toString()) * 1000
                            } else {
                                0.0
                            }
                            unitId = adInfo.extInfoMap["network_placement_id"].toString()
                            Logger.d("[Plutus]AdChlTopon", "max in topon,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        } else {
                            // For every other network, ecpm is taken directly as the price and the
                            // firm id is turned into a name.
                            price = adInfo.ecpm
                            customData = firmName(adInfo.networkFirmId)
                            unitId = adInfo.networkPlacementId
                            Logger.d("[Plutus]AdChlTopon", "normal subChannel,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        }
                        Logger.d(
                            "[Plutus]AdChlTopon",
                            "AdBanner onBannerLoaded revenue: $price，vChlName:$customData，unitId:$unitId"
                        )
                        // Once the ad is ready, the layout params are replaced with ones built
                        // from the requested adSize, overriding the params set before loading.
                        bannerView.layoutParams = createLayoutParams(context, adSize)
                        // If the timeout has already fired, isWon is set, and a ready banner is
                        // not reported.
                        if (!isWon) {
                            isWon = true
                            success.invoke(this@BannerAd)
                        }
                    } else {
                        Logger.d("[Plutus]AdChlTopon", "onBannerLoaded, failure")
                        // A load that is not ready counts as a failure and also sets isWon, so the
                        // timeout will not report a second time.
                        if (!isWon) {
                            isWon = true
                            failure.invoke(-1, "no ad load")
                        }
                    }
                }

                override fun onBannerFailed(adError: AdError?) {
                    Logger.d("[Plutus]AdChlTopon", "onBannerFailed")
                    // The failure message is the SDK's full error info, or an empty string when
                    // adError is null.
                    if (!isWon) {
                        isWon = true
                        failure.invoke(-1, adError?.fullErrorInfo ?: "")
                    }
                }

                override fun onBannerClicked(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onBannerShow(entity: ATAdInfo?) {
                    Logger.d("[Plutus]AdChlTopon", "onBannerShow")
                    // The price and network name are set again from the shown ad's info, so the
                    // values from load time are overwritten. A null entity sets the price to 0.0
                    // and customData to null.
                    price = entity?.ecpm ?: 0.0
                    customData = entity?.let { firmName(it.networkFirmId) }
                    Logger.d("[Plutus]AdChlTopon", "AdBanner ecpm:" + entity?.ecpm)
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onBannerClose(entity: ATAdInfo?) {
                }

                override fun onBannerAutoRefreshed(entity: ATAdInfo?) {
                }

                override fun onBannerAutoRefreshFail(adError: AdError?) {
                }
            })
            Logger.d("[Plutus]AdChlTopon", "banner start loadAd")
            bannerView.loadAd()
        }
    }

    /**
     * Wraps an ATInterstitial. load() reports readiness, and showing happens only when
     * onAttachActivity hands over an activity.
     */
    class InterstitialAd(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        val interstitial = ATInterstitial(context, adUnitId)

        /**
         * Showing is started by attaching an activity, so the caller controls when the
         * interstitial appears.
         */
        override fun onAttachActivity(activity: Activity) {
            interstitial.show(activity)
        }

        /**
         * The listener is set before interstitial.load(), so no load callback can arrive without
         * it.
         */
        fun load(param: AdLoadParam, success: ((AdUnitBase) -> Unit), failure: ((Int, String) -> Unit)) {
            interstitial.setAdListener(object : ATInterstitialListener {
                override fun onInterstitialAdLoaded() {
                    // isWon is set unconditionally in each load callback here, and it is not
                    // checked first.
                    isWon = true
                    val atAdStatusInfo = interstitial.checkAdStatus()
                    if (atAdStatusInfo.isReady) {
                        var unitId: String?
                        val adInfo = atAdStatusInfo.atTopAdInfo
                        if (adInfo.extInfoMap != null && adInfo.networkFirmId == 102182) {
                            customData = adInfo.extInfoMap["network_name"].toString()
                            price = if (adInfo.extInfoMap.containsKey("revenue") && adInfo.extInfoMap["revenue"] != null) {
                                GaidProvider.parseRevenue(adInfo.extInfoMap["revenue"].toString()) * 1000
                            } else {
                                0.0
                            }
                            unitId = adInfo.extInfoMap["network_placement_id"].toString()
                            Logger.d("[Plutus]AdChlTopon", "max in topon,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        } else {
                            price = adInfo.ecpm
                            customData = firmName(adInfo.networkFirmId)
                            unitId = adInfo.networkPlacementId
                            Logger.d("[Plutus]AdChlTopon", "normal subChannel,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        }
                        Logger.d("[Plutus]AdChlTopon", "AdInterstitial adInfo:$adInfo")
                        Logger.d(
                            "[Plutus]AdChlTopon",
                            "AdInterstitial onInterstitialAdLoaded revenue: $price，vChlName:$customData，unitId:$unitId"
                        )
                        // success receives the holder itself, and loadInterstitial or loadSplash
                        // wraps it in the matching AdUnit type.
                        success.invoke(this@InterstitialAd)
                    } else {
                        failure.invoke(-1, "no ad load")
                    }
                }

                override fun onInterstitialAdLoadFail(adError: AdError?) {
                    // A failed load also sets isWon and passes the SDK error text, or an empty
                    // string, to failure.
                    isWon = true
                    failure.invoke(-1, adError?.fullErrorInfo ?: "")
                }

                // On show, the price and network name are replaced with the displayed ad's values,
                // so they can differ from the values seen at load.
                override fun onInterstitialAdShow(entity: ATAdInfo?) {
                    price = entity?.ecpm ?: 0.0
                    customData = entity?.let { firmName(it.networkFirmId) }
                    Logger.d("[Plutus]AdChlTopon", "AdInterstitial ecpm:" + entity?.ecpm)
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onInterstitialAdClicked(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onInterstitialAdVideoStart(entity: ATAdInfo?) {
                }

                override fun onInterstitialAdVideoEnd(entity: ATAdInfo?) {
                }

                override fun onInterstitialAdVideoError(adError: AdError?) {
                    // A show error is kept as AdError2 code 1001 in lastError before
                    // ShowFailed is reported.
                    lastError = AdError2(1001, "code:${adError?.code}, msg:${adError?.fullErrorInfo ?: ""}")
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                // Closed is reported through statusCallback, which stays null-safe if no observer
                // was attached.
                override fun onInterstitialAdClose(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }
            })
            interstitial.load()
        }
    }

    /**
     * Loads through an ATNative loader and keeps the resulting NativeAd in nativeAd, which
     * release() destroys and clears.
     */
    class ToponNativeAd(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        private val nativeLoader = ATNative(context, adUnitId, null)
        /**
         * nativeAd stays null until a load succeeds and is reset to null by release().
         */
        var nativeAd: NativeAd? = null

        /**
         * Because release() clears nativeAd, the failure paths in load() can call it safely after
         * reporting the error.
         */
        override fun release() {
            super.release()
            nativeAd?.destory()
            nativeAd = null
        }

        /**
         * The listener is set before makeAdRequest, and each load callback marks isWon.
         */
        fun load(param: AdLoadParam, success: ((AdUnitBase) -> Unit), failure: ((Int, String) -> Unit)) {
            nativeLoader.setAdListener(object : ATNativeNetworkListener {
                override fun onNativeAdLoaded() {
                    isWon = true
                    val atAdStatusInfo = nativeLoader.checkAdStatus()
                    // nativeAd is taken from the loader before the readiness check, so the
                    // release() on the failure path also destroys an ad that arrived but is not
                    // ready.
                    nativeAd = nativeLoader.nativeAd
                    Logger.d("[Plutus]AdChlTopon", "[AdLoad] onNativeAdLoaded, ad ready: ${atAdStatusInfo.isReady}, nativeAd: $nativeAd")
                    // A status that is not ready or a null ad both count as a failure. The holder
                    // is released after failure is called, and success is never reached.
                    if (!atAdStatusInfo.isReady || nativeAd == null) {
                        failure.invoke(-1, "no ad load")
                        release()
                        return
                    }
                    val adInfo = nativeAd?.adInfo
                    var unitId: String?
                    if (nativeAd?.getAdInfo()?.extInfoMap != null && adInfo != null && adInfo.networkFirmId == 102182) {
                        // This follows the same extInfoMap rule for firm id 102182 as the other
                        // holders, but it reads through nativeAd with null-safe calls.
                        customData = nativeAd?.getAdInfo()?.extInfoMap?.get("network_name").toString()
                        price = if (nativeAd?.getAdInfo()?.extInfoMap?.containsKey("revenue") == true
                            && nativeAd?.getAdInfo()?.extInfoMap?.get("revenue") != null
                        ) {
                            GaidProvider.parseRevenue(nativeAd?.getAdInfo()?.extInfoMap?.get("revenue").toString()) * 1000
                        } else {
                            0.0
                        }
                        unitId = nativeAd?.getAdInfo()?.extInfoMap?.get("network_placement_id").toString()
                        Logger.d("[Plutus]AdChlTopon", "max in topon,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                    } else {
                        // In the fallback branch a null adInfo gives a price of 0.0, and
                        // customData and unitId stay null.
                        price = adInfo?.ecpm ?: 0.0
                        customData = adInfo?.let { firmName(it.networkFirmId) }
                        unitId = adInfo?.networkPlacementId
                        Logger.d("[Plutus]AdChlTopon", "normal subChannel,subChlName: $customData, networkFirmId: ${adInfo?.networkFirmId}")
                    }
                    Logger.d(
                        "[Plutus]AdChlTopon",
                        "AdNative onNativeAdLoaded revenue: $price，vChlName:$customData，unitId:$unitId"
                    )
                    success.invoke(this@ToponNativeAd)
                }

                override fun onNativeAdLoadFail(adError: AdError?) {
                    Logger.e("[Plutus]AdChlTopon", "[AdLoad] onNativeAdLoadFail, code: ${adError?.code}, msg: ${adError?.fullErrorInfo}")
                    // The failure path reports the error first and then releases the holder, so
                    // the caller gets no usable ad.
                    isWon = true
                    failure.invoke(-1, adError?.fullErrorInfo ?: "")
                    release()
                }
            })
            nativeLoader.makeAdRequest()
        }
    }

    /**
     * Wraps an ATRewardVideoAd. Load results go to success or failure, and playback events go to
     * statusCallback.
     */
    class RewardVideoAd(context: Context, adUnitId: String) : AdUnitBase(context, adUnitId, 0.0) {
        val rewardVideo = ATRewardVideoAd(context, adUnitId)

        /**
         * Playback starts only when an activity is attached.
         */
        override fun onAttachActivity(activity: Activity) {
            rewardVideo.show(activity)
        }

        fun load(param: AdLoadParam, success: ((AdUnitBase) -> Unit), failure: ((Int, String) -> Unit)) {
            rewardVideo.setAdListener(object : ATRewardVideoListener {
                override fun onRewardedVideoAdLoaded() {
                    // isWon is set before the readiness check, the same way as in the interstitial
                    // holder.
                    isWon = true
                    val atAdStatusInfo = rewardVideo.checkAdStatus()
                    if (atAdStatusInfo.isReady) {
                        var unitId: String?
                        val adInfo = atAdStatusInfo.atTopAdInfo
                        if (adInfo.extInfoMap != null && adInfo.networkFirmId == 102182) {
                            customData = adInfo.extInfoMap["network_name"].toString()
                            price = if (adInfo.extInfoMap.containsKey("revenue") && adInfo.extInfoMap["revenue"] != null) {
                                GaidProvider.parseRevenue(adInfo.extInfoMap["revenue"].toString()) * 1000
                            } else {
                                0.0
                            }
                            unitId = adInfo.extInfoMap["network_placement_id"].toString()
                            Logger.d("[Plutus]AdChlTopon", "max in topon,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        } else {
                            price = adInfo.ecpm
                            customData = firmName(adInfo.networkFirmId)
                            unitId = adInfo.networkPlacementId
                            Logger.d("[Plutus]AdChlTopon", "normal subChannel,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        }
                        Logger.d(
                            "[Plutus]AdChlTopon",
                            "AdRewarded onRewardedVideoAdLoaded revenue: $price，vChlName:$customData，unitId:$unitId"
                        )
                        success.invoke(this@RewardVideoAd)
                    } else {
                        failure.invoke(-1, "no ad load")
                    }
                }

                override fun onRewardedVideoAdFailed(adError: AdError?) {
                    isWon = true
                    adError?.printStackTrace()
                    failure.invoke(-1, adError?.fullErrorInfo ?: "")
                }

                // At play start the price is updated, and then Shown and RewardStart are reported
                // in that order.
                override fun onRewardedVideoAdPlayStart(entity: ATAdInfo?) {
                    price = entity?.ecpm ?: 0.0
                    customData = entity?.let { firmName(it.networkFirmId) }
                    Logger.d("[Plutus]AdChlTopon", "AdRewarded ecpm:" + entity?.ecpm)
                    statusCallback?.invoke(AdUnit.Status.Shown)
                    statusCallback?.invoke(AdUnit.Status.RewardStart)
                }

                override fun onRewardedVideoAdPlayEnd(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.RewardEnd)
                }

                // The play error is stored as code 1001 in lastError before ShowFailed is sent, so
                // an observer can read lastError when it handles ShowFailed.
                override fun onRewardedVideoAdPlayFailed(adError: AdError?, entity: ATAdInfo?) {
                    lastError = AdError2(1001, "code:${adError?.code}, msg:${adError?.fullErrorInfo ?: ""}")
                    statusCallback?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onRewardedVideoAdPlayClicked(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onRewardedVideoAdClosed(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }

                // Rewarded is reported separately from RewardEnd, so observers must not treat the
                // end of playback as a granted reward.
                override fun onReward(entity: ATAdInfo?) {
                    statusCallback?.invoke(AdUnit.Status.Rewarded)
                }
            })
            rewardVideo.load()
        }
    }

    /**
     * Splash holder created with the floor price. container must be set by the caller before
     * onAttachActivity, because the splash is drawn into it.
     */
    class SplashAd(context: Context, adUnitId: String, floorPrice: Double) : AdUnitBase(context, adUnitId, floorPrice) {
        /**
         * The caller sets container, and release() clears it.
         */
        var container: ViewGroup? = null
        var splashAd: ATSplashAd? = null
            private set

        override fun release() {
            super.release()
            container = null
        }

        /**
         * With no container the show fails at once with ShowFailed. An ad that is not ready is
         * skipped without any status being reported.
         */
        override fun onAttachActivity(activity: Activity) {
            Logger.d("[Plutus]AdChlTopon", "AdSplash show")
            val container = container ?: let {
                statusCallback?.invoke(AdUnit.Status.ShowFailed)
                return
            }
            // splashAd is non-null here only if load() ran first, because load() is where it is
            // assigned.
            if (splashAd!!.isAdReady) {
                splashAd!!.show(activity, container)
            }
        }

        /**
         * The listener is built before the ATSplashAd exists and reads this.splashAd inside
         * onAdLoaded.
         */
        fun load(param: AdLoadParam, success: ((AdUnitBase) -> Unit), failure: ((Int, String) -> Unit)) {
            val splashAdLoadListener: ATSplashAdListener = object : ATSplashAdListener {
                override fun onAdLoaded(isTimeout: Boolean) {
                    Logger.d("[Plutus]AdChlTopon", "AdSplash onAdLoaded isTimeout: $isTimeout")
                    // A load flagged as timed out returns here, and it is reported through
                    // onAdLoadTimeout instead.
                    if (isTimeout) {
                        return
                    }
                    // The field can be dereferenced here because it is assigned right after
                    // construction and before loadAd() is called.
                    val atAdStatusInfo = splashAd!!.checkAdStatus()
                    if (atAdStatusInfo.isReady) {
                        var unitId: String?
                        val adInfo = atAdStatusInfo.atTopAdInfo
                        Logger.d("[Plutus]AdChlTopon", "onInterstitialAdLoaded, ad ready: ${atAdStatusInfo.isReady}, adInfo: $adInfo")
                        if (adInfo.extInfoMap != null && adInfo.networkFirmId == 102182) {
                            customData = adInfo.extInfoMap["network_name"].toString()
                            price = if (adInfo.extInfoMap.containsKey("revenue") && adInfo.extInfoMap["revenue"] != null) {
                                GaidProvider.parseRevenue(adInfo.extInfoMap["revenue"].toString()) * 1000
                            } else {
                                0.0
                            }
                            unitId = adInfo.extInfoMap["network_placement_id"].toString()
                            Logger.d("[Plutus]AdChlTopon", "max in topon,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        } else {
                            price = adInfo.ecpm
                            customData = firmName(adInfo.networkFirmId)
                            unitId = adInfo.networkPlacementId
                            Logger.d("[Plutus]AdChlTopon", "normal subChannel,subChlName: $customData, networkFirmId: ${adInfo.networkFirmId}")
                        }
                        Logger.d(
                            "[Plutus]AdChlTopon",
                            "AdSplash onAdLoaded revenue: $price，vChlName:$customData，unitId:$unitId"
                        )
                        success.invoke(this@SplashAd)
                    } else {
                        failure.invoke(-1, "no ad load")
                    }
                }

                // A timeout and a no-ad error both go to failure with code -1. This holder has no
                // isWon guard, so each callback that arrives calls failure.
                override fun onAdLoadTimeout() {
                    failure.invoke(-1, "load timeout")
                }

                // The error message is the SDK's full error info, or an empty string when adError
                // is null.
                override fun onNoAdError(adError: AdError?) {
                    failure.invoke(-1, adError?.fullErrorInfo ?: "")
                }

                override fun onAdShow(entity: ATAdInfo?) {
                    Logger.d("[Plutus]AdChlTopon", "AdSplash onAdShow")
                    price = entity?.ecpm ?: 0.0
                    customData = entity?.let { firmName(it.networkFirmId) }
                    Logger.d("[Plutus]AdChlTopon", "AdSplash ecpm:" + entity?.ecpm)
                    statusCallback?.invoke(AdUnit.Status.Shown)
                }

                override fun onAdClick(entity: ATAdInfo?) {
                    Logger.d("[Plutus]AdChlTopon", "AdSplash onAdClick")
                    statusCallback?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdDismiss(entity: ATAdInfo?, atSplashAdExtraInfo: ATSplashAdExtraInfo?) {
                    Logger.d("[Plutus]AdChlTopon", "AdSplash onAdDismiss")
                    statusCallback?.invoke(AdUnit.Status.Closed)
                }
            }
            val splashAd = ATSplashAd(context, adUnitId, splashAdLoadListener, 20000, "")
            // The field must be set before loadAd(), otherwise the splashAd!! in onAdLoaded and
            // onAttachActivity would throw.
            this.splashAd = splashAd
            splashAd.loadAd()
            Logger.d("[Plutus]AdChlTopon", "AdSplash loadAd")
        }
    }
}
