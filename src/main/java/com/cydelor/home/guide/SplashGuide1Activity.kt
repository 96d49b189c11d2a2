/*
 * Runs the first screen of the guide. It plays a channel-specific video over a still image and
 * shows a banner ad half a second after each resume unless the user is VIP. A button tap or a
 * leftward fling moves to the second guide route. Every touch passes through dispatchTouchEvent
 * into the GestureDetector, which calls back onFling. prepareLeave must run before leaving: it
 * sets isLeaving, releases the player, and drops the ad listener and ads, while onResume clears
 * isLeaving and plays the video again. Back opens a confirm dialog whose confirm path finishes the
 * guide pages.
 */
package com.cydelor.home.guide

import analytics.Analytics
import startup.AfInitializer
import android.os.Build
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
import com.cydelor.home.main.view.ConfirmDialog
import com.cydelor.plutussdk.Plutus
import java.util.Locale
import ads.AdEventListener
import ads.AdManager
import player.TopBannerPlayer
import databinding.ActivitySplashGuide1Binding

class SplashGuide1Activity : BaseEditActivity(), GestureDetector.OnGestureListener {
    private val tag: String = "SplashGuide1Activity"

    /**
     * Created on first use; prepareLeave releases it and onResume plays on it again, so coming
     * back from the next page restarts the video.
     */
    private val topBannerPlayer by lazy { TopBannerPlayer(this) }
    /**
     * Inflated lazily on first access, which is the setContentView call in onCreate; later
     * accesses reuse the same views.
     */
    private val binding: ActivitySplashGuide1Binding by lazy {
        ActivitySplashGuide1Binding.inflate(
            layoutInflater
        )
    }
    private lateinit var gestureDetector: GestureDetector
    private var observer: Observer<String>? = null

    private var imageResId: Int = 0
    private var videoResId: Int = 0
    /**
     * True from prepareLeave until the next onResume; the ad listener reads it through canShowAd.
     */
    private var isLeaving = false

    /**
     * Set in onCreate to the inverse of the VIP flag; false blocks banner loading and makes
     * prepareLeave skip ad cleanup.
     */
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
        Logger2.log("PressUtil", "setOnClickListener")
        prepareLeave()
        val targetRoute = RouterHelper.getInstance().build(
            "/home/splashguide2"
        ).withString("open_from", "splash")
        ARouterHelper.navigateOptional(targetRoute, this, false)
    }

    private fun onEventReceived(value: String) {
        Logger2.log(tag, "event_key:${value}")
        finish()
    }

    override fun onBackPressed() {
        // Back never leaves directly: only the dialog's confirm runs handleBackPressed, and cancel
        // or dismiss keep the page open. The exit event is logged on every back press, confirmed
        // or not.
        val exitDialog = ConfirmDialog(this)
        Analytics.logEvent("exit_native_position")
        exitDialog.setListener(object : ConfirmDialog.Listener {
            override fun onConfirm() {
                handleBackPressed()
            }

            override fun onCancel() {

            }

            override fun onDismiss() {
            }
        })
        exitDialog.show()
    }

    /**
     * Finishes each activity held in a CategoryUtils slot and clears that slot, so a later exit
     * won't finish it again. This page is in CategoryUtils.firstActivity.
     */
    private fun handleBackPressed() {
        AfInitializer.onAppExit(applicationContext)
        CategoryUtils.firstActivity?.apply {
            this.finish()
            CategoryUtils.firstActivity = null
        }
        CategoryUtils.secondActivity?.apply {
            this.finish()
            CategoryUtils.secondActivity = null
        }
        CategoryUtils.thirdActivity?.apply {
            this.finish()
            CategoryUtils.thirdActivity = null
        }
        CategoryUtils.fourthActivity?.apply {
            this.finish()
            CategoryUtils.fourthActivity = null
        }

        // On API 26+ with this page as task root, if neither the activity nor the primary
        // navigation fragment's child manager has back stack entries, the task ends with
        // finishAfterTransition and default back handling is skipped. A missing primary fragment
        // counts as an empty stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isTaskRoot) {
            val backStackEntryCount = supportFragmentManager.primaryNavigationFragment
                ?.childFragmentManager?.backStackEntryCount
            if ((backStackEntryCount == null || (supportFragmentManager.primaryNavigationFragment
                    ?.childFragmentManager?.backStackEntryCount == 0)) && supportFragmentManager.backStackEntryCount == 0
            ) {
                finishAfterTransition()
                return
            }
        }
        super.onBackPressed()
    }

    private fun onResumeDelayed() {
        loadBannerAd()
    }

    /**
     * Returns early if unit 97 is already showing. Otherwise it shows 97 only when it is ready and
     * banners are enabled, passing 111 as the next unit. It then preloads 112, the unit the second
     * page names as its next, when 112 is ready and not showing.
     */
    private fun loadBannerAd() {
        val currentAdUnitId = "97"
        val nextAdUnitId = "111"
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
        if (manager.isAdReady("112") && bannerAdEnabled && !manager.isAdShowing("112")) {
            manager.preload("112", null)
        }
    }

    private fun initViews() {
        // 设置view alpha
        ViewUtils.setViewAlpha(binding.btStart, 1f)
        ViewUtils.applyColors(binding.guidePrivacy, ColorRes.privacyHighlightColor, ColorRes.privacyTextColor)
    }

    /**
     * Stops the video in every case, but returns before touching ads when banners are disabled.
     * After the listener is nulled, any later loadBannerAd call passes null as its listener.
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
        manager.releaseAd("97")
        manager.releaseAd("111")
    }

    /**
     * Each event goes to the detector before normal dispatch, so flings are seen even when a child
     * view such as the start button takes the touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        event.apply {
            Logger2.log(tag, "dispatchTouchEvent:${event.action}")
            gestureDetector.onTouchEvent(this)
            when (action) {
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        if (savedInstanceState == null) {
            Logger2.log(tag, "首次启动 SplashGuide1Activity")
        } else {
            Logger2.log(tag, "从 savedInstanceState 重建 SplashGuide1Activity")
        }
        // handleBackPressed and the third page's continue finish and clear this slot.
        CategoryUtils.firstActivity = this
        Logger2.log(tag, "onCreate")
        // The channel name is compared upper-cased, so "in" or "In" selects the IN image and
        // video; any other value uses the default pair.
        val theChannelName = AppConfigCache.getChannelName(this).uppercase(
            Locale.getDefault()
        )
        if ("IN" == theChannelName) {
            imageResId = DrawableRes.guide1ImageIn
            videoResId = VideoRes.guide1VideoIn
        } else {
            imageResId = DrawableRes.guide1Image
            videoResId = VideoRes.guide1Video
        }
        binding.guideImgTopVideo.setImageResource(imageResId)
        // The still image stays visible until the player runs this callback, which hides it.
        topBannerPlayer.playVideo(binding.videoGuide, "android.resource://$packageName/$videoResId", 0f) {
            binding.guideImgTopVideo.visibility = View.GONE
        }
        gestureDetector = GestureDetector(this, this)
        bannerAdEnabled = !AppConfigCache.isVip(false)
        binding.btStart.setOnClickListener(::onStartClicked)
        initViews()
        observer = Observer { value ->
            onEventReceived(value)
        }
    }

    override fun onResume() {
        super.onResume()
        isLeaving = false
        topBannerPlayer.playVideo(binding.videoGuide, "android.resource://$packageName/$videoResId", 0f) {
            binding.guideImgTopVideo.visibility = View.GONE
        }
        binding.guidePrivacy.alpha = 1f
        binding.ivSlideLeft.alpha = 1f
        binding.btStart.alpha = 1f

        Analytics.logEvent("guide_first_show")
        // The queued load still runs if the page is left within 500 ms; isLeaving then makes
        // canShowAd answer false.
        binding.root.postDelayed({ onResumeDelayed() }, 500)
    }

    /**
     * prepareLeave follows super.finish so every finish path, including onEventReceived and the
     * CategoryUtils sweep, releases the player and ads.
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
     * Only horizontal travel counts. A fling from x=500 to x=380 gives -120, which is under -100,
     * so it routes to the second page and consumes the fling. A travel of -80 or +200, or a null
     * e1, returns false.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 != null) {
            val xDiff = e2.x - e1.x
            if (xDiff < -100f) {
                //向左滑动
                prepareLeave()
                val targetRoute = RouterHelper.getInstance().build(
                    "/home/splashguide2"
                ).withString("open_from", "splash")
                ARouterHelper.navigateOptional(targetRoute, this, false)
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
