/*
 * Runs the second guide screen the same way as the first. A channel-specific video plays over a
 * still image, a banner shows 500 ms after each resume unless the user is VIP, and prepareLeave
 * releases the player and ads before leaving. The start button or a leftward fling goes forward:
 * to the full-screen native ad route when unit 78 is ready and the user is not VIP, and otherwise
 * to the third guide page. A rightward fling returns to the first page. Back uses default handling
 * with no dialog.
 */
package com.cydelor.home.guide

import analytics.Analytics
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import category.CategoryUtils
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.utils.ViewUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.home.ColorRes
import com.cydelor.home.DrawableRes
import com.cydelor.home.VideoRes
import com.cydelor.plutussdk.Plutus
import java.util.Locale
import ads.AdEventListener
import ads.AdManager
import player.TopBannerPlayer
import databinding.ActivitySplashGuide2Binding

class SplashGuide2Activity : BaseEditActivity(), GestureDetector.OnGestureListener {
    private val tag: String = "SplashGuide2Activity"

    private val topBannerPlayer by lazy { TopBannerPlayer(this) }
    private val binding by lazy {
        ActivitySplashGuide2Binding.inflate(
            layoutInflater
        )
    }
    /**
     * Nullable, so touches dispatched before onCreate assigns it skip gesture detection instead of
     * failing.
     */
    private var gestureDetector: GestureDetector? = null
    private var observer: Observer<String>? = null
    private var imageResId: Int = 0
    private var videoResId: Int = 0

    /**
     * Set by prepareLeave and cleared by onResume; canShowAd answers its inverse.
     */
    private var isLeaving = false
    private var bannerAdEnabled = true
    private var bannerAdListener: AdEventListener? = object : AdEventListener {
        override fun onBannerAdLoaded() {
            Logger2.log(tag, "onBannerAdLoaded")
        }

        override fun onAdClicked() {}

        override fun onAdClosed() {}

        override fun onAdShowFailed() {
            Logger2.log(tag, "onAdShowFailed")
        }

        override fun onAdImpression() {}
        override fun canShowAd(): Boolean {
            return !isLeaving
        }
    }

    private fun onStartClicked(view: View) {
        // VIP users never get the ad route, here or in onFling.
        val targetRoute = if (AdManager.isAdReady("78") && !AppConfigCache.isVip(false)) {
            "/home/fullscreennativead"
        } else {
            "/home/splashguide3"
        }
        prepareLeave()
        val routeBuilder = RouterHelper.getInstance().build(targetRoute)
            .withString("open_from", "splash")
        ARouterHelper.navigateOptional(routeBuilder, this, false)
    }

    private fun onEventReceived(value: String) {
        Logger2.log(tag, "event_key:${value}")
        finish()
    }

    /**
     * Unlike the first page, back takes the default path at once and only then releases the player
     * and ads.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Logger2.log(tag, "onBackPressed")
        prepareLeave()
    }

    private fun onResumeDelayed() {
        loadBannerAd()
    }

    /**
     * Same flow as the first page, with 98 as the current unit and 112 as the next, plus a preload
     * of 113 when it is ready and not showing.
     */
    private fun loadBannerAd() {
        val currentAdUnitId = "98"
        val nextAdUnitId = "112"
        if (Plutus.getInstance().getAd(currentAdUnitId).isShowing()) {
            Logger2.log(tag, "setBannerAd:isShowing")
            return
        }
        val manager = AdManager
        if (manager.isAdReady(currentAdUnitId) && bannerAdEnabled) {
            manager.showBannerAd(
                currentAdUnitId,
                bannerAdListener,
                binding.bannerContainer,
                nextAdUnitId
            )
        }
        if (manager.isAdReady("113") && bannerAdEnabled && !manager.isAdShowing("113")) {
            manager.preload("113", null)
        }
    }

    private fun initViews() {
        // 设置view alpha
        ViewUtils.setViewAlpha(binding.btStart, 1f)
        ViewUtils.applyColors(binding.guidePrivacy, ColorRes.privacyHighlightColor, ColorRes.privacyTextColor)
    }

    /**
     * Releases 98 and 112, the units loadBannerAd uses here, and returns before any ad cleanup
     * when banners are disabled.
     */
    private fun prepareLeave() {
        isLeaving = true
        topBannerPlayer.release()
        if (!bannerAdEnabled) {
            return
        }
        bannerAdListener = null
        binding.bannerContainer.removeAllViews()
        val manager = AdManager
        manager.releaseAd("98")
        manager.releaseAd("112")
    }

    /**
     * Every event reaches the detector, but ACTION_MOVE returns true before normal dispatch, so
     * child views never get move events. Down and up still pass through, which keeps the start
     * button clickable.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        event.apply {
            Logger2.log(tag, "dispatchTouchEvent:${event.action}")
            gestureDetector?.onTouchEvent(this)
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        Logger2.log(tag, "onCreate")
        // Recorded so the first page's exit sweep can finish this page and clear the slot.
        CategoryUtils.secondActivity = this
        val theChannelName = AppConfigCache.getChannelName(this).uppercase(
            Locale.getDefault()
        )
        // The compare is upper-cased: "in" picks the IN resources, and any other channel picks the
        // default pair.
        if ("IN" == theChannelName) {
            imageResId = DrawableRes.guide2ImageIn
            videoResId = VideoRes.guide2VideoIn
        } else {
            imageResId = DrawableRes.guide2Image
            videoResId = VideoRes.guide2Video
        }
        binding.guideImgTopVideo.setImageResource(imageResId)
        gestureDetector = GestureDetector(this, this)
        bannerAdEnabled = !AppConfigCache.isVip(false)
        topBannerPlayer.playVideo(binding.videoGuide, "android.resource://$packageName/$videoResId", 0f) {
            binding.guideImgTopVideo.visibility = View.GONE
        }
        binding.btStart.setOnClickListener(::onStartClicked)
        initViews()
        observer = Observer { value ->
            onEventReceived(value)
        }
    }

    override fun onResume() {
        super.onResume()
        isLeaving = false
        // Played again on each resume because prepareLeave released the player on the way out.
        topBannerPlayer.playVideo(binding.videoGuide, "android.resource://$packageName/$videoResId", 0f) {
            binding.guideImgTopVideo.visibility = View.GONE
        }
        binding.guidePrivacy.alpha = 1f
        binding.ivSlideLeft.alpha = 1f
        binding.btStart.alpha = 1f

        // The queued load still runs if the page is left within 500 ms; isLeaving then makes
        // canShowAd answer false.
        binding.root.postDelayed({ onResumeDelayed() }, 500)
        Analytics.logEvent("guide_second_show")
    }

    /**
     * prepareLeave follows super.finish so every finish path, including onEventReceived and the
     * first page's sweep, releases the player and ads.
     */
    override fun finish() {
        super.finish()
        prepareLeave()
        Logger2.log(tag, "finish")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onLongPress(e: MotionEvent) {
    }

    /**
     * A fling from x=400 to x=250 (-150) goes forward just like the start button. A fling from 250
     * to 400 (+150) routes to the first page, passing true, true to navigateOptional instead of
     * false. Travel within 100 px either way, or a null e1, returns false.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        e1?.apply {
            val xDiff = e2.x - e1.x
            if (xDiff < -100f) {
                //向左滑动
                prepareLeave()
                val targetRoute = if (AdManager.isAdReady("78") && !AppConfigCache.isVip(false)) {
                    "/home/fullscreennativead"
                } else {
                    "/home/splashguide3"
                }
                val routeBuilder = RouterHelper.getInstance().build(targetRoute)
                    .withString("open_from", "splash")
                ARouterHelper.navigateOptional(routeBuilder, this@SplashGuide2Activity, false)
                return true
            } else if (xDiff > 100f) {
                //向右滑动
                prepareLeave()
                val routeBuilder = RouterHelper.getInstance().build(
                    "/home/splashguide1"
                ).withString("open_from", "splash")
                ARouterHelper.navigateOptional(routeBuilder, this@SplashGuide2Activity, true, true)
                return true
            }
        }
        return false
    }

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }
}
