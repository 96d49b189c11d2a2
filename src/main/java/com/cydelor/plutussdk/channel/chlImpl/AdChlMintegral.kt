/*
 * Connects the shared ad channel contract to the Mintegral SDK through header bidding. Each ad
 * format first runs a bid, then loads the winning creative from the bid token that comes back. All
 * bid methods share one coroutine that builds a BidManager for the format and reports through
 * BidCallback. Each load method reads the BidResponsed and price from the AdLoadParam under
 * "BidResponse" and "BidPrice", takes the foreground activity, and wraps the response in a
 * BidAdUnit subclass. That subclass wires the success and failure callbacks into its SDK listener.
 */
package com.cydelor.plutussdk.channel.chlImpl

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cydelor.common.utils.DensityUtils
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdCallbackUtils
import com.cydelor.plutussdk.channel.AdChannel
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.AdUnitResult
import com.cydelor.plutussdk.channel.AdViewSize
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import errors.AdError2
import kotlinx.coroutines.CancellableContinuation

/**
 * Every bid and load runs inside getContext().launch, so the SDK calls happen on the AdContext's
 * coroutine scope rather than on the caller's stack.
 */
class AdChlMintegral(
    context: AdContext,
    appId: String,
    erpChannel: String,
    adSlotId: Int,
    listener: AdChannel.ChannelListener
) : AdChannel(context, appId, erpChannel, adSlotId, AdChannelType.Mintegral, listener) {

    companion object {
        private var bidPrices = mutableMapOf<String, Double>()
    }

    override fun bidBanner(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidInterstitial(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidRewarded(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    override fun bidSplash(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        bid(param, cb)
    }

    /**
     * Mrec bids take the same path as the other formats; createBidManager later decides whether
     * the request is native or banner shaped.
     */
    override fun bidMrec(param: AdLoadParam, cb: (AdUnitResult) -> Unit): Unit = bid(param, cb)

    /**
     * The listener is attached before manager.bid(), so the bid result never arrives without a
     * BidCallback in place. cb receives the AdUnitResult through that callback, which also holds
     * this channel and the original param.
     */
    private fun bid(param: AdLoadParam, cb: (AdUnitResult) -> Unit) {
        getContext().launch {
            val manager = createBidManager(param); manager.setBidListener(
            BidCallback(
                cb,
                param,
                this@AdChlMintegral
            )
        ); manager.bid()
        }
    }

    /**
     * Maps the ad type to a bid request shape. For BA, a RectangleSize view asks for 300x250, and
     * any other or missing size asks for 300x50. For MREC, a real type of NA bids without banner
     * parameters; any other real type bids as a 300x250 banner. Every other type bids by unit id
     * alone.
     */
    private fun createBidManager(param: AdLoadParam): BidManager {
        return when (param.getAdType()) {
            AdType.BA -> {
                val adViewSize = param.get("ViewSize") as AdViewSize?
                val bannerBidRequestParams = when (adViewSize) {
                    // Rectangle view size uses the 300*250 mREC size
                    is AdViewSize.RectangleSize -> BannerBidRequestParams(
                        null,
                        param.getUnitId(),
                        300,
                        250
                    )

                    else -> BannerBidRequestParams(null, param.getUnitId(), 300, 50)
                }
                // Logs both the requested view size and the size actually sent, for example
                // "RectangleSize, chlSize:300x250".
                Logger2.i(
                    "[Plutus]AdChlMintegral",
                    "bid adViewSize $adViewSize, chlSize:${bannerBidRequestParams.width}x${bannerBidRequestParams.height}"
                )
                BidManager(bannerBidRequestParams)
            }

            AdType.MREC -> {
                if (param.getRealAdType() == AdType.NA) {
                    BidManager(null, param.getUnitId())
                } else {
                    BidManager(BannerBidRequestParams(null, param.getUnitId(), 300, 250))
                }
            }

            else -> BidManager(null, param.getUnitId())
        }
    }

    /**
     * Needs a foreground activity and the BidResponsed stored in param after bidding. If either is
     * missing, cb gets an AdUnitError with code -1 and nothing is loaded.
     */
    override fun loadAdBA(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        getContext().launch {
            val context = getContext().getActivityTracker().getTopActivity()
            if (null == context) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no activity"))
                return@launch
            }

            // The nullable cast turns a missing key into null, but a stored value of another type
            // would throw ClassCastException.
            val bidResponse = param.get("BidResponse") as BidResponsed?
            if (null == bidResponse) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no bidTResponse"))
                return@launch
            }

            // A missing "BidPrice" falls back to 0.0, which then becomes the unit's price through
            // BidAdUnit's init block.
            val price = param.getOrDefault("BidPrice", 0.0).toDouble()
            val unit = BannerAdUnit(context, param.getUnitId(), price, bidResponse)
            unit.loadAd(
                param,
                MintegralBannerReadyCallback(this@AdChlMintegral, param, unit, cb),
                MrecErrorCallback(cb, this@AdChlMintegral)
            )
        }
    }

    /**
     * Uses the same guards as loadAdBA. The interstitial unit reaches cb only through its ready
     * and failed callbacks.
     */
    override fun loadAdIS(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        getContext().launch {
            val context = getContext().getActivityTracker().getTopActivity()
            if (null == context) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no activity"))
                return@launch
            }

            val bidResponse = param.get("BidResponse") as BidResponsed?
            if (null == bidResponse) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no bidTResponse"))
                return@launch
            }

            val price = param.getOrDefault("BidPrice", 0.0).toDouble()
            val unit = InterstitialAdUnit(context, param.getUnitId(), price, bidResponse)
            unit.loadAd(
                param,
                MintegralInterstitialReadyCallback(this@AdChlMintegral, param, unit, cb),
                InterstitialFailedCallback(cb, this@AdChlMintegral)
            )
        }
    }

    /**
     * The NA check mirrors createBidManager. A native bid (real type NA) loads as NativeAdUnit,
     * and any other mrec loads as a 300x250 BannerAdUnit, so the unit kind matches the shape of
     * the bid that produced the token.
     */
    override fun loadAdMREC(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        getContext().launch {
            val context = getContext().getActivityTracker().getTopActivity()
            if (null == context) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no activity"))
                return@launch
            }

            val bidResponse = param.get("BidResponse") as BidResponsed?
            if (null == bidResponse) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no bidTResponse"))
                return@launch
            }

            val price = param.getOrDefault("BidPrice", 0.0).toDouble()
            if (param.getRealAdType() == AdType.NA) {
                val unit = NativeAdUnit(context, param.getUnitId(), price, bidResponse)
                unit.loadAd(
                    param,
                    MrecChannelReadyCallback(this@AdChlMintegral, param, unit, cb),
                    MrecLoadFailedCallback(cb, this@AdChlMintegral)
                )
            } else {
                val unit = BannerAdUnit(context, param.getUnitId(), price, bidResponse)
                unit.loadAd(
                    param,
                    MintegralBannerReadyCallback(this@AdChlMintegral, param, unit, cb),
                    MrecErrorCallback(cb, this@AdChlMintegral)
                )
            }
        }
    }

    /**
     * Rewarded loads follow the same guards. The unit is handed to cb only by
     * RewardedReadyCallback or RewardedFailedCallback.
     */
    override fun loadAdRW(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        getContext().launch {
            val context = getContext().getActivityTracker().getTopActivity()
            if (null == context) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no activity"))
                return@launch
            }

            val bidResponse = param.get("BidResponse") as BidResponsed?
            if (null == bidResponse) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no bidTResponse"))
                return@launch
            }

            val price = param.getOrDefault("BidPrice", 0.0).toDouble()
            val unit = RewardVideoAdUnit(context, param.getUnitId(), price, bidResponse)
            unit.loadAd(
                param,
                RewardedReadyCallback(this@AdChlMintegral, param, unit, cb),
                RewardedFailedCallback(cb, this@AdChlMintegral)
            )
        }
    }

    /**
     * Splash units are only preloaded here; showing one later needs a container set through
     * setContainer.
     */
    override fun loadAdSP(param: AdLoadParam, cb: (AdUnit) -> Unit) {
        getContext().launch {
            val context = getContext().getActivityTracker().getTopActivity()
            if (null == context) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no activity"))
                return@launch
            }

            val bidResponse = param.get("BidResponse") as BidResponsed?
            if (null == bidResponse) {
                AdCallbackUtils.safeInvoke(cb, AdUnitError(getContext(), -1, "no bidTResponse"))
                return@launch
            }

            val price = param.getOrDefault("BidPrice", 0.0).toDouble()
            val unit = SplashAdUnit(context, param.getUnitId(), price, bidResponse)
            unit.loadAd(
                param,
                SplashReadyCallback(this@AdChlMintegral, param, unit, cb),
                SplashFailedCallback(cb, this@AdChlMintegral)
            )
        }
    }

    /**
     * Splits the app id on "#". For example, "abc#def" gives key "abc" and secret "def", while
     * "abc" gives key "abc" and an empty secret. split always returns at least one element, so the
     * key branch never falls back to the empty string.
     */
    override fun initChl(cb: CancellableContinuation<AdChannel.InitStatus>) {
        getContext().launch {
            val appKey = getAppId().split("#").let {
                if (it.isNotEmpty()) it[0] else ""
            }
            val appSecret = getAppId().split("#").let {
                if (it.size > 1) it[1] else ""
            }
            val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
            val map = mBridgeSDK.getMBConfigurationMap(
                appKey, appSecret
            )
            // The init outcome reaches the suspended caller only through InitCallback, which holds
            // cb.
            mBridgeSDK.init(
                map,
                getContext().getAppContext(),
                InitCallback(this@AdChlMintegral, cb)
            )
        }
    }

    /**
     * Base for every unit built from a Mintegral bid. Each subclass's SDK handler loads from the
     * bid token this class exposes.
     */
    open class BidAdUnit(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        private val bidResponse: BidResponsed
    ) : AdChannel.AdUnitBase(context, adUnitId, floorPrice) {
        /**
         * Runs at construction, so creating any unit sends the win notice for its bid before
         * loading starts. The unit's price is set from the bid price the channel passes as
         * floorPrice.
         */
        init {
            bidResponse.sendWinNotice(context)
            setPrice(floorPrice)
        }

        /**
         * A null token becomes an empty string, which is still passed to the SDK load call.
         */
        private val bidToken = bidResponse.getBidToken() ?: ""
        protected fun getBidToken(): String {
            return bidToken
        }
    }

    class BannerAdUnit(
        context: Context, adUnitId: String, floorPrice: Double,
        bidResponse: BidResponsed,
    ) : BidAdUnit(context, adUnitId, floorPrice, bidResponse) {
        /**
         * The view is built from the application context rather than from the activity passed to
         * the unit.
         */
        private val bannerView = MBBannerView(context.applicationContext)
        override fun release() {
            super.release()
            bannerView.release()
        }

        fun getBannerView(): MBBannerView {
            return bannerView
        }

        /**
         * Ready state that callers change through setReady; no method in this class sets it.
         */
        private var ready = false
        fun isReady(): Boolean {
            return ready
        }

        fun setReady(ready: Boolean) {
            this.ready = ready
        }

        /**
         * Sizes the banner view from the view size in param, attaches a listener that routes to
         * success or failure, then loads from the bid token. The listener must be set before
         * loadFromBid so that no load result is missed.
         */
        fun loadAd(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            val adViewSize = param.get("ViewSize") as AdViewSize?
            val adSize: BannerSize
            val adWidth: Int
            val adHeight: Int
            // Rectangle sizes get a fixed 300x250 dp converted to pixels. Other sizes get width
            // -1, which FrameLayout.LayoutParams treats as MATCH_PARENT, and a height of 50 dp.
            when (adViewSize) {
                // Rectangle view size uses the 300*250 mREC size
                is AdViewSize.RectangleSize -> {
                    adSize = BannerSize(
                        5, 300, 250
                    ) // set Banner fixed size
                    adWidth = DensityUtils.dp2px(getContext(), 300.0f)
                    adHeight = DensityUtils.dp2px(getContext(), 250.0f)
                }

                else -> {
                    adSize = BannerSize(5, 300, 50) // set Banner fixed size
                    adWidth = -1
                    adHeight = DensityUtils.dp2px(getContext(), 50.0f)
                }
            }
            Logger2.i(
                "[Plutus]AdChlMintegral",
                "load adViewSize $adViewSize, chlSize:${adSize.width}x${adSize.height}"
            )
            // The pixel width and height are stored in rank and errorCode; for a standard banner
            // the stored width is -1.
            setRank(adWidth)
            setErrorCode(adHeight)
            bannerView.init(adSize, null, getAdUnitId())
            bannerView.setAllowShowCloseBtn(false)

            // The layout params reuse the same pixel values, so on a screen of density 2 a
            // rectangle becomes 600x500 px.
            bannerView.layoutParams = FrameLayout.LayoutParams(adWidth, adHeight)
            bannerView.setBannerAdListener(BannerAdListener(success, this@BannerAdUnit, failure))

            // set auto refresh time
            bannerView.setRefreshTime(0)

            // load ad
            bannerView.loadFromBid(getBidToken())
        }
    }

    class InterstitialAdUnit(
        context: Context, adUnitId: String, floorPrice: Double,
        bidResponse: BidResponsed,
    ) : BidAdUnit(context, adUnitId, floorPrice, bidResponse) {
        private val interstitialHandler = MBBidNewInterstitialHandler(context, null, adUnitId)
        /**
         * Release clears the handler's cached video as well as the base unit state.
         */
        override fun release() {
            super.release()
            interstitialHandler.clearVideoCache()
        }

        /**
         * onReset is the hook that displays the interstitial loaded from the bid token.
         */
        override fun onReset() {
            interstitialHandler.showFromBid()
        }

        /**
         * The listener is set before loadFromBid so that a load result reaches either success or
         * failure.
         */
        fun loadAd(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            interstitialHandler.setInterstitialVideoListener(
                InterstitialVideoListener(
                    success,
                    this@InterstitialAdUnit,
                    failure
                )
            )
            interstitialHandler.loadFromBid(getBidToken())
        }
    }

    class RewardVideoAdUnit(
        context: Context, adUnitId: String, floorPrice: Double,
        bidResponse: BidResponsed,
    ) : BidAdUnit(context, adUnitId, floorPrice, bidResponse) {
        private val rewardVideoHandler = MBBidRewardVideoHandler(context, null, adUnitId)
        /**
         * Release also clears the rewarded handler's cached video.
         */
        override fun release() {
            super.release()
            rewardVideoHandler.clearVideoCache()
        }

        /**
         * As in InterstitialAdUnit, onReset displays the rewarded video loaded from the bid.
         */
        override fun onReset() {
            rewardVideoHandler.showFromBid()
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // The listener is attached before loadFromBid so that completion reaches either
            // success or failure.
            rewardVideoHandler.setRewardVideoListener(
                RewardVideoListener(
                    success,
                    this@RewardVideoAdUnit,
                    failure
                )
            )
            rewardVideoHandler.loadFromBid(getBidToken())
        }
    }

    /**
     * Renders mrec slots natively. The context is cast to Activity, which loadAdMREC provides from
     * the top activity; any other Context would throw at construction.
     */
    class NativeAdUnit(
        context: Context, adUnitId: String, floorPrice: Double,
        bidResponse: BidResponsed,
    ) : BidAdUnit(context, adUnitId, floorPrice, bidResponse) {
        private val nativeHandler = MBNativeAdvancedHandler(context as Activity, null, adUnitId)

        init {
            nativeHandler.autoLoopPlay(0x3)
            nativeHandler.setPlayMuteState(1)
        }

        /**
         * Captured after the init block has configured playback, and returned as-is by
         * getAdViewGroup.
         */
        private val adViewGroup: ViewGroup = nativeHandler.adViewGroup
        override fun release() {
            super.release()
            nativeHandler.release()
        }

        fun getAdViewGroup(): ViewGroup {
            return adViewGroup
        }

        // the size set by loadAd, kept in rank and errorCode
        fun getAdWidth() = rank
        fun getAdHeight() = errorCode

        /**
         * Playing flag stored for callers; no method in this class reads it.
         */
        private var playing = false
        fun setPlaying(isPlaying: Boolean) {
            playing = isPlaying
        }

        fun isPlaying(): Boolean {
            return playing
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // The native size is fixed at 300x250 dp, converted to pixels, and stored in rank and
            // errorCode, so getAdWidth and getAdHeight return those pixel values afterwards.
            val adWidth = DensityUtils.dp2px(getContext(), 300.0f)
            val adHeight = DensityUtils.dp2px(getContext(), 250.0f)
            nativeHandler.setNativeViewSize(adWidth, adHeight)
            setRank(adWidth)
            setErrorCode(adHeight)
            // The listener is set before loadByToken, matching the order used by the other units.
            nativeHandler.setAdListener(NativeAdListener(success, this@NativeAdUnit, failure))
            nativeHandler.loadByToken(getBidToken())
        }

        /**
         * Forwards lifecycle changes to the handler: true resumes playback and false pauses it.
         */
        fun setResumed(isResume: Boolean) {
            if (isResume) nativeHandler.onResume()
            else nativeHandler.onPause()
        }
    }

    class SplashAdUnit(
        context: Context, adUnitId: String, floorPrice: Double,
        bidResponse: BidResponsed,
    ) : BidAdUnit(context, adUnitId, floorPrice, bidResponse) {
        /**
         * The handler is created without a container; the container is supplied only when the ad
         * is shown.
         */
        private val splashHandler = MBSplashHandler(null, adUnitId)
        /**
         * Destroys the handler and drops the container reference, so a released unit no longer
         * holds the view it was shown in.
         */
        override fun release() {
            super.release()
            splashHandler.onDestroy()
            container = null
        }

        private var container: ViewGroup? = null
        fun setContainer(container: ViewGroup?) {
            this.container = container
        }

        /**
         * Shows the splash. With no container set through setContainer, it reports ShowFailed at
         * once and returns. Otherwise it installs a show listener that maps SDK events to Shown,
         * ShowFailed, Clicked and Closed, then shows into the container with the bid token.
         */
        override fun onReset() {
            val container = this.container
            if (null == container) {
                getStatusCallback()?.invoke(AdUnit.Status.ShowFailed)
                return
            }
            splashHandler.setSplashShowListener(object : MBSplashShowListener {
                override fun onShowSuccessed(p0: MBridgeIds?) {
                    getStatusCallback()?.invoke(AdUnit.Status.Shown)
                }

                override fun onShowFailed(p0: MBridgeIds?, e: String?) {
                    // Show errors are recorded as code 1001 with the SDK message, or with "show
                    // failure" when the message is null.
                    setLastError(AdError2(1001, "code: -1, msg: " + (e ?: "show failure")))
                    getStatusCallback()?.invoke(AdUnit.Status.ShowFailed)
                }

                override fun onAdClicked(p0: MBridgeIds?) {
                    getStatusCallback()?.invoke(AdUnit.Status.Clicked)
                }

                override fun onAdTick(p0: MBridgeIds?, p1: Long) {
                }

                override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                    getStatusCallback()?.invoke(AdUnit.Status.Closed)
                }

                override fun onZoomOutPlayStart(p0: MBridgeIds?) {
                }

                override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
                }
            })

            // The show listener is installed before this call, so every show event reaches the
            // status callback.
            splashHandler.show(container, getBidToken())
        }

        fun loadAd(
            param: AdLoadParam,
            success: (AdChannel.AdUnitBase) -> Unit,
            failure: (Int, String) -> Unit
        ) {
            // Only preloads by token; the load outcome arrives through SplashLoadListener, and
            // display waits for onReset.
            splashHandler.setSplashLoadListener(SplashLoadListener(success, this@SplashAdUnit, failure))
            splashHandler.preLoadByToken(getBidToken())
        }
    }
}
