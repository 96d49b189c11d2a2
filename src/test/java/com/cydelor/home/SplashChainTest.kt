package com.cydelor.home

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.home.guide.GuideExtension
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
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun firstRunLanguageChoiceSavesTheLanguage() {
        assertTrue(AppConfigCache.isLanguageInUse)
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        assertTrue(list.adapter!!.itemCount >= 10)
        val spanish = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_language_name).text == "Español" }
        spanish.performClick()
        activity.findViewById<TextView>(R.id.btn_language_done).performClick()
        assertEquals("es", CountryCodeStore.getLanguage2())
        assertEquals("Español", AppConfigCache.getLanguageName(""))
        assertFalse(AppConfigCache.isLanguageInUse)
    }

    @Test
    fun styleGuideIsDueOnceOnALaterDay() {
        AppConfigCache.isSwitchGuideStyle = false
        assertFalse(GuideExtension.shouldShowGuideStyle())
        AppConfigCache.isSwitchGuideStyle = true
        AppConfigCache.setFirstOpenStyleTime(System.currentTimeMillis())
        assertFalse(GuideExtension.shouldShowGuideStyle())
        AppConfigCache.setFirstOpenStyleTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        assertTrue(GuideExtension.shouldShowGuideStyle())
        AppConfigCache.isShowGuideStyleSelect = true
        assertFalse(GuideExtension.shouldShowGuideStyle())
    }
}
