/*
 * Runs the cutout editor on a 60×80 grey PNG with a red block. It waits for the template, opens
 * the brush screen from the cutout button, confirms it, then saves and checks the picture sent to
 * the share screen. The brush activity is built by hand from the intent the editor recorded, since
 * Robolectric records started activities without launching them. waitFor advances the main
 * looper's clock 50 ms per round so delayed posts fire.
 */
package com.cydelor.editor.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.cydelor.fxeditor.R
import com.cydelor.fxeditor.share.ShareActivity
import java.io.File
import java.time.Duration
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The cutout editor on the template component the app's start registers. */
@RunWith(RobolectricTestRunner::class)
class EditCutoutActivityTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 30 s; the assert fails with the awaited step's name once it passes.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // the screens hold their loading views a moment: let the main clock move on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun picture(): File {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "subject.png")
        val bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The red block spans x 20 to 39 and y 20 to 59, which is 20×40 centred on the 60×80
        // picture (centre 30, 40).
        for (x in 20 until 40) for (y in 20 until 60) bitmap.setPixel(x, y, Color.RED)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun aPhotoIsCutOutRefinedByBrushAndSaved() {
        val editor = Robolectric.buildActivity(EditCutoutActivity::class.java,
            Intent().putExtra("path", picture().absolutePath)).setup().get()
        waitFor("the template") { editor.findViewById<View>(R.id.edit_touch).visibility == View.VISIBLE }

        // the cutout button opens the brush screen on the photo's layer
        Thread.sleep(600) // buttons ignore taps within 500 ms of another tap
        editor.findViewById<View>(R.id.edit_cutout).performClick()
        // nextStartedActivityForResult takes the recorded start off the list, so the later save
        // check sees only the share start.
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(CutoutActivity::class.java.name, started.intent.component!!.className)
        // The editor must ask with request code 10002 and name the "front" layer for the brush
        // screen.
        assertEquals(10002, started.requestCode)
        assertEquals("front", started.intent.getStringExtra("cutout_edit_layer_id"))

        val brush = Robolectric.buildActivity(CutoutActivity::class.java, started.intent).setup().get()
        // The brush screen is ready only once its segment container holds a view and the loading
        // overlay is gone.
        waitFor("the brush view") {
            brush.findViewById<FrameLayout>(R.id.fl_segment_container).childCount > 0 &&
                brush.findViewById<View>(R.id.cl_loading_container).visibility == View.GONE
        }
        brush.findViewById<View>(R.id.editor_button_confirm).performClick()
        waitFor("the saved cutout") { brush.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(brush).resultCode)
        // The editor's touch view is still found after the brush screen closes with its result.
        assertNotNull(editor.findViewById<View>(R.id.edit_touch))

        Thread.sleep(600)
        editor.findViewById<View>(R.id.editor_button_save).performClick()
        waitFor("the share screen") {
            // an interstitial loaded by an earlier screen shows first; closing it goes on
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            // peek leaves the start recorded, so the next line can take the same one.
            shadowOf(editor).peekNextStartedActivityForResult() != null
        }
        val share = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        val saved = File(share.intent.getStringExtra("shareImagePath")!!).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
        // Height greater than width keeps the portrait shape of the 60×80 source.
        assertTrue(saved.width > 0 && saved.height > saved.width)
    }
}
