/*
 * Opens the settings, feedback and my-stories screens under Robolectric and checks them through
 * their views, started intents, dialogs and files on disk. Before each test an install source is
 * recorded for the package and StartupManager is initialised. After each test the VIP flag and
 * CategoryUtils.currentActivity are cleared, because both live outside the activity and would
 * otherwise carry into the next test. The my-stories tests first write a story folder into
 * filesDir, then poll while running the main looper until the list loaded on a background thread
 * appears.
 */
package com.cydelor.other

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.AppConfigCache
import com.cydelor.base.bean.StoryConfig
import com.cydelor.other.setting.SettingActivity
import com.cydelor.other.setting.feedback.FeedbackActivity
import com.cydelor.other.story.MyStoryActivity
import com.cydelor.subscribe.SettingWebActivity
import feedbackstore.RecordStore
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OtherScreensTest {

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        StartupManager.getInstance().init(app)
    }

    @After
    fun reset() {
        AppConfigCache.setVip(false)
        category.CategoryUtils.currentActivity = null
    }

    /**
     * Builds the activity, takes it through its lifecycle up to resumed and visible with setup(),
     * and returns the instance.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    @Test
    fun settingsOfferTheUpgradeOnlyToNonVipsAndOpenTheLegalPages() {
        // The first screen opens with VIP false, as reset leaves it, so the upgrade container is
        // visible. A fresh screen is built after the flag is set to true.
        assertEquals(View.VISIBLE, open(SettingActivity::class.java).findViewById<View>(R.id.vipContainer).visibility)
        AppConfigCache.setVip(true)
        val settings = open(SettingActivity::class.java)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.vipContainer).visibility)
        settings.findViewById<View>(R.id.set_privacypolicy_layout).performClick()
        val web = shadowOf(settings).nextStartedActivity
        assertEquals(SettingWebActivity::class.java.name, web.component?.className)
        // The privacy page url reaches SettingWebActivity as the "http" extra.
        assertEquals("https://res.example/aboutus/src/app_privacy.html", web.getStringExtra("http"))
    }

    @Test
    fun feedbackNeedsAValidAddressAndIsKeptOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given internet capability before the screen opens, so the submit
        // taps run with a connection present.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val feedback = open(FeedbackActivity::class.java)
        feedback.findViewById<EditText>(R.id.content_input).setText("The export stops at 90%")
        feedback.findViewById<EditText>(R.id.contact_input).setText("not an address")
        feedback.findViewById<View>(R.id.submit_button).performClick()
        // A contact that is not an address leaves a dialog showing and writes no record file. Only
        // after a valid address does the file hold both the text and the address.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(RecordStore.file(app).exists())
        feedback.findViewById<EditText>(R.id.contact_input).setText("user@mail.example")
        feedback.findViewById<View>(R.id.submit_button).performClick()
        val saved = RecordStore.file(app).readText()
        assertTrue(saved.contains("The export stops at 90%") && saved.contains("user@mail.example"))
    }

    @Test
    fun pickingAnImageWithoutStorageAccessAsksForIt() {
        val feedback = open(FeedbackActivity::class.java)
        feedback.findViewById<View>(R.id.pick_image_button).performClick()
        // No storage permission is granted in this test, so the pick tap requests one, with 10 as
        // the request code.
        assertEquals(10, shadowOf(feedback).lastRequestedPermission?.requestCode)
    }

    @Test
    fun myStoriesListsSavedStoriesAndDeletesThem() {
        val app = RuntimeEnvironment.getApplication()
        // A folder under my_story that holds a my_story.json file is listed by the screen as one
        // story.
        val story = File(app.filesDir, "my_story/1700000000").apply { mkdirs() }
        File(story, "my_story.json").writeText("{}")
        val screen = open(MyStoryActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv_my_stories)
        // the stories are read on an IO thread
        val end = System.currentTimeMillis() + 30_000
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertEquals(1, list.adapter!!.itemCount)
        // The screen's delete control is tapped and the looper idled before the cell's own delete
        // button is used. With storage permission granted, that button removes the folder and the
        // empty tip is shown.
        screen.findViewById<View>(R.id.aiv_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(*com.cydelor.common.utils.StoragePermissionHelper.permissions())
        list.getChildAt(0).findViewById<View>(R.id.iv_story_delete).performClick()
        assertFalse(story.exists())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_empty_tip).visibility)
    }

    @Test
    fun reloadingMyStoriesOnResumeChangesTheShownListOnlyOnTheMainThread() {
        val app = RuntimeEnvironment.getApplication()
        val story = File(app.filesDir, "my_story/1700000000").apply { mkdirs() }
        File(story, "my_story.json").writeText("{}")
        val screen = Robolectric.buildActivity(MyStoryActivity::class.java).setup()
        val offMain = AtomicBoolean()
        // A list that sets offMain whenever clear or add runs away from the main looper. It is put
        // into the private storyConfigs field by reflection, so the test can see which thread
        // changes the shown list.
        val shown = object : ArrayList<StoryConfig>() {
            override fun clear() { if (Looper.myLooper() != Looper.getMainLooper()) offMain.set(true); super.clear() }
            override fun add(element: StoryConfig): Boolean { if (Looper.myLooper() != Looper.getMainLooper()) offMain.set(true); return super.add(element) }
        }
        MyStoryActivity::class.java.getDeclaredField("storyConfigs").apply { isAccessible = true }.set(screen.get(), shown)
        // Pausing and then resuming triggers the reload that is under test.
        screen.pause().resume()
        val end = System.currentTimeMillis() + 30_000
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // One story gives one entry. offMain stays false only if every clear and add ran on the
        // main looper.
        assertEquals(1, shown.size)
        assertFalse(offMain.get())
    }
}
