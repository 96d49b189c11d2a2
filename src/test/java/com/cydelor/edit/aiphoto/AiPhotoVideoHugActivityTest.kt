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

/** The AI hug video screen: two photos picked, joined and handed to the task screen; the ad gate. */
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

    /** Opens the two-photo hug screen and picks a photo into each of its two cards through the gallery. */
    private fun screenWithTwoPhotos(first: File, second: File): AiPhotoVideoHugActivity {
        val intent = Intent(app, AiPhotoVideoHugActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 11, groupName = "Hug"))
        val controller = Robolectric.buildActivity(AiPhotoVideoHugActivity::class.java, intent).setup().visible()
        val activity = controller.get()
        idle()
        for ((card, file) in listOf(R.id.card_filter to first, R.id.card_sticker to second)) {
            ClickGuard.reset()
            activity.findViewById<View>(card).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putExtra("key_gallery_rp_data", AlbumReplaceDataParcelable(file.path, null, null)))
            // Back from the gallery, the screen resumes and sees both photos.
            controller.pause().resume()
            idle()
        }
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
    fun twoPhotosAreJoinedSideBySideAndHandedToTheTaskScreen() {
        AppConfigCache.setVip(true)
        val activity = screenWithTwoPhotos(photo("hug_a", 300, 400), photo("hug_b", 200, 400))

        ClickGuard.reset()
        activity.findViewById<View>(R.id.ad_container).performClick()
        // The stitch cloud can't be reached here: the two photos are joined on the device.
        val next = waitForNext(activity, 60)!!

        assertEquals("AIVideo", next.getStringExtra("face_fusion_from"))
        val joined = next.getStringArrayListExtra("intent_photo_path")!!.single()
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(joined, it) }
        assertEquals(400, size.outHeight)
        assertEquals(500, size.outWidth)
    }

    @Test
    fun withoutVipTheRewardAdMustRunFirst() {
        val activity = screenWithTwoPhotos(photo("hug_c", 300, 300), photo("hug_d", 300, 300))

        ClickGuard.reset()
        activity.findViewById<View>(R.id.ad_container).performClick()

        // No reward ad can be had for the hug scene, so the video is not started.
        assertNull(waitForNext(activity, 10))
        assertEquals(FreeTimes.DAILY_FREE_TIMES, FreeTimes().remaining())
    }
}
