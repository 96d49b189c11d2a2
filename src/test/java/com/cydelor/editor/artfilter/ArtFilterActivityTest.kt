/*
 * Tests the art-filter screen on a 48×48 grey PNG passed as the "path" extra. A free style renders
 * and saves, a style tapped while another still renders wins, and a charged style stays behind an
 * overlay until the ad dialog is dismissed. open() waits for the three styles and lays the list
 * out so view holders exist; tap() clicks one and drains the main looper. The save steps wait out
 * the 500 ms tap guard, dismiss any showing dialog, and read the PNG handed to the share screen.
 */
package com.cydelor.editor.artfilter

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.fxeditor.R
import com.cydelor.fxeditor.share.ShareActivity
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import styletransfer.engine.core.render.api.StyleTransfer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtFilterActivityTest {

    /**
     * Polls with a 20 s deadline, and the assert names what was awaited once the deadline passes.
     * Each round sleeps 20 ms and then idles the main looper so posted results are delivered.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun open(): Pair<ArtFilterActivity, RecyclerView> {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "art.png")
        val source = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // PNG is lossless, so the saved centre pixel differs from Color.GRAY only if a style
        // changed it.
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(ArtFilterActivity::class.java,
            Intent().putExtra("path", picture.absolutePath)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_bottom)
        waitFor("the styles") { (list.adapter?.itemCount ?: 0) == 3 }
        // Without bounds the RecyclerView binds no children and findViewHolderForAdapterPosition
        // returns null. Measuring unspecified and laying out at 1080×300 gives it room for all
        // three items.
        list.measure(0, 0); list.layout(0, 0, 1080, 300)
        return activity to list
    }

    private fun tap(list: RecyclerView, position: Int) {
        // The !! fails the test if the position has no bound holder.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFreeStyleIsRenderedAndSaved() {
        val (activity, list) = open()
        tap(list, 0)
        val seekBar = activity.findViewById<View>(R.id.edit_seekbar)
        waitFor("the rendered style") { seekBar.visibility == View.VISIBLE }

        Thread.sleep(600) // the save button ignores taps within 500 ms of another tap
        activity.findViewById<View>(R.id.editor_button_save).performClick()
        waitFor("the share screen") {
            // an interstitial loaded by an earlier screen shows first; closing it goes on
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        // The extra must name a readable file, and its width of 48 shows the picture kept the
        // source size.
        val saved = File(share.intent.getStringExtra("shareImagePath")!!).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
        assertEquals(48, saved.width)
        assertNotEquals("the saved picture carries the style", Color.GRAY, saved.getPixel(24, 24))
    }

    /** A style tapped while another still renders is rendered once that one is done: ink, then at once mosaic, saves mosaic. */
    @Test
    fun aStyleTappedWhileAnotherRendersIsRenderedAfterIt() {
        val (activity, list) = open()
        // This click is not followed by idling, so the ink render has not been delivered when
        // mosaic is tapped just after.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.measure(0, 0); list.layout(0, 0, 1080, 300) // the list redrawn, the ink render not yet back
        tap(list, 1)
        val seekBar = activity.findViewById<View>(R.id.edit_seekbar)
        waitFor("the rendered style") { seekBar.visibility == View.VISIBLE }

        Thread.sleep(600)
        activity.findViewById<View>(R.id.editor_button_save).performClick()
        waitFor("the share screen") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        val share = shadowOf(activity).nextStartedActivityForResult
        val saved = File(share.intent.getStringExtra("shareImagePath")!!).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
        // The reference colours come from running StyleTransfer itself on a 1×1 grey bitmap for
        // each style.
        val gray = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val styled = { style: String -> StyleTransfer.applyStyle(activity, arrayOf(gray), style)[0].getPixel(0, 0) }
        // Sums the absolute RGB differences; channel gaps of 5, 4 and 2 (11) count as near, but 5,
        // 4 and 3 (12) do not.
        val near = { a: Int, b: Int -> Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12 }
        val shown = saved.getPixel(24, 24)
        // The saved pixel must match mosaic and not ink, so the later tap's render is the one
        // kept.
        assertTrue(Integer.toHexString(shown), near(shown, styled("mosaic")) && !near(shown, styled("ink")))
    }

    @Test
    fun aChargedStyleIsLockedUntilARewardAdIsWatched() {
        val (activity, list) = open()
        // Position 2 is the charged style: tapping it shows the lock overlay and hides Save.
        tap(list, 2)
        val overlay = activity.findViewById<View>(R.id.edit_display_overlay)
        val save = activity.findViewById<View>(R.id.editor_button_save)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, save.visibility)

        // No free use left: the video ad shows, and its reward unlocks and shows the style.
        overlay.findViewById<View>(R.id.tv_video_ad).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is taken as the video ad; dismissing it is what lets the reward unlock
        // the style.
        val ad = ShadowDialog.getLatestDialog()
        ad.dismiss()
        val seekBar = activity.findViewById<View>(R.id.edit_seekbar)
        waitFor("the unlocked style") { seekBar.visibility == View.VISIBLE }
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, save.visibility)
        // Unlocking starts no other screen, so nothing was recorded as started for a result.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
