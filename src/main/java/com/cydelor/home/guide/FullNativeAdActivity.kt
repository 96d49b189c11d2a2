/*
 * Shows a full-screen native ad page in the splash guide flow and moves on when the user taps the
 * button or swipes sideways. Each onResume posts a runnable that calls setNativeAd after 500 ms.
 * setNativeAd shows the loading views, asks AdManager to render ad "78" into clAd, and starts a
 * 5-second coroutine that reveals btnNext even if no ad appeared. Every way out of the page goes
 * through releaseNativeAd, which drops the listener, cancels the pending runnable and timer,
 * destroys the ad and empties its container. Every touch is fed to a GestureDetector, and move
 * events are swallowed.
 */
package com.cydelor.home.guide

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import category.CategoryUtils
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.GradientTextUtils
import com.cydelor.base.utils.ViewUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.home.ColorRes
import com.cydelor.plutussdk.Plutus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ads.AdEventListener
import ads.AdManager
import databinding.FullNativeAdBinding

class FullNativeAdActivity : BaseEditActivity(), GestureDetector.OnGestureListener {

    private val tag = "FullNativeAdActivity"

    /**
     * Lazy, so the listener callbacks and companion helpers all reach the one binding that
     * onCreate attaches with setContentView.
     */
    private val binding: FullNativeAdBinding by lazy {
        FullNativeAdBinding.inflate(layoutInflater)
    }

    /**
     * Each callback that touches views first checks isActivityDestroyed, because AdManager may
     * call back after the page has been torn down.
     */
    private val defaultAdListener: AdEventListener = object : AdEventListener {
        override fun onAdDisplayed() {
            if (isActivityGone(this@FullNativeAdActivity)) {
                return
            }
            // A displayed ad ends the loading state early and shows btnNext before the 5-second
            // fallback fires.
            getBindingFrom(this@FullNativeAdActivity).adLoading.visibility = View.GONE
            getBindingFrom(this@FullNativeAdActivity).adLoadingTip.visibility = View.GONE
            getBindingFrom(this@FullNativeAdActivity).btnNext.visibility = View.VISIBLE
        }

        // On failure only the loading views are hidden; btnNext stays hidden until the 5-second
        // coroutine reveals it.
        override fun onAdShowFailed() {
            Logger2.log(getTagFrom(this@FullNativeAdActivity), "onAdShowFailed")
            if (isActivityGone(this@FullNativeAdActivity)) {
                return
            }
            getBindingFrom(this@FullNativeAdActivity).adLoading.visibility = View.GONE
            getBindingFrom(this@FullNativeAdActivity).adLoadingTip.visibility = View.GONE
        }

        override fun canShowAd(): Boolean = !isActivityGone(this@FullNativeAdActivity)

        override fun onAdClosed() {
        }

        override fun onAdClicked() {
        }

        override fun onBannerAdLoaded() {
            Logger2.log(getTagFrom(this@FullNativeAdActivity), "onBannerAdLoaded")
        }
    }

    /**
     * Nulled by releaseNativeAd and set back to defaultAdListener on each setNativeAd call.
     */
    private var adListener: AdEventListener? = defaultAdListener

    /**
     * One Runnable instance, so removeCallbacks in releaseNativeAd cancels exactly what onResume
     * posted.
     */
    private val resumeRunnable = Runnable { onResumeDelayed(this@FullNativeAdActivity) }

    private var job: Job? = null

    companion object {
        private fun getBindingFrom(activity: FullNativeAdActivity): FullNativeAdBinding {
            return activity.binding
        }

        private fun getTagFrom(activity: FullNativeAdActivity): String {
            return activity.tag
        }

        private fun isActivityGone(activity: FullNativeAdActivity): Boolean {
            return activity.isActivityDestroyed
        }

        /**
         * Releases the ad before navigating, so the timer and resume runnable cannot change this
         * page after it has been left.
         */
        private fun openSplashGuide(activity: FullNativeAdActivity, view: View?) {
            activity.releaseNativeAd()

            val routerUrl = "/home/splashguide3"

            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build(routerUrl).withString("open_from", "splash"),
                activity,
                false
            )
        }

        private fun onResumeDelayed(activity: FullNativeAdActivity) {
            activity.setNativeAd()
        }
    }

    private fun setNativeAd() {
        // Returns early when ad "78" is already showing, so a repeated resume doesn't restart the
        // loading state over a visible ad.
        if (Plutus.getInstance().getAd("78").isShowing()) {
            Logger2.log(tag, "setNativeAd:isShowing")
            return
        }

        Logger2.log(tag, "setNativeAd")
        // set native ad
        binding.adLoading.visibility = View.VISIBLE
        binding.adLoadingTip.visibility = View.VISIBLE
        binding.btnNext.visibility = View.GONE

        adListener = defaultAdListener
        // If no ad is available, only the loading views and the timer below run, and the button
        // still appears after 5 seconds.
        if (AdManager.isAdAvailable("78")) {
            AdManager.showAd("78", adListener, binding.clAd)
        }

        // After 5 seconds, hide the loading views and show the button
        job = lifecycleScope.launch {
            delay(5000)
            // Also guards against cancellation by releaseNativeAd or by lifecycleScope on destroy.
            if (isActivityGone(this@FullNativeAdActivity) || !isActive) {
                return@launch
            }
            getBindingFrom(this@FullNativeAdActivity).adLoading.visibility = View.GONE
            getBindingFrom(this@FullNativeAdActivity).adLoadingTip.visibility = View.GONE
            getBindingFrom(this@FullNativeAdActivity).btnNext.visibility = View.VISIBLE
        }
    }

    private fun setupViews() {
        ViewUtils.setAlpha(binding.btnNext, 1f)
        GradientTextUtils.setGradient(binding.tvTitle, ColorRes.gradientStartColor, ColorRes.gradientEndColor)
    }

    /**
     * Cancels the pending runnable and job first, so neither can re-show the ad or the button
     * after the ad is destroyed and clAd is cleared.
     */
    private fun releaseNativeAd() {
        adListener = null
        binding.root.removeCallbacks(resumeRunnable)
        job?.cancel()
        job = null
        binding.adLoading.visibility = View.GONE
        binding.adLoadingTip.visibility = View.GONE
        AdManager.destroyAd("78")
        binding.clAd.removeAllViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val statusBarHeight = getStatusBarHeightNotch()
        // The statusBarView height is overridden only when there is no cached height or the
        // measured height differs from it.
        if (CategoryUtils.cachedStatusBarHeight == null || statusBarHeight != CategoryUtils.cachedStatusBarHeight) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }

        setupViews()

        // keep a reference to the current activity
        CategoryUtils.currentActivity = this
        // The guide page between the second and the third: the third page's continue closes it.
        CategoryUtils.thirdActivity = this

        gestureDetector = GestureDetector(this, this)
        binding.btnNext.setOnClickListener { view ->
            openSplashGuide(this, view)
        }
    }

    /**
     * Every event reaches the gesture detector first, so flings are seen even over child views.
     * ACTION_MOVE is consumed here, so children never receive move events.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        Logger2.log(tag, "dispatchTouchEvent:${event.action}")
        gestureDetector?.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_MOVE) {
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    private var gestureDetector: GestureDetector? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

    /**
     * Returning true from onDown keeps the detector tracking the gesture, so onFling can be
     * reported.
     */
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

    override fun onLongPress(e: MotionEvent) {
    }

    /**
     * Only the horizontal distance counts. From x 500 to x 350 gives -150, which moves forward to
     * splashguide3 like btnNext. A distance over +100 goes back to splashguide2 with the extra
     * flags set. Anything within ±100 returns false.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 != null) {
            val distanceX = e2.x - e1.x
            if (distanceX < -100) {
                releaseNativeAd()

                val routerUrl = "/home/splashguide3"

                ARouterHelper.navigateOptional(
                    RouterHelper.getInstance().build(routerUrl).withString("open_from", "splash"),
                    this@FullNativeAdActivity,
                    false
                )

                return true
            } else if (distanceX > 100) {
                releaseNativeAd()

                val routerUrl = "/home/splashguide2"

                ARouterHelper.navigateOptional(
                    RouterHelper.getInstance().build(routerUrl).withString("open_from", "splash"),
                    this@FullNativeAdActivity,
                    true,
                    true
                )
                return true
            }
        }
        return false
    }

    /**
     * Releasing here covers exits that don't go through the button or a swipe.
     */
    override fun finish() {
        super.finish()
        releaseNativeAd()
        Logger2.log(tag, "finish")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Logger2.log(tag, "onBackPressed")
        releaseNativeAd()
    }

    /**
     * Restores full alpha on the title, content and button, then defers ad setup by 500 ms through
     * resumeRunnable.
     */
    override fun onResume() {
        super.onResume()
        binding.tvTitle.alpha = 1f
        binding.layoutContent.alpha = 1f
        binding.btnNext.alpha = 1f
        binding.root.postDelayed(resumeRunnable, 500)
    }
}
