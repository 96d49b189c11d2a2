package com.cydelor.editor.stroke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.cutout.CutoutActivity
import com.cydelor.editor.filter.FilterActivity
import com.cydelor.editor.view.EditComponentsBottom
import com.cydelor.fxeditor.R
import com.cydelor.fxeditor.share.ShareActivity
import com.cydelor.fxeditor.screen
import com.cydelor.fxeditor.stroke
import com.cydelor.fxeditor.touch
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The stroke editor as the gallery starts it ("stroke" entry: prefer the stroke tab). */
@RunWith(RobolectricTestRunner::class)
class EditComponentActivityTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun picture(): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "subject.png")
        val bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        for (x in 20 until 40) for (y in 20 until 60) bitmap.setPixel(x, y, Color.RED)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun laidOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved pixels as on a device
    fun aStrokeAndAFilterArePickedAndTheEditSaved() {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditComponentActivity::class.java)
            .putExtra("component_prefer_function_id", 2)
            .putExtra("path", picture().absolutePath)
        val editor = Robolectric.buildActivity(EditComponentActivity::class.java, intent).setup().get()
        val tabs = editor.findViewById<EditComponentsBottom>(R.id.edit_bottom_tab)
        waitFor("the template and tabs") { tabs.visibility == View.VISIBLE }
        assertEquals(2, tabs.mCurrentTab)

        // the stroke tab puts the stroke panel under the picture
        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_stroke).performClick()
        val content = editor.findViewById<FrameLayout>(R.id.edit_bottom_content)
        waitFor("the stroke panel") { content.childCount == 1 }
        val panel = content.getChildAt(0) as StrokeView

        // style S02 (free): the stroke width bar shows
        val styles = panel.findViewById<RecyclerView>(R.id.rv_component_bottom)
        laidOut(panel)
        styles.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.edit_seekbar).visibility)

        // the filter tab's screen: Mono (after Warm and Cool) comes back onto the layer
        pickFilter(editor, tabs, 2)

        Thread.sleep(600) // buttons ignore taps within 500 ms of another tap
        editor.findViewById<View>(R.id.editor_button_save).performClick()
        waitFor("the share screen") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            shadowOf(editor).peekNextStartedActivityForResult() != null
        }
        val share = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        val saved = BitmapFactory.decodeFile(share.intent.getStringExtra("shareImagePath"))
        assertTrue(saved.width > 0 && saved.height > saved.width)
        // the red subject in the middle is saved as the screen shows it, greyed by Mono
        val middle = saved.getPixel(saved.width / 2, saved.height / 2)
        assertTrue("greyed: ${Integer.toHexString(middle)}", Color.red(middle) < 200 && Color.green(middle) > 20)
    }

    @Test
    fun aBackgroundIsPickedAndTheBlurAndFilterTabsOpenTheirScreens() {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditComponentActivity::class.java)
            .putExtra("path", picture().absolutePath)
        val editor = Robolectric.buildActivity(EditComponentActivity::class.java, intent).setup().get()
        val tabs = editor.findViewById<EditComponentsBottom>(R.id.edit_bottom_tab)
        waitFor("the template and tabs") { tabs.visibility == View.VISIBLE }

        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_background).performClick()
        val content = editor.findViewById<FrameLayout>(R.id.edit_bottom_content)
        waitFor("the background panel") { content.childCount == 1 }
        val list = content.getChildAt(0).findViewById<RecyclerView>(R.id.rv_component_bottom)
        waitFor("the backgrounds") { (list.adapter?.itemCount ?: 0) > 2 }
        laidOut(content.getChildAt(0))
        // a bundled background (its own thumbnail) after the "None" and custom entries
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(2, (list.adapter as ResourceAdapter).selectedPosition)

        // blur and filter are screens of their own
        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_blur).performClick()
        assertEquals(BlurActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_filter).performClick()
        assertEquals(FilterActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
    }

    /** The filter tab's screen: the filter at [position] is confirmed and comes back onto the layer. */
    private fun pickFilter(editor: Activity, tabs: EditComponentsBottom, position: Int) {
        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_filter).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterActivity::class.java, started.intent).setup().get()
        val list = filter.findViewById<RecyclerView>(R.id.rv_bottom)
        waitFor("the filters") { (list.adapter?.itemCount ?: 0) > position }
        list.measure(0, 0); list.layout(0, 0, 1080, 300)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        filter.findViewById<View>(R.id.editor_button_confirm).performClick()
        waitFor("the filtered layer") { filter.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** A filter that comes back leaves the layer's photo in use: the brush screen opens on it and its confirm closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // bitmaps as on a device: a recycled one can't be drawn or copied
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aReturnedFilterIsShownAndTheBrushCutoutConfirmed() {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditComponentActivity::class.java)
            .putExtra("component_prefer_function_id", 2)
            .putExtra("path", picture().absolutePath)
        val editor = Robolectric.buildActivity(EditComponentActivity::class.java, intent).setup().get()
        val tabs = editor.findViewById<EditComponentsBottom>(R.id.edit_bottom_tab)
        waitFor("the template and tabs") { tabs.visibility == View.VISIBLE }

        // the background panel is open when the filter comes back
        laidOut(tabs)
        tabs.findViewById<View>(R.id.component_edit_background).performClick()
        val content = editor.findViewById<FrameLayout>(R.id.edit_bottom_content)
        waitFor("the background panel") { content.childCount == 1 }
        pickFilter(editor, tabs, 0)

        Thread.sleep(600) // buttons ignore taps within 500 ms of another tap
        touch(editor, editor.findViewById(R.id.edit_cutout))
        val cutout = shadowOf(editor).nextStartedActivityForResult
        assertEquals(CutoutActivity::class.java.name, cutout.intent.component!!.className)
        val brush = Robolectric.buildActivity(CutoutActivity::class.java, cutout.intent).setup().get()
        waitFor("the brush view") {
            brush.findViewById<FrameLayout>(R.id.fl_segment_container).childCount > 0 &&
                brush.findViewById<View>(R.id.cl_loading_container).visibility == View.GONE
        }
        // brush → eraser → brush, then confirm, each by a finger on the laid-out screen
        val (paint, rubber) = brush.findViewById<View>(R.id.tv_edit_cutout_paint_brush) to brush.findViewById<View>(R.id.tv_edit_cutout_rubber)
        touch(brush, rubber)
        assertTrue(rubber.isSelected && !paint.isSelected)
        touch(brush, paint)
        assertTrue(paint.isSelected && !rubber.isSelected)
        // the whole picture fitted in the middle; where the mask keeps it, it shows under the mask's yellow
        val view = brush.findViewById<View>(R.id.fl_segment_container)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val scale = minOf(view.width / 60f, view.height / 80f)
        val place = { x: Int, y: Int -> at[0] + view.width / 2f + (x - 30) * scale to at[1] + view.height / 2f + (y - 40) * scale }
        val kept = { x: Int, y: Int -> place(x, y).let { (wx, wy) -> screen(brush).getPixel(wx.toInt(), wy.toInt()) }.let { Color.green(it) > Color.blue(it) + 40 } }
        assertTrue(kept(22, 22) && kept(37, 57) && !kept(10, 30) && !kept(50, 70))
        // an eraser stroke across the subject takes that part out; undo puts it back, redo takes it out again
        touch(brush, rubber)
        stroke(brush, place(10, 30), place(30, 30), place(50, 30))
        assertTrue(!kept(30, 30) && kept(30, 50))
        val (undo, redo) = brush.findViewById<View>(R.id.iv_cutout_pre) to brush.findViewById<View>(R.id.iv_cutout_next)
        touch(brush, undo)
        assertTrue(kept(30, 30))
        touch(brush, redo)
        assertTrue(!kept(30, 30))
        // a brush stroke over the background adds it
        touch(brush, paint)
        stroke(brush, place(10, 70), place(50, 70))
        assertTrue(kept(30, 70) && !kept(30, 75))
        touch(brush, brush.findViewById(R.id.editor_button_confirm))
        waitFor("the saved cutout") { brush.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(brush).resultCode)

        // back in the editor, a bundled background picked by finger shows through the erased band of the cutout
        shadowOf(editor).receiveResult(cutout.intent, Activity.RESULT_OK, shadowOf(brush).resultIntent)
        screen(editor)
        val backgrounds = content.getChildAt(0).findViewById<RecyclerView>(R.id.rv_component_bottom)
        touch(editor, backgrounds.findViewHolderForAdapterPosition(2)!!.itemView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val front = editor.window.decorView.findViewWithTag<View>("front")
        val corner = IntArray(2).also { front.getLocationInWindow(it) }
        val fill = maxOf(front.width / 60f, front.height / 80f) // the cell crops the picture to fill it
        val shown = { x: Int, y: Int -> screen(editor).getPixel((corner[0] + front.width / 2f + (x - 30) * fill).toInt(), (corner[1] + front.height / 2f + (y - 40) * fill).toInt()) }
        val bundled = { c: Int -> Color.blue(c) > Color.red(c) + 40 }
        assertTrue(bundled(shown(30, 30)) && Color.red(shown(30, 50)) > 200 && bundled(shown(50, 50)))
    }
}
