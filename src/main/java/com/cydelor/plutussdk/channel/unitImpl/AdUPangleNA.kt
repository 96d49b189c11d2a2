/*
 * Wraps a Pangle native ad in a content view. At construction it builds the view, centres the ad's
 * media view in it, loads the icon and registers the view with Pangle, so that click, dismiss and
 * show callbacks update the status and notify the listener. show schedules showOnMain through
 * adContext; showOnMain attaches the view to the caller's RootView, reports a won bid and applies
 * a timed touch block. applyStyle recolours the views made in init. destroy and destroyWithPrice
 * detach the view, and destroyWithPrice also reports a lost bid.
 */
package com.cydelor.plutussdk.channel.unitImpl

import errors.AdError2
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.cydelor.common.utils.FLogger
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdLoadParam
import com.cydelor.plutussdk.channel.AdParams
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.DefaultNativeAdContentView
import com.cydelor.plutussdk.channel.NativeAdContentView
import com.cydelor.plutussdk.channel.chlImpl.AdChlPangle.PangleNativeAd
import kotlinx.coroutines.delay
import com.cydelor.common.utils.DensityUtils

open class AdUPangleNA(context: AdContext, param: AdLoadParam, ad: PangleNativeAd) :
    AdUPangle<PangleNativeAd>(context, param, ad) {

    companion object {
        private const val TAG = "[Plutus]AdUPangleNA"
    }

    /**
     * Assigned in init; every later method reads it.
     */
    private lateinit var contentView: NativeAdContentView

    init {
        setupContentView()
    }

    private fun setupContentView() {
        // createContentView is open and runs during construction, so an override runs before the
        // subclass's own properties are initialized.
        contentView = createContentView()

        // Setup media view
        val mediaView = ad.pagNativeAd.nativeAdData.mediaView
        val mediaParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        mediaView.layoutParams = mediaParams
        // The same params object is set on mediaView and passed to addView, so the media view
        // stays centred.
        contentView.mediaView.addView(mediaView, mediaParams)

        // Setup ad icon
        ad.pagNativeAd.nativeAdData.icon?.let { iconImage ->
            if (iconImage.imageUrl != null) {
                val imageView = ImageView(adContext.context).apply {
                    // addView comes first because an ImageView built without params has null
                    // layoutParams until its parent supplies defaults; setting width and height
                    // before this would throw.
                    contentView.adIconView.addView(this)
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                adContext.imageLoader.load(imageView, iconImage.imageUrl)
            }
        }

        // Setup creative view
        val creativeViews = arrayListOf<View>(contentView)
        // Taps on the whole content view and on the call-to-action button both count as clicks.
        val clickViews = arrayListOf<View>(contentView).apply {
            add(contentView.callToActionView)
        }
        ad.pagNativeAd.registerViewForInteraction(
            contentView,
            creativeViews,
            clickViews,
            null,
            object : PAGNativeAdInteractionListener {
                override fun onAdClicked() {
                    updateStatus(Status.Clicked)
                    notifyListener()
                }

                override fun onAdDismissed() {
                    updateStatus(Status.Closed)
                    notifyListener()
                }

                override fun onAdShowed() {
                    updateStatus(Status.Shown)
                    notifyListener()
                }
            })
    }

    override fun show(param: AdShowParams) {
        adContext.launch {
            showOnMain(param)
        }
    }

    open fun createContentView(): NativeAdContentView =
        DefaultNativeAdContentView(adContext.context)

    fun applyStyle(param: AdParams) {
        // apply action view's style
        (param.get<Any>("ActionViewClr") as IntArray?)?.let { array ->
            val gradient = (GradientDrawable()).apply {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                colors = array
                cornerRadius =
                    DensityUtils.dp(adContext.context, 12f)
            }
            contentView.callToActionView.background = gradient
        }
        (param.get<Any>("ActionViewTextClr") as Int?)?.let { color ->
            contentView.callToActionView.setTextColor(color)
        }
        // apply title color
        (param.getOrDefault("titleClr", 0) as Int).let {
            if (it != 0) {
                contentView.titleView.setTextColor(it)
            }
        }
        // apply description color
        (param.getOrDefault("subTitleClr", 0) as Int).let {
            if (it != 0) {
                contentView.descView.setTextColor(it)
            }
        }
    }

    open fun showOnMain(param: AdShowParams) {
        val parentView = param.get<Any>("RootView") as ViewGroup?
        if (parentView == null) {
            updateStatus(Status.ShowFailed)
            setError(
                AdError2(
                    1000,
                    "${channelType.value}-${adType.value} show failure: parentView null"
                )
            )
            FLogger.e(TAG, error.toString())
            notifyListener()
            return
        }

        contentView.adTipView.visibility = View.VISIBLE

        val receiptPrice = param.getOrDefault("ReceiptPrice", 0.0) as Double
        // Reports a won bid at ReceiptPrice, which is 0.0 when the key is absent.
        ad.notifyBidResult(receiptPrice, true)
        parentView.removeAllViews()
        (contentView.parent as ViewGroup?)?.removeView(contentView)
        parentView.addView(contentView, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
        val blockTouch = param.getOrDefault("ShowBlockTouch", false) as Boolean
        val blockTouchTime = param.getOrDefault("ShowMaskTime", 0L) as Long
        FLogger.d(TAG, "blockTouch:$blockTouch blockTouchTime:$blockTouchTime")
        contentView.blockTouch = blockTouch
        // release the touch block after the mask time
        adContext.launch {
            delay(blockTouchTime)
            contentView.blockTouch = false
        }
        // Notifies here only when onAdShowed has already set Shown before attaching.
        if (status == Status.Shown) {
            notifyListener()
        }
        // Clears RootView so the params no longer refer to the parent view.
        param.put("RootView", null)
    }

    override fun close() {
        super.close()
        // Sends Closed at most once, and never after the unit is destroyed.
        if (status != Status.Closed && !isDestroyed) {
            updateStatus(Status.Closed)
            notifyListener()
        }
    }

    override fun destroy() {
        if (isDestroyed) {
            return
        }
        super.destroy()
        this.adContext.launch {
            contentView.removeAllViews()
            (contentView.parent as ViewGroup?)?.removeView(contentView)
        }
    }

    override fun destroyWithPrice(receiptPrice: Double) {
        if (isDestroyed) {
            return
        }
        // Unlike destroy, this skips super.destroy; it marks the unit Destroyed itself, drops the
        // callback and reports a lost bid at receiptPrice.
        updateStatus(Status.Destroyed)
        setCallback(null)
        ad.notifyBidResult(receiptPrice, false)
        this.adContext.launch {
            contentView.removeAllViews()
            (contentView.parent as ViewGroup?)?.removeView(contentView)
        }
    }
}
