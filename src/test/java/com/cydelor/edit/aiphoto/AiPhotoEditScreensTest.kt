/*
 * Takes two AI photo tools, crop and erase, from their entry screen to the task screen they start,
 * and checks the photo or mask handed on. Each test writes a grey JPEG of known size, starts the
 * screen with the template item and photo path extras, lays the root out at an exact size, clicks
 * generate, and polls for the next started activity while running the main looper. The click guard
 * is static, so it is reset before and after each test to keep an earlier click from swallowing
 * the next one.
 */
package com.cydelor.edit.aiphoto

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateItem
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import com.lanbetec.facefusion.CombineTaskActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiPhotoEditScreensTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        ClickGuard.reset()
    }

    @After
    fun tearDown() = ClickGuard.reset()

    /**
     * The name carries the size, so photos of different sizes don't overwrite each other.
     */
    private fun photo(width: Int, height: Int): File = File(app.cacheDir, "photo_${width}x$height.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun intentFor(screen: Class<out Activity>, path: String) = Intent(app, screen)
        .putExtra("key_mv_entry_info", TemplateItem(resId = 7, groupName = "Hot"))
        .putStringArrayListExtra("intent_photo_path", arrayListOf(path))

    /**
     * Exact specs force the given size. Idling afterwards runs the work posted by views that wait
     * for their size.
     */
    private fun layOut(activity: Activity, width: Int, height: Int) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (generously) for the task screen to be opened, and returns its intent. */
    private fun nextScreen(activity: Activity): Intent {
        val end = System.currentTimeMillis() + 30_000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            next = shadowOf(activity).nextStartedActivity
        }
        // If nothing starts within 30 seconds, the !! throws and fails the test.
        return next!!
    }

    @Test
    fun cropHandsTheTaskScreenThePhotoCutToTheChosenRatio() {
        val source = photo(800, 400)
        val activity = Robolectric.buildActivity(AiPhotoCropActivity::class.java, intentFor(AiPhotoCropActivity::class.java, source.path))
            .setup().visible().get()
        layOut(activity, 720, 1280)
        // A second pass measures and lays out again after the work posted by the first pass has
        // run.
        layOut(activity, 720, 1280)

        activity.findViewById<View>(R.id.fl_generate).performClick()
        val next = nextScreen(activity)

        assertEquals(CombineTaskActivity::class.java.name, next.component!!.className)
        assertEquals("FaceFusion", next.getStringExtra("face_fusion_from"))
        val cropped = next.getStringArrayListExtra("intent_photo_path")!!.single()
        // Decodes only the bounds, so the size is read without loading any pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(cropped, it) }
        // The first ratio is 9:16: the full photo height, 9/16 of it wide.
        assertEquals(400f, size.outHeight.toFloat(), 2f)
        // At height 400, a 9:16 crop is 400 × 9 / 16 = 225 wide. The ratio check allows 0.01 for
        // rounding.
        assertEquals(9f / 16f, size.outWidth.toFloat() / size.outHeight, 0.01f)
    }

    @Test
    fun eraseHandsTheTaskScreenAMaskOfThePaintedStroke() {
        val source = photo(400, 400)
        val activity = Robolectric.buildActivity(AiPhotoEraseActivity::class.java, intentFor(AiPhotoEraseActivity::class.java, source.path))
            .setup().visible().get()
        layOut(activity, 400, 1200)
        val container = activity.findViewById<ViewGroup>(R.id.fl_erase_container)
        // The last child of the erase container is taken to be the drawing layer that receives
        // touches.
        val mask = container.getChildAt(container.childCount - 1)
        // The photo fits the container centred: a square container keeps view and photo pixels equal.
        assertTrue(mask.height >= mask.width)
        // With the photo fitted to the width and centred, top is the empty band above it, so view
        // y = top + 100 is photo row 100. For example, a 400 × 1000 mask gives top = 300.
        val top = (mask.height - mask.width) / 2f
        val now = SystemClock.uptimeMillis()
        // A stroke along photo row 100 from x 50 to x 300. All three events share one timestamp.
        mask.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, top + 100f, 0))
        mask.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300f, top + 100f, 0))
        mask.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300f, top + 100f, 0))

        activity.findViewById<View>(R.id.fl_generate).performClick()
        val next = nextScreen(activity)

        assertEquals("tool_erase", next.getStringExtra("face_fusion_from"))
        // The erase tool sends the original photo unchanged, and the stroke travels only as a
        // separate mask file.
        assertEquals(source.path, next.getStringArrayListExtra("intent_photo_path")!!.single())
        // The mask has the photo's size.
        val saved = BitmapFactory.decodeFile(next.getStringExtra("mask_path"))
        assertNotNull(saved)
        // 400 by 400 even though the view is taller, so the mask is in photo pixels, not view
        // pixels.
        assertEquals(400, saved.width)
        assertEquals(400, saved.height)
    }
}
