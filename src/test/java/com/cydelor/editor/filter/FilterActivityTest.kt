/*
 * Opens the cutout editor on a 40×40 grey PNG and builds the filter screen from an intent whose
 * context is the editor. It picks the first of three filters and confirms. It checks the result
 * extras and that the current edit cell's front image now holds a different 40-px bitmap. The
 * layer is reached through ComponentFactory's shared component, which the editor fills before the
 * filter screen reads it, so the editor must be set up first.
 */
package com.cydelor.editor.filter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.calnonex.component.base.ComponentFactory
import com.cydelor.editor.cutout.EditCutoutActivity
import com.cydelor.fxeditor.R
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The filter screen on the layer of a template the component editor has open. */
@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun aFilterIsAppliedToTheLayerAndReturned() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "layer.png")
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val editor = Robolectric.buildActivity(EditCutoutActivity::class.java,
            Intent().putExtra("path", photo.absolutePath)).setup().get()
        waitFor("the template") { editor.findViewById<View>(R.id.edit_touch).visibility == View.VISIBLE }

        // The !! fails the test if no component or edit cell exists yet.
        val layer = ComponentFactory.instance.melleZaComponent!!.getCurrentEditCellView()!!
        // as? yields null when the drawable is not a BitmapDrawable, and the later assertNotSame
        // then passes for any shown bitmap.
        val before = ((layer.frontStaticImageView as ImageView).drawable as? BitmapDrawable)?.bitmap
        val filter = Robolectric.buildActivity(FilterActivity::class.java, Intent(editor, FilterActivity::class.java)).setup().get()
        val list = filter.findViewById<RecyclerView>(R.id.rv_bottom)
        waitFor("the filters") { (list.adapter?.itemCount ?: 0) == 3 }
        // Laying out the list gives it bounds so position 0 has a holder to click.
        list.measure(0, 0); list.layout(0, 0, 1080, 300)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The seek bar shows right after the click, with no wait.
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.edit_seekbar).visibility)

        filter.findViewById<View>(R.id.editor_button_confirm).performClick()
        waitFor("the filtered layer") { filter.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        val result = shadowOf(filter).resultIntent
        assertTrue(result.getStringExtra("component_filter_path")!!.endsWith("Warm"))
        // The default of 0f makes the check fail if the strength extra is missing.
        assertEquals(0.5f, result.getFloatExtra("component_filter_strength", 0f))
        val shown = ((layer.frontStaticImageView as ImageView).drawable as BitmapDrawable).bitmap
        // assertNotSame compares identity, not pixels: the layer must hold a new bitmap object.
        assertNotSame("the layer shows the filtered picture", before, shown)
        assertEquals(40, shown.width)
    }
}
