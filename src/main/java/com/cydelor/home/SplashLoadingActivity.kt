/*
 * Shows a splash progress screen while waiting for the scene "2" ad to become showable, then moves
 * on. onCreate subscribes to the "finishSplashLoading" bus event, hides or loads the scene "95"
 * banner based on VIP status, starts the polling runnable on the main handler and runs a progress
 * animation. When the poll succeeds or runs out, finishLoading stops the animation, sets progress
 * to 100, releases the banner and navigates to the language screen, the style guide or the main
 * page. The activity itself only finishes when the bus event arrives.
 */
package com.cydelor.home

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import analytics.Analytics
import category.CategoryUtils
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.home.guide.GuideExtension
import com.cydelor.plutussdk.scene.AdScene
import ads.AdEventListener
import ads.AdManager
import com.jeremyliao.liveeventbus.LiveEventBus
import databinding.ActivitySplashLoadingBinding

class SplashLoadingActivity : BaseEditActivity() {
    private val logTag = "SplashLoadingActivity"
    private var eventObserver: Observer<String>? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts runs of checkAdRunnable; it is only ever incremented, so the poll budget covers the
     * activity's whole life.
     */
    private var checkCount = 0
    private var progressAnimator: ValueAnimator? = null
    private val viewBinding: ActivitySplashLoadingBinding by lazy {
        ActivitySplashLoadingBinding.inflate(layoutInflater)
    }

    /**
     * False for VIP users; in that case no banner is loaded and removeBannerAd returns at once.
     */
    private var showBannerAd = true

    /**
     * Handed to loadBanner in onCreate; removeBannerAd clears this field when loading ends.
     */
    private var adListener: AdEventListener? = object : AdEventListener {

        override fun canShowAd(): Boolean {
            return !isActivityDestroyed()
        }

        override fun onAdClick() {

        }


        override fun onAdShow() {
            // Callbacks check isActivityDestroyed first, so the views of a destroyed activity are
            // not touched.
            if (!isActivityDestroyed()) {
                Logger2.log(logTag, "onAdShow")
                val layoutParams = viewBinding.progressBar.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = DensityUtils.dp2px(this@SplashLoadingActivity, 24f)
                viewBinding.progressBar.layoutParams = layoutParams
            } else {
                Logger2.log(logTag, "onAdShow isActivityDestroyed")
            }
        }

        override fun onAdShowFailed() {
            Logger2.log(logTag, "onAdShowFailed")
            if (isActivityDestroyed()) {
                Logger2.log(logTag, "onAdShowFailed isActivityDestroyed")
            }
        }

        override fun onAdClose() {

        }

        override fun onBannerAdLoaded() {
            Logger2.log(logTag, "onBannerAdLoaded")
            if (!isActivityDestroyed()) {
                if (AdManager.checkAdCanShowBySceneId("95")) {
                    viewBinding.bannerPlaceholder.visibility = View.VISIBLE
                }
            } else {
                Logger2.log(logTag, "onBannerAdLoaded isActivityDestroyed")
            }
        }
    }

    private val bannerSceneListener = object : AdScene.AdLoadListener {
        override fun onAdLoaded(scene: AdScene, isSuccess: Boolean) {
            Logger2.log(logTag, "onBannerAdLoaded")
            if (isSuccess) {
                if (!isActivityDestroyed()) {
                    if (AdManager.checkAdCanShowBySceneId("95")) {
                        viewBinding.bannerPlaceholder.visibility = View.VISIBLE
                    }
                    AdManager.showBanner("95", adListener, viewBinding.bannerContainer)
                } else {
                    Logger2.log(logTag, "onBannerAdLoaded isActivityDestroyed")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(viewBinding.root)
        setFinishAnim(false)
        eventObserver = Observer<String> {
            onEventReceived(it)
        }
        // Observed with this activity as lifecycle owner, so the subscription ends with it; any
        // value received makes the activity finish.
        LiveEventBus.get("finishSplashLoading", String::class.java).observe(this, eventObserver!!)
        CategoryUtils.currentActivity = this
        showBannerAd = !AppConfigCache.isVip(false)
        if (!showBannerAd) {
            viewBinding.bannerPlaceholder.visibility = View.GONE
        }
        // Posted without delay, so the first check runs on a later main-loop pass, after onCreate
        // returns.
        handler.post(checkAdRunnable)
        loadBannerAd()
        startProgressAnimation()
    }

    private val checkAdRunnable = object : Runnable {
        override fun run() {
            // checkCount is incremented before the test: runs 1 to 9 query scene "2" and retry
            // after 1000ms, and run 10 finishes without checking, so loading ends about 9 seconds
            // after the first run.
            checkCount++
            if (checkCount < 10) {
                Logger2.log(logTag, "checkAdCanShowBySceneId = ${AdManager.checkAdCanShowBySceneId("2")}")
                if (AdManager.checkAdCanShowBySceneId("2")) {
                    finishLoading()
                } else {
                    handler.postDelayed(this, 1000)
                }
            } else {
                finishLoading()
            }
        }
    }

    private fun finishLoading() {
        progressAnimator?.cancel()
        viewBinding.progressBar.progress = 100
        removeBannerAd()
        // The language screen needs all three config flags; otherwise the style guide is tried,
        // and the main page is the fallback.
        if (AppConfigCache.let { it.isLanguageInUse && it.isShowSplashGuide && it.isFirstEnterApp }) {
            openSplashLanguage()
        } else if (GuideExtension.shouldShowGuideStyle()) {
            GuideExtension.openStyleGuide(this)
        } else {
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build("/home/main")
                    .withString("open_from", "splash"), this, false
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending checkAdRunnable so finishLoading cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        progressAnimator?.cancel()
    }

    private fun onEventReceived(event_key: String) {
        Logger2.log(logTag, "event_key:$event_key")
        finish()
    }

    private fun openSplashLanguage() {
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/home/splashlanguage")
                .withString("open_from", "splash"), this, false
        )
    }

    private fun loadBannerAd() {
        if (AdManager.isSceneEnabled("95") && showBannerAd) {
            AdManager.loadBanner("95", adListener, viewBinding.bannerContainer)
        }
    }

    private fun startProgressAnimation() {
        // Stops at 90 over 8000ms, so the bar does not reach 100 until finishLoading sets it.
        val valueAnimator = ValueAnimator.ofInt(0, 90).apply {
            duration = 8000
            addUpdateListener { animation ->
                onProgressUpdate(animation)
            }
        }
        progressAnimator = valueAnimator
        valueAnimator.start()
    }

    private fun onProgressUpdate(animation: ValueAnimator) {
        Logger2.log(logTag, "progress = ${animation.animatedValue}")
        val progress = animation.animatedValue as Int
        // Posts the update to the UI thread; runOnUiThread runs it at once when the caller is
        // already on that thread.
        runOnUiThread {
            updateProgress(progress)
        }
    }

    private fun updateProgress(progress: Int) {
        viewBinding.progressBar.progress = progress
    }

    private fun removeBannerAd() {
        // VIP users never loaded a banner, so there is nothing to release.
        if (!showBannerAd) return
        adListener = null
        viewBinding.bannerContainer.removeAllViews()
        AdManager.releaseAd("95")
    }

    override fun onResume() {
        super.onResume()
        Analytics.onEvent("open_loading_show")
    }
}
