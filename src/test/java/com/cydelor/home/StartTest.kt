package com.cydelor.home

import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule
import com.calnonex.component.base.EnumComponentType
import android.os.Looper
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
        assertTrue(ComponentModule.getComponentKeys().containsAll(
            listOf(EnumComponentType.BLUR.value, EnumComponentType.STATIC_EDIT.value)))
    }

    @Test
    fun aReturningUsersSplashGoesOnToHome() {
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        // The first run's language choice and guides are behind the user.
        AppConfigCache.clearChooseLanguageFirst()
        AppConfigCache.isShowSplashGuide = false
        val splash = Robolectric.buildActivity(SplashLoadingActivity::class.java).setup().get()
        // It waits for its open ad (about nine seconds) before routing on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(AiPhotoHomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
