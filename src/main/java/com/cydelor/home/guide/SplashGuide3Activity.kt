/*
 * Runs the third splash guide page, which plays a channel-specific guide video and may show a
 * banner ad. The page is left by the continue button or by a rightward swipe. The button closes
 * earlier guide pages and opens the main screen. The swipe opens either a full-screen native ad or
 * the second guide page. The exit paths call releaseAds. The resumed flag is set in onResume and
 * cleared in releaseAds, and it gates both the delayed banner load and the listener's
 * isPageInactive answer. Every touch event goes to a GestureDetector, which only acts on flings.
 */
package com.cydelor.home.guide

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.GradientTextUtils
import com.cydelor.base.utils.ViewUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.home.ColorRes
import com.cydelor.home.DrawableRes
import com.cydelor.home.VideoRes
import com.cydelor.plutussdk.Plutus
import category.CategoryUtils
import analytics.Analytics
import ads.AdEventListener
import ads.AdManager
import player.TopBannerPlayer
import databinding.Splash3Binding
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashGuide3Activity : BaseEditActivity(), GestureDetector.OnGestureListener {

    private val tag = "SplashGuide3Activity"

    /**
     * Built on first use in onCreate and released in releaseAds.
     */
    private val topBannerPlayer by lazy { TopBannerPlayer(this) }
    private val binding by lazy { Splash3Binding.inflate(layoutInflater) }

    private var gestureDetector: GestureDetector? = null
    private var eventObserver: Observer<String>? = null

    /**
     * True from onResume until releaseAds runs.
     */
    private var resumed = false
    /**
     * Chosen from the channel in onCreate, together with guideVideoRes.
     */
    private var guideStyle = 0
    /**
     * Raw resource id that onCreate and onResume put into the android.resource URI for the video.
     */
    private var guideVideoRes = 0
    /**
     * Starts true and is set to false in onCreate for VIP users. When it is false, no banner is
     * requested and releaseAds skips the ad cleanup.
     */
    private var showBannerAd = true


    /**
     * Reports the page as inactive whenever resumed is false. The other callbacks only log or do
     * nothing. releaseAds sets this field to null.
     */
    private var bannerAdListener: AdEventListener? = object : AdEventListener {
        override fun isPageInactive(): Boolean {
            return !resumed
        }

        override fun onBannerAdLoaded() {
            Logger2.log(tag, "onBannerAdLoaded")
        }

        override fun onAdShowFailed() {
            Logger2.log(tag, "onAdShowFailed")
        }

        override fun onAdClick() {
        }

        override fun onAdImpression() {
        }

        override fun onAdClose() {
        }
    }

    /**
     * Logs the event key and closes the page through finish, which also releases ads. It is
     * wrapped as eventObserver in onCreate.
     */
    private fun onEventKey(event: String) {
        Logger2.log(tag, "event_key:$event")
        finish()
    }

    /**
     * Clears the stored splash-guide flag and releases ads. It then finishes any stored guide
     * pages and opens the main screen with open_from set to splash.
     */
    private fun onContinueClick(v: View?) {
        AppConfigCache.isShowSplashGuide = false

        Logger2.log(tag, "isShowSplashGuideDialog${AppConfigCache.isShowSplashGuide}")
        releaseAds()
        // Close the earlier guide pages before going home
        CategoryUtils.firstActivity?.let {
            it.finish()
            // Each reference is nulled after finishing, so a later call cannot finish the same
            // activity again.
            CategoryUtils.firstActivity = null
        }
        CategoryUtils.secondActivity?.let {
            it.finish()
            CategoryUtils.secondActivity = null
        }
        CategoryUtils.thirdActivity?.let {
            it.finish()
            CategoryUtils.thirdActivity = null
        }
        val builder =
            RouterHelper.getInstance().build("/home/main").withString("open_from", "splash")
        ARouterHelper.navigateOptional(builder, this, false)
    }

    /**
     * Returns early if slot "99" is already showing. Otherwise a banner goes into bannerContainer
     * only when the ad manager allows it and showBannerAd is true.
     */
    private fun setBannerAd() {
        if (Plutus.getInstance().getAd("99").isShowing()) {
            Logger2.log(tag, "setBannerAd:isShowing")
            return
        }
        if ((AdManager.canShow("99"))  && showBannerAd) {
            AdManager.showBanner("99", bannerAdListener, binding.bannerContainer, "113")

        }
    }

    private fun initViews() {
        ViewUtils.setViewAlpha(binding.continueButton, 1.0f)
        GradientTextUtils.setGradient(
            binding.titleText,
            ColorRes.gradientStart,
            ColorRes.gradientEnd
        )
    }

    /**
     * resumed is cleared first, so a delayed banner check from onResume that is still pending will
     * not load an ad afterwards. The player is always released, but the listener and ad slots are
     * released only when banners were enabled.
     */
    private fun releaseAds() {
        resumed = false
        topBannerPlayer.release()
        if (!showBannerAd) {
            return
        }
        bannerAdListener = null
        binding.bannerContainer.removeAllViews()
        AdManager.release("99")
        AdManager.release( "113")
    }

    /**
     * The detector sees each event, including moves, before moves are swallowed, so it can still
     * detect a fling.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        Logger2.log(tag, "dispatchTouchEvent:${event.action}")
        gestureDetector?.onTouchEvent(event)

        // Move events are consumed so only the fling gesture is handled
        if (event.action == MotionEvent.ACTION_MOVE) {
            return true
        }

        return super.dispatchTouchEvent(event)
    }

    /**
     * Every call to finish, including the one from onEventKey, also runs releaseAds.
     */
    override fun finish() {
        super.finish()
        releaseAds()
        Logger2.log(tag, "finish")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Logger2.log(tag, "onBackPressed")
        releaseAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        Logger2.log(tag, "onCreate")

        CategoryUtils.currentActivity = this
        eventObserver = Observer { onEventKey(it) }


        var channelName = AppConfigCache.getChannelName(this)
        // The name is upper-cased first, so "in" and "In" both pick the IN cover and video. Any
        // other value gets the defaults.
        if ("IN" == channelName.uppercase(Locale.getDefault())) {
            guideStyle = DrawableRes.guideCoverIn
            guideVideoRes = VideoRes.guideVideoIn
        } else {
            guideStyle = DrawableRes.guideCoverDefault
            guideVideoRes = VideoRes.guideVideoDefault
        }

        // The trailing lambda hides the placeholder image. onResume repeats this call with the
        // same arguments.
        topBannerPlayer.play(binding.videoGuide, "android.resource://$packageName/$guideVideoRes", 0.0f) {
            binding.guidePlaceholder.visibility = View.GONE
        }


        // The activity itself receives the detector's callbacks.
        gestureDetector = GestureDetector(this, this)
        // Set before any onResume runs, so the delayed banner check always sees the VIP result.
        showBannerAd = !AppConfigCache.isVip(false)
        binding.continueButton.setOnClickListener {
            onContinueClick(it)
        }
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returning true claims the start of each gesture. Of the other callbacks, only onFling acts.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) : Boolean {
        // e1 can be null when the detector has no starting event, and the fling is then ignored.
        if (e1 == null) {
            return false
        }
        // A swipe to the right opens the next guide page
        val deltaX = (e2.x - e1.x)
        // Example: a swipe from x=200 to x=350 gives deltaX 150, which is over 100, so the page
        // navigates. Leftward swipes give negative values and are ignored. Vertical movement is
        // never checked.
        if (deltaX > 100) {
            Logger2.log(tag, "isShowSplashGuideDialog${AppConfigCache.isShowSplashGuide}")
            releaseAds()
            // For non-VIP users, the full-screen native ad is chosen when slot "78" can show.
            // Otherwise the route goes straight to the second guide page.
            val path =
                if (AdManager.canShow("78") && !AppConfigCache.isVip(false)) {
                "/home/fullscreennativead"
            } else {
                "/home/splashguide2"
            }

            val builder = RouterHelper.getInstance()
                .build(path)
                .withString("open_from", "splash")
            ARouterHelper.navigateOptional(builder, this, true, true)
            return true
        }
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    /**
     * Each resume restarts the video, restores full alpha on the title, description and button,
     * and records a show event.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        topBannerPlayer.play(binding.videoGuide, "android.resource://$packageName/$guideVideoRes", 0.0f) {
            binding.guidePlaceholder.visibility = View.GONE
        }
        binding.titleText.alpha = 1f
        binding.descText.alpha = 1f
        binding.continueButton.alpha = 1f
        Analytics.tracker.onEvent("guide_third_show")
        // The banner is requested 500 ms later, and only if the page is still resumed. Leaving
        // within that time skips it, and the coroutine is bound to the activity's lifecycle.
        lifecycleScope.launch {
            delay(500)
            if (resumed) {
                setBannerAd()
            }
        }

    }

    /**
     * Scrolls are not consumed here, and moves are already swallowed in dispatchTouchEvent.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) : Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent) : Boolean = false


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

}
