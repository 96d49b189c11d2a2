package com.cydelor.edit.aiphoto

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.cydelor.base.AppConfigCache
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateItem
import com.dalrarix.router.core.RouteRegistry
import com.lanbetec.facefusion.PreviewFusionActivity
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

/** The AI hug video screen: a photo picked, cut to the ratio and handed to the task screen; the reward ad gate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiPhotoVideoHugActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        ClickGuard.reset()
        // The gallery and the template task screen are not in the build yet; a screen stands for their routes.
        RouteRegistry.register("/gallery/gallery", PreviewFusionActivity::class.java)
        RouteRegistry.register("/gallery/facecombinetask", PreviewFusionActivity::class.java)
    }

    @After
    fun tearDown() {
        ClickGuard.reset()
        AppConfigCache.setVip(false)
    }

    private fun photo(name: String, width: Int, height: Int): File = File(app.cacheDir, "$name.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the hug screen on its one-photo tab and picks a photo into its crop slot through the gallery. */
    private fun screenWithOnePhoto(file: File): AiPhotoVideoHugActivity {
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 11, groupName = "Hug"))
        val controller = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().visible()
        val activity = controller.get()
        idle()
        activity.findViewById<View>(R.id.frame_top).performClick()
        ClickGuard.reset()
        activity.findViewById<View>(R.id.frame_toolbar).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(file.path, null, null)))
        // Back from the gallery, the screen resumes; the photo goes into the crop slot once the card has grown.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        repeat(2) {
            val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
            idle()
        }
        // The gallery opening is not what the tests wait for.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    private fun waitForNext(activity: Activity, seconds: Long): Intent? {
        val end = System.currentTimeMillis() + seconds * 1000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(20)
            next = shadowOf(activity).nextStartedActivity
        }
        return next
    }

    @Test
    fun vipHandsThePhotoCutToTheChosenRatioToTheTaskScreen() {
        AppConfigCache.setVip(true)
        val activity = screenWithOnePhoto(photo("hug_a", 600, 600))

        ClickGuard.reset()
        activity.findViewById<View>(R.id.ad_container).performClick()
        val next = waitForNext(activity, 30)!!

        assertEquals("AIVideo", next.getStringExtra("face_fusion_from"))
        val cut = next.getStringArrayListExtra("intent_photo_path")!!.single()
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(cut, it) }
        // The first ratio, 9:16, is chosen at first.
        assertEquals(9f / 16f, size.outWidth.toFloat() / size.outHeight, 0.02f)
    }

    @Test
    fun withoutVipTheRewardAdMustRunFirst() {
        val activity = screenWithOnePhoto(photo("hug_c", 600, 600))

        ClickGuard.reset()
        activity.findViewById<View>(R.id.ad_container).performClick()

        // No reward ad can be had for the hug scene, so the video is not started and no free use is spent.
        assertNull(waitForNext(activity, 10))
        assertEquals(FreeTimes.DAILY_FREE_TIMES, FreeTimes().remaining())
    }
}
