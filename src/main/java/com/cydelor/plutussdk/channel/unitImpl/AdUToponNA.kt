/*
 * Shows a loaded native ad inside a view tree that is built once at construction: containerLayout
 * holds nativeAdView, which holds selfRenderView. show posts showOnMain to the main thread.
 * showOnMain checks the RootView parameter and the loaded ad, moves containerLayout into that root
 * and registers an event listener that reports impressions and clicks through updateStatus and
 * notifyListener. It then either binds the material into selfRenderView through bindNativeViews or
 * lets the SDK render an express ad, calls prepare, and applies styling taken from the show
 * parameters. The adType and realAdType of the load parameter choose the content view class, the
 * layout sizes and which styling keys apply, while destroy and close only move the status and tear
 * views down.
 */
package com.cydelor.plutussdk.channel.unitImpl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.cydelor.common.utils.DensityUtils
import utils.DisplayUtils
import widget.ImageCarouselView
import com.anythink.core.api.ATAdInfo
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeImageView
import com.anythink.nativead.api.ATNativeMaterial
import com.anythink.nativead.api.ATNativePrepareExInfo
import com.anythink.nativead.api.ATNativePrepareInfo
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdContainerLayout
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdParams
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.DefaultNativeAdContentView
import com.cydelor.plutussdk.channel.NativeAdContentView
import com.cydelor.plutussdk.channel.NativeRenderView
import com.cydelor.plutussdk.channel.chlImpl.AdChlTopon
import com.cydelor.plutussdk.common.AdType
import kotlinx.coroutines.delay
import errors.AdError2

/**
 * Open so subclasses can replace createSelfRenderView, bindNativeViews or showOnMain. The base
 * init block calls createSelfRenderView during construction, so an override runs before the
 * subclass's own property initializers have run.
 */
open class AdUToponNA(
    context: AdContext,
    param: AdLoadParam,
    ad: AdChlTopon.ToponNativeAd
) : AdUTopon<AdChlTopon.ToponNativeAd>(context, param, ad) {
    private val enabled: Boolean = true

    companion object {
        private const val TAG = "[Plutus]AdUToponNA"
    }

    /**
     * Outermost view of this unit; showOnMain moves it into the caller's root view and destroy
     * detaches it again.
     */
    private val containerLayout: AdContainerLayout = AdContainerLayout(context.getAppContext())
    /**
     * SDK view that renderAdContainer and prepare operate on; selfRenderView is added as its child
     * in initViews.
     */
    private val nativeAdView: ATNativeAdView = ATNativeAdView(context.getAppContext())
    /**
     * True only when adType is SP and realAdType is NA. In that case media heights use layoutSize
     * instead of a computed pixel height, and no layout listener is registered.
     */
    private val fixedHeight =
        param.adType.value == AdType.SP.value && param.realAdType.value == AdType.NA.value
    /**
     * MATCH_PARENT only when adType and realAdType are both NA, otherwise WRAP_CONTENT. It sizes
     * the nested views and the height of the media layout params.
     */
    private val layoutSize =
        if (param.adType.value == AdType.NA.value && param.realAdType.value == AdType.NA.value) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * lateinit because it is assigned in initViews from the open createSelfRenderView; every later
     * use relies on init having completed.
     */
    private lateinit var selfRenderView: NativeAdContentView

    init {
        initViews()
    }

    /**
     * Nests nativeAdView, centered, inside containerLayout and selfRenderView, centered, inside
     * nativeAdView, both sized by layoutSize. With WRAP_CONTENT the views shrink to their content.
     */
    private fun initViews() {
        containerLayout.addView(
            nativeAdView,
            RelativeLayout.LayoutParams(layoutSize, layoutSize).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        )
        selfRenderView = createSelfRenderView()
        nativeAdView.addView(
            selfRenderView, FrameLayout.LayoutParams(
                layoutSize,
                layoutSize
            ).apply {
                gravity = Gravity.CENTER
            }
        )
    }

    /**
     * Logging only: returns at once on null, then maps the adType string and nativeType int to
     * readable text and dumps every material getter. An adType code not handled below logs
     * Unknown, and a nativeType code not handled below logs nothing.
     */
    private fun logMaterial(adMaterial: ATNativeMaterial?) {
        if (adMaterial == null) return
        when (adMaterial.adType) {
            "2" -> {
                Log.i(TAG, "Ad source type: Image")
            }

            "1" -> {
                Log.i(TAG, "Ad source type: Video, video duration: ${adMaterial.videoDuration}")
            }

            else -> {
                Log.i(TAG, "Ad source type: Unknown")
            }
        }
        when (adMaterial.nativeType) {
            1 -> {
                Log.i(TAG, "Native type: Feed")
            }

            2 -> {
                Log.i(TAG, "Native type: Patch")
            }
        }
        Log.i(
            TAG, "TOPONADINFO" + """
     show native material:
     adMaterial:$adMaterial
     getTitle:${adMaterial.title}
     getDescriptionText:${adMaterial.descriptionText}
     getNativeType:${adMaterial.nativeType}
     getAdMediaView:${adMaterial.getAdMediaView()}
     getAdIconView:${adMaterial.adIconView}
     getIconImageUrl:${adMaterial.iconImageUrl}
     getMainImageUrl:${adMaterial.mainImageUrl}
     getMainImageWidth:${adMaterial.mainImageWidth}
     getMainImageHeight:${adMaterial.mainImageHeight}
     getVideoWidth:${adMaterial.videoWidth}
     getVideoHeight:${adMaterial.videoHeight}
     getAppPrice:${adMaterial.appPrice}
     getAppCommentNum:${adMaterial.appCommentNum}
     getCallToActionText:${adMaterial.callToActionText}
     getStarRating:${adMaterial.starRating}
     getVideoUrl:${adMaterial.videoUrl}
     getAdChoiceIconUrl:${adMaterial.adChoiceIconUrl}
     getAdFrom:${adMaterial.adFrom}
     getImageUrlList:${adMaterial.imageUrlList}
     getNetworkInfoMap:${adMaterial.networkInfoMap}
     getAdAppInfo:${adMaterial.adAppInfo}
     getNativeAdInteractionType:${adMaterial.nativeAdInteractionType}
     getVideoDuration:${adMaterial.videoDuration}
     getAdvertiserName:${adMaterial.advertiserName}
     getNativeType:${adMaterial.nativeType}
     getAdType:${adMaterial.adType}
     getNativeCustomVideo:${adMaterial.nativeCustomVideo}
     getAdLogo:${adMaterial.adLogo}
     getNativeExpressWidth:${adMaterial.nativeExpressWidth}
     getNativeExpressHeight${adMaterial.nativeExpressHeight}
     ${""}
     """.trimIndent()
        )
    }


    /**
     * Returns immediately; the work runs later on the main thread, so callers learn the outcome
     * only through the listener.
     */
    override fun show(param: AdShowParams) {
        context.launchOnMain {
            showOnMain(param)
        }
    }

    /**
     * Fills selfRenderView from the material and records the bound views in prepareInfo, which
     * showOnMain later passes to prepare. When prepareInfo is null, a local ATNativePrepareInfo
     * collects the views instead. Each text field is shown and registered as clickable only when
     * it is non-empty; otherwise it is hidden with GONE.
     */
    open fun bindNativeViews(
        context: Context,
        adMaterial: ATNativeMaterial,
        selfRenderView: NativeAdContentView,
        prepareInfo: ATNativePrepareInfo?
    ) {
        logMaterial(adMaterial)
        DisplayUtils.inspectMaterial(adMaterial)

        val titleView = selfRenderView.titleView
        val descView = selfRenderView.descView
        val ctaButton = selfRenderView.callToActionView
        val iconView = selfRenderView.adIconView
        val mediaView = selfRenderView.mediaView
        val info = prepareInfo ?: ATNativePrepareInfo()

        // Collects the views that should respond to clicks. selfRenderView is appended last, so
        // the whole layout is clickable as well.
        val clickViewList = ArrayList<View>()

        adMaterial.title.takeIf { !TextUtils.isEmpty(it) }?.let {
            titleView.text = it
            info.titleView = titleView
            clickViewList.add(titleView)
            titleView.visibility = View.VISIBLE
        } ?: run {
            titleView.visibility = View.GONE
        }

        adMaterial.descriptionText.takeIf { !TextUtils.isEmpty(it) }?.let {
            descView.text = it
            info.descView = descView
            clickViewList.add(descView)
            descView.visibility = View.VISIBLE
        } ?: run {
            descView.visibility = View.GONE
        }

        // Icon precedence: an icon view supplied by the SDK, then an image loaded from
        // iconImageUrl, else INVISIBLE rather than GONE, so the icon slot keeps its space in the
        // layout.
        val adIconView = adMaterial.adIconView
        val iconViewUrl = adMaterial.iconImageUrl
        // Cleared first so that binding again does not stack icons.
        iconView.removeAllViews()
        val fallbackIconImage = ATNativeImageView(context)
        when {
            adIconView != null -> {
                iconView.addView(adIconView)
                info.iconView = adIconView
                clickViewList.add(adIconView)
                iconView.visibility = View.VISIBLE
            }

            !TextUtils.isEmpty(iconViewUrl) -> {
                iconView.addView(fallbackIconImage)
                fallbackIconImage.setImage(iconViewUrl)
                info.iconView = fallbackIconImage
                clickViewList.add(fallbackIconImage)
                iconView.visibility = View.VISIBLE
            }

            else -> {
                iconView.visibility = View.INVISIBLE
            }
        }

        adMaterial.callToActionText.takeIf { !TextUtils.isEmpty(it) }?.let {
            ctaButton.text = it
            info.ctaView = ctaButton
            clickViewList.add(ctaButton)
            ctaButton.visibility = View.VISIBLE
        } ?: run {
            ctaButton.visibility = View.GONE
        }

        // A non-null media view from the SDK takes precedence over the image list and the main
        // image used below.
        val mediaImageView = adMaterial.getAdMediaView(mediaView)
        val mediaViewHeight = adMaterial.mainImageHeight
        val mediaViewWidth = adMaterial.mainImageWidth
        val mediaViewParams =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize)

        // With no SDK media view and no fixed height, the height depends on selfRenderView's real
        // width, which is known only after layout. The listener writes into the same
        // mediaViewParams that the main image below is added with.
        if (mediaImageView == null) {
            Logger2.debug(TAG, "mediaView is null")
            if (!fixedHeight) selfRenderView.viewTreeObserver.addOnGlobalLayoutListener(
                ResizeOnLayoutListener(
                    selfRenderView,
                    context,
                    mediaViewWidth,
                    mediaViewHeight,
                    mediaViewParams
                )
            )
        } else {
            // Estimates the available width from the screen: the screen width minus 10dp, and in
            // landscape also minus 330dp and 130dp. For example, at a density of 1 on a portrait
            // screen 1080 pixels wide, width is 1070.
            var width = context.resources.displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 10f)
            if (context.resources.displayMetrics.widthPixels > context.resources.displayMetrics.heightPixels) {
                width =
                    context.resources.displayMetrics.widthPixels - DisplayUtils.dpToPx(context, 10f) -
                            DisplayUtils.dpToPx(context, 330f) - DisplayUtils.dpToPx(context, 130f)
            }

            // Material that is wider than it is tall keeps its aspect ratio; anything else,
            // including missing sizes, uses 600/1024. With width 1070, a 1200x600 image gives a
            // height of 1070*600/1200 = 535, and a 600x800 image gives 1070*600/1024 = 626
            // (integer division).
            if (mediaViewWidth > 0 && mediaViewHeight > 0 && mediaViewWidth > mediaViewHeight) {
                mediaViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                mediaViewParams.height =
                    if (fixedHeight) layoutSize else width * mediaViewHeight / mediaViewWidth
            } else {
                mediaViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                mediaViewParams.height = if (fixedHeight) layoutSize else width * 600 / 1024
            }
        }

        // Only one media source is shown: the SDK media view, then a carousel when imageUrlList
        // holds more than one URL, then mainImageUrl, and otherwise the slot is hidden.
        val imageList = adMaterial.imageUrlList
        mediaView.removeAllViews()
        when {
            mediaImageView != null -> {
                // A view can have only one parent, and addView throws IllegalStateException if the
                // view is still attached elsewhere.
                if (mediaImageView.parent != null) {
                    (mediaImageView.parent as ViewGroup).removeView(mediaImageView)
                }
                mediaViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                mediaImageView.layoutParams = mediaViewParams
                mediaView.addView(mediaImageView, mediaViewParams)
                clickViewList.add(mediaImageView)
                mediaView.visibility = View.VISIBLE
            }

            // The carousel gets its own layout params with a layoutSize height instead of
            // mediaViewParams, and it receives the material's main image size.
            imageList != null && imageList.size > 1 -> {
                val carView = ImageCarouselView(context)
                val layoutParams =
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                carView.setImageUrls(imageList, mediaViewWidth, mediaViewHeight)
                info.mainImageView = carView
                mediaView.addView(carView, layoutParams)
                clickViewList.add(carView)
            }

            // A single main image shares mediaViewParams, so a layout listener registered above
            // can still resize it later.
            !TextUtils.isEmpty(adMaterial.mainImageUrl) -> {
                mediaViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                val iv = ATNativeImageView(context)
                iv.setImage(adMaterial.mainImageUrl)
                iv.layoutParams = mediaViewParams
                mediaView.addView(iv, mediaViewParams)
                info.mainImageView = iv
                clickViewList.add(iv)
                mediaView.visibility = View.VISIBLE
            }

            else -> {
                mediaView.removeAllViews()
                mediaView.visibility = View.GONE
            }
        }

        clickViewList.add(selfRenderView)
        // Requests a 40x10dp slot in the top-end corner for the ad-choice badge.
        val choiceLayoutParams = FrameLayout.LayoutParams(
            DisplayUtils.dpToPx(context, 40f),
            DisplayUtils.dpToPx(context, 10f)
        ).apply { gravity = Gravity.END or Gravity.TOP }
        info.choiceViewLayoutParams = choiceLayoutParams
        info.setClickViewList(clickViewList)
        // Only the extended prepare info accepts a creative click list, which here holds just the
        // call-to-action button.
        if (info is ATNativePrepareExInfo) {
            val creativeClickList = ArrayList<View>()
            creativeClickList.add(ctaButton)
            info.setCreativeClickViewList(creativeClickList)
        }
    }

    /**
     * Called from init. The NA/NA pair picks NativeRenderView and every other pair picks
     * DefaultNativeAdContentView, which matches the condition used for layoutSize.
     */
    open fun createSelfRenderView(): NativeAdContentView {
        return if (param.adType.value == AdType.NA.value && param.realAdType.value == AdType.NA.value) {
            NativeRenderView(context.getAppContext())
        } else {
            DefaultNativeAdContentView(context.getAppContext())
        }
    }

    /**
     * ActionViewClr must be an IntArray of colors for a left-to-right gradient, with the corner
     * radius read from ActionViewRadius and defaulting to 12. A missing key leaves the button
     * unchanged, while a value of another type throws ClassCastException.
     */
    fun applyActionViewStyle(params: AdParams) {
        (params.get<Any>("ActionViewClr") as IntArray?)?.let { colors ->
            val shape = GradientDrawable().apply {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                setColors(colors)
                val radius = (params.getOrDefault("ActionViewRadius", 12f) as Number).toFloat()
                cornerRadius = DensityUtils.CornerRadiusHelper.dpToPx(context.getAppContext(), radius)
            }
            selfRenderView.callToActionView.background = shape
        }
        (params.get<Any>("ActionViewTextClr") as Int?)?.let { textColor ->
            selfRenderView.callToActionView.setTextColor(textColor)
        }
    }

    /**
     * A value of 0 or a missing key keeps the current tip icon; any other value is used as a
     * drawable resource id.
     */
    fun applyMrecIcon(params: AdParams) {
        (params.getOrDefault("MrecAdIcon", 0) as Number).toInt()
            .takeIf { it != 0 }
            ?.let { selfRenderView.adTipView.setImageResource(it) }
    }

    /**
     * Same rule as applyMrecIcon but reads NativeAdIcon; showOnMain picks one of the two based on
     * the ad type.
     */
    fun applyNativeIcon(params: AdParams) {
        (params.getOrDefault("NativeAdIcon", 0) as Number).toInt()
            .takeIf { it != 0 }
            ?.let { selfRenderView.adTipView.setImageResource(it) }
    }

    /**
     * Changes views, so it must run on the main thread. Each of the two preconditions fails early,
     * with code 1000 or 1001, by setting ShowFailed, storing and logging the error and notifying,
     * without touching the view tree.
     */
    open fun showOnMain(showParam: AdShowParams) {
        val parentView = showParam.get<Any>("RootView") as ViewGroup?
        if (parentView == null) {
            updateStatus(AdUnit.Status.ShowFailed)
            setError(
                AdError2(
                    1000,
                    "${channelType.value}-${adType.value} show failure: parentView null"
                )
            )
            Logger2.error(TAG, error.toString())
            notifyListener()
            return
        }
        if (ad.nativeAd == null) {
            updateStatus(AdUnit.Status.ShowFailed)
            setError(
                AdError2(
                    1001,
                    "${channelType.value}-${adType.value} show failure: nativeAd null"
                )
            )
            Logger2.error(TAG, error.toString())
            notifyListener()
            return
        }

        // Clears whatever the root held, then detaches containerLayout from any earlier parent so
        // it can be added again without an IllegalStateException.
        parentView.removeAllViews()
        val layoutParent = containerLayout.parent as ViewGroup?
        layoutParent?.removeView(containerLayout)
        parentView.addView(
            containerLayout,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutSize)
                .apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
        )

        // Registered before rendering and prepare, and replaces any listener set by an earlier
        // showOnMain.
        ad.nativeAd?.setNativeEventListener(object : ATNativeEventListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onAdImpressed(nativeAdView: ATNativeAdView?, adInfo: ATAdInfo?) {
                // The price falls back to 0.0 when the SDK passes no info, and customData stays
                // null when there is no network firm id.
                ad.price = adInfo?.ecpm ?: 0.0
                ad.customData = (
                    adInfo?.networkFirmId?.let { id ->
                        AdChlTopon.firmName(id)
                    }
                )
                Logger2.debug(
                    TAG,
                    "AdNative onAdImpressed revenue: $price" +
                            "vChlName:${ad.customData}" +
                            "unitId:${adInfo?.networkPlacementId}"
                )
                updateStatus(AdUnit.Status.Shown)
                notifyListener()

                Logger2.debug(TAG, "shownative:disableAllChildren")
                // When ShowBlockTouch is true, touches on selfRenderView stay blocked for
                // ShowMaskTime milliseconds after the impression. A later coroutine on the main
                // thread clears the flag, so with a time of 0 the block lasts only until that
                // coroutine runs.
                val blockTouch = showParam.getOrDefault("ShowBlockTouch", false) as Boolean
                val blockTouchTime =
                    (showParam.getOrDefault("ShowMaskTime", 0L) as Number).toLong()
                Logger2.debug(TAG, "blockTouch:$blockTouch blockTouchTime:$blockTouchTime")
                selfRenderView.blockTouch = blockTouch
                context.launchOnMain {
                    delay(blockTouchTime)
                    selfRenderView.blockTouch = false
                    Logger2.debug(TAG, "shownative:enableAllChildren")
                }
            }

            // Every click reports Clicked and notifies the listener, so repeated clicks notify
            // again.
            override fun onAdClicked(nativeAdView: ATNativeAdView?, adInfo: ATAdInfo?) {
                updateStatus(AdUnit.Status.Clicked)
                notifyListener()
            }

            override fun onAdVideoStart(nativeAdView: ATNativeAdView?) {

            }

            override fun onAdVideoEnd(nativeAdView: ATNativeAdView?) {

            }

            override fun onAdVideoProgress(nativeAdView: ATNativeAdView?, progress: Int) {

            }
        })

        // Filled by bindNativeViews for self-rendered ads; for express ads it reaches prepare
        // empty.
        val prepareInfo = ATNativePrepareInfo()
        // Self-rendered ads bind the material into selfRenderView and show the tip view. Express
        // ads let the SDK render into nativeAdView without a custom view.
        if (!ad.nativeAd!!.isNativeExpress()) {
            bindNativeViews(context.getAppContext(), ad.nativeAd!!.getAdMaterial(), selfRenderView,prepareInfo)
            selfRenderView.adTipView.visibility = View.VISIBLE
            ad.nativeAd!!.renderAdContainer(nativeAdView, selfRenderView)
        }else{
            ad.nativeAd!!.renderAdContainer(nativeAdView, null)
        }
        ad.nativeAd?.prepare(nativeAdView, prepareInfo)
        Logger2.debug(TAG, "shownative:${ad.nativeAd}")

        // Styling is applied after prepare and overrides what bindNativeViews set on the same
        // views.
        nativeAdView.visibility = View.VISIBLE
        applyActionViewStyle(showParam)
        // The NA/NA pair uses NativeAdIcon. Other pairs use MrecAdIcon plus optional background,
        // title and subtitle colors, each skipped when it is 0 or missing.
        if (param.adType.value == AdType.NA.value && param.realAdType.value == AdType.NA.value) {
            applyNativeIcon(showParam)
        } else {
            applyMrecIcon(showParam)
            (showParam.getOrDefault("mrecBgClr", 0) as Number).toInt()
                .takeIf { it != 0 }
                ?.let { selfRenderView.adRootView.setBackgroundColor(it) }
            (showParam.getOrDefault("titleClr", 0) as Number).toInt()
                .takeIf { it != 0 }
                ?.let { selfRenderView.titleView.setTextColor(it) }
            (showParam.getOrDefault("subTitleClr", 0) as Number).toInt()
                .takeIf { it != 0 }
                ?.let { selfRenderView.descView.setTextColor(it) }
        }
    }

    /**
     * Returns early once isDestroyed is set. The status and listener change at once, but releasing
     * the ad and tearing down the views are posted to the main thread, because views must be
     * touched there.
     */
    override fun destroy() {
        if (isDestroyed) return
        updateStatus(AdUnit.Status.Destroyed)
        setListener(null)
        context.launchOnMain {
            Logger2.debug(TAG, "destroynative:${ad.nativeAd}")
            ad.release()
            nativeAdView.destory()
            containerLayout.removeAllViews()
            val layoutParent = containerLayout.parent as ViewGroup?
            layoutParent?.removeView(containerLayout)
            Logger2.debug(TAG, "destroyAd")
        }
    }

    /**
     * Skips the Closed update and the notification when the status is already Closed or the unit
     * is destroyed, so the listener hears Closed at most once per close sequence.
     */
    override fun close() {
        super.close()
        if (status != AdUnit.Status.Closed && !isDestroyed) {
            updateStatus(AdUnit.Status.Closed)
            notifyListener()
        }
    }

    /**
     * Sets the media params once from the measured width of selfRenderView. It removes itself on
     * the first global layout, so later layouts do not recompute the size.
     */
    private class ResizeOnLayoutListener(
        private val selfRenderView: NativeAdContentView,
        private val context: Context,
        private val mediaViewWidth: Int,
        private val mediaViewHeight: Int,
        private val mediaViewParams: RelativeLayout.LayoutParams
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            selfRenderView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // The measured width minus 10dp, the same margin the screen estimate in
            // bindNativeViews uses. If dpToPx gives 20 for 10dp, a 720-pixel-wide view yields 700;
            // a 1400x700 image then gets 700x350, while missing sizes give MATCH_PARENT and
            // 700*600/1024 = 410.
            val selfRenderViewWidth = selfRenderView.width - DisplayUtils.dpToPx(context, 10f)
            if (mediaViewWidth > 0 && mediaViewHeight > 0 && mediaViewWidth > mediaViewHeight) {
                val targetHeight =
                    selfRenderViewWidth * mediaViewHeight / mediaViewWidth
                mediaViewParams.width = selfRenderViewWidth
                mediaViewParams.height = targetHeight
            } else {
                mediaViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                mediaViewParams.height = selfRenderViewWidth * 600 / 1024
            }
        }
    }

}
