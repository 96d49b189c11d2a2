/*
 * Each test writes a flat grey JPEG and opens the expand screen through open. open lays the root
 * out at 720 by 1280, fires the pre-draw callbacks, and runs the main looper a second ahead.
 * generate resets the click guard, clicks generate, polls up to 30 seconds for the started task
 * screen, and parses its tool_params extra as a JSON object. Both the VIP flag and the click guard
 * are static, so both are put back before and after every test. Tests that turn VIP on leave the
 * undoing to tearDown.
 */
package com.cydelor.edit.aiphoto

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.cydelor.base.AppConfigCache
import com.cydelor.common.utils.ClickGuard
import com.cydelor.edit.view.AiExpandView
import com.cydelor.store.extension.model.TemplateItem
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

/** The AI expand screen: proportion and free expand handed to the task screen, VIP, a bad photo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiPhotoExpandActivityTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        ClickGuard.reset()
        AppConfigCache.setVip(false)
    }

    @After
    fun tearDown() {
        ClickGuard.reset()
        AppConfigCache.setVip(false)
    }

    /**
     * The ad hint test writes 300 × 300 twice to the same file, which is harmless because the
     * contents are identical.
     */
    private fun photo(width: Int, height: Int): File = File(app.cacheDir, "expand_${width}x$height.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun open(path: String): AiPhotoExpandActivity {
        val intent = Intent(app, AiPhotoExpandActivity::class.java)
            .putExtra("key_mv_entry_info", TemplateItem(resId = 9, groupName = "Hot"))
            .putStringArrayListExtra("intent_photo_path", arrayListOf(path))
        // visible() attaches the window, so views can be given sizes and receive draw callbacks.
        val activity = Robolectric.buildActivity(AiPhotoExpandActivity::class.java, intent).setup().visible().get()
        layOut(activity)
        return activity
    }

    private fun layOut(activity: AiPhotoExpandActivity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        // The frame before the first draw: the screen sets up its page once sizes are known.
        root.viewTreeObserver.dispatchOnPreDraw()
        // Moves the looper's clock one second ahead, running delayed tasks that fall due within it
        // as well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /** Clicks generate and waits (generously) for the task screen; returns its tool params. */
    private fun generate(activity: AiPhotoExpandActivity): Pair<Intent, JsonObject> {
        // Reset here as well, because the free mode test clicks the free tab shortly before
        // generating.
        ClickGuard.reset()
        activity.findViewById<View>(R.id.fl_generate).performClick()
        val end = System.currentTimeMillis() + 30_000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            next = shadowOf(activity).nextStartedActivity
        }
        // The !! throws if no screen started within 30 seconds. tool_params must parse to a JSON
        // object, or asJsonObject throws.
        return next!! to JsonParser.parseString(next.getStringExtra("tool_params")).asJsonObject
    }

    @Test
    fun proportionExpandHandsThePhotoAndItsGrowthToTheTaskScreen() {
        val source = photo(600, 400)
        val activity = open(source.path)

        val (next, params) = generate(activity)

        assertEquals("tool_expand", next.getStringExtra("face_fusion_from"))
        val sent = next.getStringArrayListExtra("intent_photo_path")!!.single()
        // Proportion mode hands on the source path itself, not a copy.
        assertEquals(source.path, sent)
        assertEquals("EXPAND_PROPORTION_MODE", params["mode"].asString)
        // The default step is the third one, 150%; the photo is sent as it was read, under 768.
        assertEquals(150, params["proportionValue"].asInt)
        // 600 by 400 is under 768 on both sides, so width and height are the source's own.
        assertEquals(600, params["width"].asInt)
        assertEquals(400, params["height"].asInt)
    }

    @Test
    fun freeExpandSendsTheMarginsLeftWhereThePhotoWasDragged() {
        val activity = open(photo(400, 400).path)
        activity.findViewById<View>(R.id.tv_free).performClick()
        // Laid out again after the mode switch so that the free frame gets its sizes and places
        // the photo.
        layOut(activity)
        val expand = activity.findViewById<AiExpandView>(R.id.ai_expand_view)
        // A square photo in the 9:16 frame fills its width: it can only move up and down.
        val centred = expand.location
        // Top and bottom are read as the margins above and below the photo; equal within 2 px
        // means centred.
        assertEquals(centred.top, centred.bottom, 2f)
        assertTrue(centred.top > 0)

        val photoArea = expand.binding.clPhoto
        val now = SystemClock.uptimeMillis()
        photoArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        // Moves to y = -2000, far past the frame, so the drag must stop at the top edge.
        photoArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100f, -2000f, 0))
        photoArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100f, -2000f, 0))
        layOut(activity)

        val (_, params) = generate(activity)
        assertEquals("EXPAND_FREE_MODE", params["mode"].asString)
        // Dragged to the top and no further: nothing above, all the room below.
        assertEquals(0, params["top"].asInt)
        // All the slack moves below the photo. Margins of t above and t below become 0 and 2t, for
        // example 300 + 300 = 600.
        assertEquals(centred.top + centred.bottom, params["bottom"].asFloat, 2f)
        // Left is 0 because the photo fills the frame's width and can't move sideways.
        assertEquals(0, params["left"].asInt)
    }

    @Test
    fun vipUsersSeeNoAdHint() {
        val free = open(photo(300, 300).path)
        // A free user sees the hint on the generate button.
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.generate_content).visibility)

        AppConfigCache.setVip(true)
        val vip = open(photo(300, 300).path)
        // For VIP, both the hint and the ad container are hidden.
        assertEquals(View.GONE, vip.findViewById<View>(R.id.generate_content).visibility)
        assertEquals(View.GONE, vip.findViewById<View>(R.id.fl_ad_container).visibility)
    }

    @Test
    fun aPhotoThatCantBeReadClosesTheScreen() {
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not an image") }
        // Robolectric's bitmaps are made up unless told that such data is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val activity = open(broken.path)
        // Checked straight after open, so the screen must finish during setup or the one second
        // the looper runs.
        assertTrue(activity.isFinishing)
    }
}
