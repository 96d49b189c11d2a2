/*
 * Opens the cutout editor on a 40×60 grey PNG and waits until the current edit cell has a mask
 * path. It then builds the blur screen from an intent on the editor and checks its list holds five
 * entries. Finally it picks the first entry and confirms with RESULT_OK. The cell is read through
 * ComponentFactory's shared component, not through any intent extra.
 */
package com.cydelor.editor.stroke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.calnonex.component.base.ComponentFactory
import com.cydelor.editor.cutout.EditCutoutActivity
import com.cydelor.fxeditor.R
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The blur screen on the cut-out layer of a template the component editor has open. */
@RunWith(RobolectricTestRunner::class)
class BlurActivityTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun theBackgroundIsBlurredWithAShapeAndSaved() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "portrait.png")
        val bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val editor = Robolectric.buildActivity(EditCutoutActivity::class.java,
            Intent().putExtra("path", photo.absolutePath)).setup().get()
        val component = ComponentFactory.instance.melleZaComponent!!
        // isNullOrEmpty covers both a missing cell (through ?.) and a mask path not yet set, so
        // polling continues in either case.
        waitFor("the cut-out layer") { !component.getCurrentEditCellView()?.maskBitmapPath.isNullOrEmpty() }

        val blur = Robolectric.buildActivity(BlurActivity::class.java, Intent(editor, BlurActivity::class.java)).setup().get()
        // The blur display counts as ready once it holds a child view.
        waitFor("the blur view") { blur.findViewById<FrameLayout>(R.id.edit_display).childCount > 0 }
        val list = blur.findViewById<RecyclerView>(R.id.rv_bottom)
        list.measure(0, 0); list.layout(0, 0, 1080, 300)
        // The five entries are expected as soon as the list is laid out, with no wait.
        assertEquals(5, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the first shape is done once the mask view is hidden.
        waitFor("the round blur") { blur.findViewById<View>(R.id.iv_mask).visibility == View.GONE }

        blur.findViewById<View>(R.id.editor_button_confirm).performClick()
        waitFor("the saved blur") { blur.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(blur).resultCode)
    }
}
