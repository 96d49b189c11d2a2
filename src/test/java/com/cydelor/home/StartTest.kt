/*
 * Drives the app's start under Robolectric, from the launcher screen through startup to the home
 * screen. One test checks the launcher's hand-off to the splash, one checks what the startup
 * manager sets up, and one follows a returning user's full run against a local content server. In
 * that run the network clients, startup and remote config host must all point at the server before
 * the splash is built, and waitUntil pumps the main looper while background work finishes.
 */
package com.cydelor.home

import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule
import com.calnonex.component.base.EnumComponentType
import android.os.Looper
import android.view.View
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.config.ShineOptions
import contentserver.ContentServer
import org.robolectric.shadows.ShadowDialog
import picture.editor.pictureeditor.pics.fx.R
import com.cydelor.base.AppConfigCache
import com.cydelor.home.main.AiPhotoHomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import router.TaskCacheManager
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartTest {
    @Test
    fun launcherHandsOnToTheSplashScreen() {
        // setup() takes the activity through create, start and resume, so anything it starts
        // during those steps is already recorded by its shadow.
        val launcher = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component?.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun startupLoadsTheRouterAndRegistersTheModules() {
        val app = RuntimeEnvironment.getApplication()
        StartupManager.getInstance().init(app)
        assertTrue(StartupManager.getInstance().isInitialized)
        assertTrue(TaskCacheManager.isInitialized())
        assertTrue(ComponentFactory.instance.isInitialized())
        // Both keys must be registered; containsAll still passes if other component keys are
        // registered beside them.
        assertTrue(ComponentModule.getComponentKeys().containsAll(
            listOf(EnumComponentType.BLUR.value, EnumComponentType.STATIC_EDIT.value)))
    }

    @Test
    fun aReturningUsersSplashLeavesHomeAloneWhoseTemplateListSendsTheAbTestGroup() {
        // The server answers the A/B flag with group "B" for the test "home_style", and home's
        // template request below must echo both values.
        val server = ContentServer.start().abTest("B", "home_style")
        // The app's clients are made once per process: they are pointed at the content server.
        ShineKit.init(ShineOptions.Builder().baseUrl(server.url()).build())
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        ServerRequestManager.setRemoteConfigHost(server.url())
        // The first run's language choice and guides are behind the user.
        AppConfigCache.clearChooseLanguageFirst()
        AppConfigCache.isShowSplashGuide = false
        val splash = Robolectric.buildActivity(SplashLoadingActivity::class.java).setup().get()
        // The start's A/B flag is answered while the splash waits for its open ad (about nine
        // seconds).
        waitUntil { AppConfigCache.abTestGroup.isNotEmpty() }
        // Moving the clock ten seconds outlasts the splash's ad wait, so the splash hands on to
        // home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(AiPhotoHomeActivity::class.java.name, intent.component?.className)
        val home = Robolectric.buildActivity(AiPhotoHomeActivity::class.java, intent).setup().get()
        // Home may fetch its templates from either endpoint, so both the wait and the check use
        // whichever request the server recorded.
        waitUntil { (server.last(ContentServer.TEMPLATES) ?: server.last(ContentServer.TEMPLATES_NEW)) != null }
        val templates = server.last(ContentServer.TEMPLATES) ?: server.last(ContentServer.TEMPLATES_NEW)
        assertEquals("B", templates.query["abTest"])
        assertEquals("home_style", templates.query["abTestName"])
        // Home is the only screen left; quitting it (back, then Quit) leaves the app.
        assertTrue(splash.isFinishing)
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(home.isFinishing)
    }

    private fun waitUntil(done: () -> Boolean) {
        // Polls for up to 20 seconds, running the main looper's due tasks and sleeping 10 ms so
        // background threads can post their results; the final assert fails the test if the
        // condition never held.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }
}
