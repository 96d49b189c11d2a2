/*
 * Drives each ad format through AdManager under Robolectric: interstitial, rewarded, banner, open
 * and native ads, plus a show before any load, a load that never answers and a load failure. Each
 * test loads by scene ID and advances the main looper in simulated seconds so posted callbacks and
 * timeouts run. It then checks the listener events and the manager's ready, showing and loading
 * states. Full-screen ads are closed by clicking the Close button in the latest dialog. The static
 * MobileAds flags failLoads and holdLoads make loads fail or never answer.
 */
package ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import com.cydelor.plutussdk.AdSettings
import com.cydelor.plutussdk.channel.AdShowParams
import com.google.android.gms.ads.nativead.NativeAdView
import com.cydelor.plutussdk.scene.AdScene
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Placement ads through the facade, the SDK's scenes and slots, and the AdMob stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdManagerTest {
    /**
     * Callbacks append in order, so assertions compare exact sequences; JUnit makes a new instance
     * per test method, so the list starts empty each time.
     */
    private val events = mutableListOf<String>()
    private val listener = object : AdShowListener {
        override fun onAdShow() { events += "show" }
        override fun onAdClicked() { events += "click" }
        override fun onAdRewarded() { events += "reward" }
        override fun onAdClosed() { events += "close" }
        override fun onAdFailed() { events += "failed" }
    }

    @Before
    fun setUp() {
        AdManager.init(RuntimeEnvironment.getApplication(), AdSettings())
    }

    @After
    fun tearDown() {
        // These flags are static, so one left set would make loads fail or hang in later tests.
        MobileAds.failLoads = false
        MobileAds.holdLoads = false
    }

    /**
     * Advances the main looper's clock, running every task and delayed callback due within that
     * many simulated seconds.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns the flag from onLoadResult, or null if no result arrives within 60 one-second idles;
     * callers compare with true or false, so a null fails the assertion.
     */
    private fun load(sceneId: String): Boolean? {
        var result: Boolean? = null
        AdManager.loadAd(sceneId, object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded: Boolean) { result = loaded }
        })
        repeat(60) { if (result == null) idle() }
        return result
    }

    /**
     * Clicks the Close button in the most recent dialog's window, then idles so the close callback
     * runs.
     */
    private fun closeFullScreenAd() {
        ShadowDialog.getLatestDialog().findViewById<FrameLayout>(android.R.id.content)
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val close = root.findViewsWithText("Close")
        close.performClick()
        idle()
    }

    /**
     * Shares its name with the View method but has a different signature; it returns the first
     * matching view as a Button and throws if none matches or the first is not a Button.
     */
    private fun android.view.View.findViewsWithText(text: String): Button {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.first() as Button
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        assertTrue(AdManager.isEnabled("14"))
        assertFalse(AdManager.isReady("14"))
        assertEquals(true, load("14"))
        assertTrue(AdManager.isReady("14"))
        // An activity is set up and resumed before show, so a foreground screen exists for the
        // full-screen ad.
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.show("14", listener)
        idle()
        assertEquals(listOf("show"), events)
        assertTrue(AdManager.isShowing("14"))
        closeFullScreenAd()
        assertEquals(listOf("show", "close"), events)
        assertFalse(AdManager.isShowing("14"))
    }

    @Test
    fun rewardedAdGrantsItsRewardBeforeClosing() {
        assertEquals(true, load("48"))
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.showRewarded("48", listener)
        idle()
        closeFullScreenAd()
        // The reward must be reported between show and close, not after close.
        assertEquals(listOf("show", "reward", "close"), events)
    }

    @Test
    fun bannerGoesIntoTheContainerOnceLoaded() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        var loaded = false
        AdManager.loadBanner("95", object : AdEventListener {
            override fun onBannerAdLoaded() { loaded = true }
            override fun onAdShow() { events += "show" }
        }, container)
        // Five simulated seconds let the banner load and be added to the container.
        repeat(5) { idle() }
        assertTrue(loaded)
        assertTrue(container.getChildAt(0) is AdView)
        assertEquals(listOf("show"), events)
        AdManager.destroyBanner("95")
        assertEquals(0, container.childCount)
    }


    @Test
    fun openAdShowsThroughItsSplashScene() {
        // Scene 2 gets no explicit load: initAdCache starts it, and the loop polls readiness for
        // up to 10 seconds.
        AdManager.initAdCache()
        repeat(10) { if (!AdManager.isReady("2")) idle() }
        assertTrue(AdManager.isReady("2"))
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.showAd("2", AdShowParams().setShowLogoActivity(true), listener)
        idle()
        assertEquals(listOf("show"), events)
        closeFullScreenAd()
        assertEquals(listOf("show", "close"), events)
        assertFalse(AdManager.isShowing("2"))
    }

    @Test
    fun nativeAdFillsItsContainerUntilDestroyed() {
        assertEquals(true, load("78"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        AdManager.showAd("78", listener, container)
        repeat(3) { idle() }
        assertTrue(container.getChildAt(0) is NativeAdView)
        assertEquals(listOf("show"), events)
        assertTrue(AdManager.isShowing("78"))
        // The view is removed and the showing state cleared without any idle.
        AdManager.destroyAd("78")
        assertEquals(0, container.childCount)
        assertFalse(AdManager.isShowing("78"))
    }

    @Test
    fun showBeforeLoadFailsAndLoads() {
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.show("56", listener)
        idle()
        // Showing an unloaded scene reports failed at once; the later idles show that this call
        // also started a load, since nothing else loads scene 56.
        assertEquals(listOf("failed"), events)
        repeat(5) { idle() }
        assertTrue(AdManager.isReady("56"))
    }

    @Test
    fun loadWithNoAnswerEndsAtTheSlotTimeout() {
        MobileAds.holdLoads = true
        var result: Boolean? = null
        AdManager.loadAd("17", object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded: Boolean) { result = loaded }
        })
        idle(10)
        // At 10 s the first 15 s round has not timed out, so the slot is still loading; three
        // rounds and two gaps total 15+5+15+5+15 = 55 s, within the 60 further idles.
        assertTrue(AdManager.isAdLoading("17"))
        // three rounds (two retries) of 15 s each, 5 s apart
        repeat(60) { if (result == null) idle() }
        assertEquals(false, result)
        assertFalse(AdManager.isAdLoading("17"))
    }

    @Test
    fun loadFailureAndUnknownScene() {
        MobileAds.failLoads = true
        // With failLoads set, the load callback reports false.
        assertEquals(false, load("17"))
        assertFalse(AdManager.isReady("17"))
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.show("17", listener)
        idle()
        assertEquals(listOf("failed"), events)
        assertFalse(AdManager.isEnabled("999"))
    }
}
