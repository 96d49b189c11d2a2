/*
 * Runs the program's own splash screen and Application under Robolectric to check the open ad. It
 * is shown after the splash as scene 2 and again as scene 3 when the app returns from the
 * background. It is suppressed for a VIP user and skipped on no fill. A guide screen's banner in
 * scene 99 is also checked. Static state in OpenAdManager, CategoryUtils and AppConfigCache is
 * reset before each test, and the main looper is advanced in simulated seconds so delayed work
 * runs.
 */
package app.openad

import ads.AdManager
import android.app.Activity
import android.os.Looper
import android.widget.Button
import category.CategoryUtils
import com.cydelor.base.AppConfigCache
import com.cydelor.base.LaunchHelper
import com.cydelor.home.SplashLoadingActivity
import com.cydelor.home.guide.SplashGuide3Activity
import com.google.android.gms.ads.AdView
import picture.editor.pictureeditor.pics.fx.R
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Ads under the program's own Application: the open ad after the splash and back from the
 * background, and a screen's placement banner.
 */
@RunWith(RobolectricTestRunner::class)
class OpenAdTest {
    @Before
    fun reset() {
        // The callbacks keep process-wide state; each test starts as a fresh process does.
        OpenAdManager.activityCount = 0
        OpenAdManager.activities.clear()
        OpenAdManager.topActivity = null
        // The field is written through reflection by its name, so renaming preloaded breaks this
        // reset only at run time.
        ReflectionHelpers.setStaticField(OpenAdManager::class.java, "preloaded", false)
        CategoryUtils.homeActivity = null
        AppConfigCache.setVip(false)
    }

    @After
    fun tearDown() {
        MobileAds.failLoads = false
        AppConfigCache.setVip(false)
    }

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the splash until it opens the next screen, and starts that screen. */
    private fun splashThenNext(): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashLoadingActivity::class.java).setup()
        var intent: android.content.Intent? = null
        // Polls for up to 12 simulated seconds; the started screen may be recorded on the splash
        // activity or on the application, so both are checked.
        repeat(12) {
            if (intent == null) {
                idle()
                intent = shadowOf(splash.get()).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            }
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<out Activity>
        val next = Robolectric.buildActivity(type, intent).setup()
        idle()
        // Stopping the splash leaves the next screen in front.
        splash.pause().stop()
        return next
    }

    private fun closeAd() {
        val found = ArrayList<android.view.View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "Close", android.view.View.FIND_VIEWS_WITH_TEXT)
        (found.first() as Button).performClick()
        idle()
    }

    @Test
    fun openAdShowsAfterTheSplashAndWhenTheAppComesBack() {
        val next = splashThenNext()
        assertTrue(AdManager.isShowing("2"))
        assertTrue(LaunchHelper.current()!!.isOpenAdShow)
        closeAd()
        assertTrue(OpenAdManager.adHandled)
        assertFalse(AdManager.isShowing("2"))

        next.pause().stop()
        // Stopping the last visible screen brings activityCount to 0; the idle that follows lets
        // scene 3 finish loading before the screen comes back.
        assertEquals(0, OpenAdManager.activityCount)
        idle()
        assertTrue(AdManager.isReady("3"))
        // Restarting and resuming the same screen brings up the second open ad, from scene 3.
        next.restart().resume()
        idle()
        assertTrue(AdManager.isShowing("3"))
        closeAd()
    }

    @Test
    fun vipUserGetsNoOpenAd() {
        AppConfigCache.setVip(true)
        val next = splashThenNext()
        assertFalse(AdManager.isShowing("2"))
        next.pause().stop()
        idle()
        next.restart().resume()
        idle()
        assertFalse(AdManager.isShowing("3"))
    }

    @Test
    fun withNoFillTheSplashGoesOnWithoutAnAd() {
        MobileAds.failLoads = true
        // splashThenNext still succeeds here, so the splash moves on even though no open ad
        // loaded.
        splashThenNext()
        assertFalse(AdManager.isReady("2"))
        assertFalse(AdManager.isShowing("2"))
    }

    @Test
    fun guideScreenBannerLoadsThenShowsThroughItsScene() {
        val guide = Robolectric.buildActivity(SplashGuide3Activity::class.java).setup()
        val container = guide.get().findViewById<android.view.ViewGroup>(R.id.banner_container)
        // the first check starts the load; the screen shows the banner when it is back in front
        idle(2)
        assertEquals(0, container.childCount)
        guide.pause().resume()
        idle()
        assertTrue(container.getChildAt(0) is AdView)
        // Once the banner view is attached, its scene 99 reports showing.
        assertTrue(AdManager.isShowing("99"))
    }
}
