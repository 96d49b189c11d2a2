/*
 * Walks the app's first-run screens under Robolectric, one activity at a time. A test clicks or
 * swipes, advances the main looper's clock so that posted delays fire, and then takes the started
 * activity as the next screen. Controllers built along the way are kept in opened, so back and
 * quit tests can check that every one is finishing. Other tests set AppConfigCache values directly
 * to check the saved language choice and when the style guide is due.
 */
package com.cydelor.home

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.AdManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.home.guide.FullNativeAdActivity
import com.cydelor.home.guide.GuideExtension
import com.cydelor.home.guide.SplashGuide1Activity
import com.cydelor.home.guide.SplashGuide2Activity
import com.cydelor.home.guide.SplashGuide3Activity
import com.cydelor.home.main.AiPhotoHomeActivity
import android.content.Intent
import android.os.Looper
import android.app.Activity
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashChainTest {

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Installed from the Play Store (the channel is read from the install source).
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        StartupManager.getInstance().init(app)
    }

    /**
     * JUnit makes a fresh test instance per test, so this list starts empty each time and holds
     * only that test's screens.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /**
     * Takes the intent recorded as started from from's shadow, which removes it from that record.
     * It checks that the intent names T, then creates, starts and resumes T from it, and records
     * T's controller.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().also { opened += it }.get()
    }

    @Test
    fun firstRunOfAVipGoesFromTheSplashThroughLanguageAndGuidesWithoutAds() {
        AppConfigCache.setVip(true)
        val splash = Robolectric.buildActivity(SplashLoadingActivity::class.java).setup().also { opened += it }.get()
        // No open ad becomes ready, so the splash waits its ten checks, about nine seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // As a VIP, the splash shows no banner: its placeholder is gone and its container holds no
        // ad view.
        assertEquals(android.view.View.GONE, splash.findViewById<android.view.View>(R.id.banner_placeholder).visibility)
        assertEquals(0, splash.findViewById<android.view.ViewGroup>(R.id.banner_container).childCount)
        val language = next<LanguageActivity>(splash)
        language.findViewById<android.view.View>(R.id.btn_language_done).performClick()
        val guide1 = next<SplashGuide1Activity>(language)
        guide1.findViewById<android.view.View>(R.id.bt_start).performClick()
        val guide2 = next<SplashGuide2Activity>(guide1)
        guide2.findViewById<android.view.View>(R.id.bt_start).performClick()
        val guide3 = next<SplashGuide3Activity>(guide2)
        guide3.findViewById<android.view.View>(R.id.continue_button).performClick()
        assertFalse(AppConfigCache.isShowSplashGuide)
    }

    /**
     * The launcher path: InitActivity starts SplashActivity. Once posted work runs, that starts
     * SplashLoadingActivity, which starts the language page after the ten-second wait.
     */
    private fun firstRunFromTheLauncherToTheLanguagePage(): LanguageActivity {
        val init = Robolectric.buildActivity(InitActivity::class.java).setup().also { opened += it }.get()
        val start = next<SplashActivity>(init)
        shadowOf(Looper.getMainLooper()).idle()
        val splash = next<SplashLoadingActivity>(start)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val language = next<LanguageActivity>(splash)
        // The user reads the list for a moment; the language page closes the splash behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return language
    }

    /** The language page's Done opens the first guide page. */
    private fun firstRunToTheFirstGuidePage(): SplashGuide1Activity {
        val language = firstRunFromTheLauncherToTheLanguagePage()
        language.findViewById<android.view.View>(R.id.btn_language_done).performClick()
        return next(language)
    }

    @Test
    fun backOnTheFirstRunsLanguagePageLeavesTheApp() {
        firstRunFromTheLauncherToTheLanguagePage().onBackPressed()
        // Every screen built on the way is finishing, so back here ends the whole chain.
        assertTrue(opened.all { it.get().isFinishing })
    }

    @Test
    fun quittingTheFirstGuidePageLeavesTheApp() {
        val guide1 = firstRunToTheFirstGuidePage()
        guide1.onBackPressed()
        // Back opens a dialog, and its cancel_button is the quit.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cancel_button).performClick()
        assertTrue(opened.all { it.get().isFinishing })
    }

    @Test
    fun afterTheFirstRunsChainHomeIsTheOnlyScreenLeftAndQuittingItLeavesTheApp() {
        val guide1 = firstRunToTheFirstGuidePage()
        guide1.findViewById<android.view.View>(R.id.bt_start).performClick()
        val guide2 = next<SplashGuide2Activity>(guide1)
        // The guide's full-screen native ad is cached by now.
        AdManager.preload("78", null)
        // Runs the preload's posted work, so the ad is cached before Start is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        guide2.findViewById<android.view.View>(R.id.bt_start).performClick()
        // The guide's full-screen ad page shows its Next button after five seconds.
        val ad = next<FullNativeAdActivity>(guide2)
        // Six seconds passes the five-second wait, so btn_next can be clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        ad.findViewById<android.view.View>(R.id.btn_next).performClick()
        val guide3 = next<SplashGuide3Activity>(ad)
        guide3.findViewById<android.view.View>(R.id.continue_button).performClick()
        val home = next<AiPhotoHomeActivity>(guide3)
        shadowOf(Looper.getMainLooper()).idle()
        // Of all the screens opened from the launcher onward, only home is not finishing.
        assertEquals(listOf(home), opened.map { it.get() }.filter { !it.isFinishing })
        // Back on home asks first; quitting leaves no screen of the program open.
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cancel_button).performClick()
        assertTrue(opened.all { it.get().isFinishing })
    }

    /** A VIP who swipes on from the second guide page gets the third, not the guide's full-screen ad page, though it is cached. */
    @Test
    fun aVipSwipingOnFromTheSecondGuidePageGetsNoAdPage() {
        AppConfigCache.setVip(true)
        val guide1 = firstRunToTheFirstGuidePage()
        guide1.findViewById<android.view.View>(R.id.bt_start).performClick()
        val guide2 = next<SplashGuide2Activity>(guide1)
        AdManager.preload("78", null)
        shadowOf(Looper.getMainLooper()).idle()
        // With the ad cached, reaching the third page shows that VIP status, not a missing ad,
        // kept the ad page out.
        assertTrue(AdManager.isAdReady("78"))
        // a finger's swipe to the left across the page
        val screen = guide2.resources.displayMetrics
        // Builds five points along the middle row, at 80, 65, 50, 35 and 20 percent of the width;
        // on a 320-pixel screen x runs 256, 208, 160, 112, 64. stroke goes down at the first
        // point, moves through the other four and lifts at the last.
        com.cydelor.fxeditor.stroke(guide2, *(0..4).map { screen.widthPixels * (0.8f - it * 0.15f) to screen.heightPixels / 2f }.toTypedArray())
        // next fails unless the page started is the third guide page rather than
        // FullNativeAdActivity.
        next<SplashGuide3Activity>(guide2)
    }

    @Test
    fun firstRunLanguageChoiceSavesTheLanguage() {
        // isLanguageInUse holds before a choice; the test ends by showing that the choice clears
        // it.
        assertTrue(AppConfigCache.isLanguageInUse)
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        // measure(0, 0) is an unspecified spec of size zero, and the 1080 by 4000 layout binds
        // enough rows as children for the Spanish row to be found.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        assertTrue(list.adapter!!.itemCount >= 10)
        // first throws if no bound row shows Español.
        val spanish = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_language_name).text == "Español" }
        spanish.performClick()
        activity.findViewById<TextView>(R.id.btn_language_done).performClick()
        // The choice is saved as a two-letter code in CountryCodeStore and as the shown name in
        // AppConfigCache.
        assertEquals("es", CountryCodeStore.getLanguage2())
        assertEquals("Español", AppConfigCache.getLanguageName(""))
        assertFalse(AppConfigCache.isLanguageInUse)
    }

    @Test
    fun styleGuideIsDueOnceOnALaterDay() {
        // With the switch off, the guide is not due.
        AppConfigCache.isSwitchGuideStyle = false
        assertFalse(GuideExtension.shouldShowGuideStyle())
        AppConfigCache.isSwitchGuideStyle = true
        // With the switch on, a first open at this moment is not due.
        AppConfigCache.setFirstOpenStyleTime(System.currentTimeMillis())
        assertFalse(GuideExtension.shouldShowGuideStyle())
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days back, so the guide is due.
        AppConfigCache.setFirstOpenStyleTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        assertTrue(GuideExtension.shouldShowGuideStyle())
        // Once the style select has been shown, the guide is not due again.
        AppConfigCache.isShowGuideStyleSelect = true
        assertFalse(GuideExtension.shouldShowGuideStyle())
    }
}
