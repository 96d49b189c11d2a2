package com.cydelor.editor.stroke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The stroke and cutout editor as the gallery starts it (its "stroke" entry prefers the stroke tab, "cutout" the spiral tab). */
@RunWith(RobolectricTestRunner::class)
class EditComponentActivityTest {
    private val BLUE = 0xFF2828DC.toInt()
    private val RED = 0xFFDC2828.toInt()
    /** The second bundled background (#26A69A). */
    private val teal = { c: Int -> Color.green(c) > Color.red(c) + 80 && Color.green(c) > 120 }
    private val red = { c: Int -> Color.red(c) > 200 && Color.green(c) < 70 && Color.blue(c) < 70 }
    private val mono = { c: Int -> Color.red(c) in 140..175 && Color.green(c) in 50..85 } // #DC2828 → #9D4343

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** A photo of [back], its middle third across and half down of [front]. */
    private fun picture(width: Int = 60, height: Int = 80, back: Int = Color.GRAY, front: Int = Color.RED): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "subject.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(back) }
        for (x in width / 3 until width * 2 / 3) for (y in height / 4 until height * 3 / 4) bitmap.setPixel(x, y, front)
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
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aStrokeAndAFilterArePickedAndTheEditSaved() {
        val (editor, tabs) = cutoutEditor(picture(), 2)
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

        // the red subject in the middle is saved as the screen shows it, greyed by Mono
        val middle = saved(editor, 60, 80)(30, 40)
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

    /** The filter tab's screen, opened and used by finger: the filter at [position] is confirmed and comes back onto the layer. */
    private fun pickFilter(editor: Activity, tabs: EditComponentsBottom, position: Int) {
        screen(editor) // the tabs bound anew
        touch(editor, tabs.findViewById(R.id.component_edit_filter))
        val started = shadowOf(editor).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterActivity::class.java, started.intent).setup().get()
        val list = filter.findViewById<RecyclerView>(R.id.rv_bottom)
        waitFor("the filters") { (list.adapter?.itemCount ?: 0) > position }
        screen(filter)
        touch(filter, list.findViewHolderForAdapterPosition(position)!!.itemView)
        touch(filter, filter.findViewById(R.id.editor_button_confirm))
        waitFor("the filtered layer") { filter.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** Confirm on the filter tab's screen with no filter picked closes it without a result, the photo shown unfiltered. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theFilterScreenConfirmedWithNoFilterPickedLeavesThePhoto() {
        val (editor, tabs) = cutoutEditor(picture(480, 640, BLUE, RED))
        screen(editor)
        touch(editor, tabs.findViewById(R.id.component_edit_filter))
        val started = shadowOf(editor).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterActivity::class.java, started.intent).setup().get()
        val list = filter.findViewById<RecyclerView>(R.id.rv_bottom)
        waitFor("the filters") { (list.adapter?.itemCount ?: 0) > 0 }
        screen(filter)
        touch(filter, filter.findViewById(R.id.editor_button_confirm))
        waitFor("the filter screen closed") { filter.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(red(shown(editor, 480, 640)(240, 320)))
    }

    /** The editor as the gallery's cutout entry (or the entry of [function]) opens it on [photo], once its tabs show; with its controller. */
    private fun cutoutEditor(photo: File, function: Int = 0): Triple<EditComponentActivity, EditComponentsBottom, ActivityController<EditComponentActivity>> {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditComponentActivity::class.java)
            .putExtra("component_prefer_function_id", function)
            .putExtra("path", photo.absolutePath)
        val controller = Robolectric.buildActivity(EditComponentActivity::class.java, intent).setup()
        val tabs = controller.get().findViewById<EditComponentsBottom>(R.id.edit_bottom_tab)
        waitFor("the template and tabs") { tabs.visibility == View.VISIBLE }
        return Triple(controller.get(), tabs, controller)
    }

    /** The background panel's list, opened by a finger on its tab, once its backgrounds are listed. */
    private fun backgrounds(editor: Activity, tabs: EditComponentsBottom): RecyclerView {
        touch(editor, tabs.findViewById(R.id.component_edit_background))
        val content = editor.findViewById<FrameLayout>(R.id.edit_bottom_content)
        waitFor("the background panel") { content.childCount == 1 }
        val list = content.getChildAt(0).findViewById<RecyclerView>(R.id.rv_component_bottom)
        waitFor("the backgrounds") { (list.adapter?.itemCount ?: 0) > 3 }
        screen(editor)
        return list
    }

    /** The brush screen that the editor's cutout button opens (by a finger), once it shows the picture; with the request. */
    private fun openBrush(editor: Activity): Pair<Intent, CutoutActivity> {
        touch(editor, editor.findViewById(R.id.edit_cutout))
        val cutout = shadowOf(editor).nextStartedActivityForResult
        assertEquals(CutoutActivity::class.java.name, cutout.intent.component!!.className)
        val brush = Robolectric.buildActivity(CutoutActivity::class.java, cutout.intent).setup().get()
        waitFor("the brush view") {
            brush.findViewById<FrameLayout>(R.id.fl_segment_container).childCount > 0 &&
                brush.findViewById<View>(R.id.cl_loading_container).visibility == View.GONE
        }
        return cutout.intent to brush
    }

    /** Cancel on the brush screen by a finger, and its result back in the editor. */
    private fun cancelBrush(editor: Activity, request: Intent, brush: Activity) {
        touch(brush, brush.findViewById(R.id.editor_button_cancel))
        waitFor("the brush screen closed") { brush.isFinishing }
        shadowOf(editor).receiveResult(request, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** The window point of the photo's pixel (x, y) on the brush screen (or its view [id]), which fits a [width]×[height] photo whole in the middle. */
    private fun onBrush(brush: Activity, width: Int, height: Int, id: Int = R.id.fl_segment_container): (Int, Int) -> Pair<Float, Float> {
        val view = brush.findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val scale = minOf(view.width / width.toFloat(), view.height / height.toFloat())
        return { x, y -> at[0] + view.width / 2f + (x - width / 2f) * scale to at[1] + view.height / 2f + (y - height / 2f) * scale }
    }

    /** Whether the brush screen shows the photo's pixel (x, y) under the mask's yellow (kept in the cutout). */
    private fun kept(brush: Activity, place: (Int, Int) -> Pair<Float, Float>, x: Int, y: Int): Boolean =
        place(x, y).let { (wx, wy) -> screen(brush).getPixel(wx.toInt(), wy.toInt()) }.let { Color.green(it) > Color.blue(it) + 40 }

    /** The colour of a [width]×[height] photo's pixel (x, y) in [picture], whose [inside] a cell fills with it, cropped to fill. */
    private fun colours(picture: Bitmap, inside: Rect, width: Int, height: Int): (Int, Int) -> Int {
        val fill = maxOf(inside.width() / width.toFloat(), inside.height() / height.toFloat())
        return { x, y -> picture.getPixel((inside.exactCenterX() + (x - width / 2f) * fill).toInt(), (inside.exactCenterY() + (y - height / 2f) * fill).toInt()) }
    }

    /** The photo's colours on the editor's drawn screen, in its front cell. */
    private fun shown(editor: Activity, width: Int, height: Int): (Int, Int) -> Int {
        val front = editor.window.decorView.findViewWithTag<View>("front")
        val at = IntArray(2).also { front.getLocationInWindow(it) }
        return colours(screen(editor), Rect(at[0], at[1], at[0] + front.width, at[1] + front.height), width, height)
    }

    /** The photo's colours in the picture that Save (tapped by a finger) hands to the share screen. */
    private fun saved(editor: Activity, width: Int, height: Int): (Int, Int) -> Int {
        touch(editor, editor.findViewById(R.id.editor_button_save))
        waitFor("the share screen") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
            shadowOf(editor).peekNextStartedActivityForResult() != null
        }
        val share = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        val saved = BitmapFactory.decodeFile(share.intent.getStringExtra("shareImagePath"))
        return colours(saved, Rect(0, 0, saved.width, saved.height), width, height)
    }

    /**
     * A filter that comes back is the layer's picture: the brush screen opens on it, and its confirmed cutout shows the
     * filter over a background; a second filter replaces the first rather than stacking on it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // bitmaps as on a device: a recycled one can't be drawn or copied
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aReturnedFilterIsShownAndTheBrushCutoutConfirmed() {
        val (editor, tabs) = cutoutEditor(picture(front = RED), 2)

        // the background panel is open when the filter comes back
        val backgrounds = backgrounds(editor, tabs)
        pickFilter(editor, tabs, 2)

        val (cutout, brush) = openBrush(editor)
        // brush → eraser → brush, then confirm, each by a finger on the laid-out screen
        val (paint, rubber) = brush.findViewById<View>(R.id.tv_edit_cutout_paint_brush) to brush.findViewById<View>(R.id.tv_edit_cutout_rubber)
        touch(brush, rubber)
        assertTrue(rubber.isSelected && !paint.isSelected)
        touch(brush, paint)
        assertTrue(paint.isSelected && !rubber.isSelected)
        // the whole picture fitted in the middle; where the mask keeps it, it shows under the mask's yellow
        val place = onBrush(brush, 60, 80)
        val kept = { x: Int, y: Int -> kept(brush, place, x, y) }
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

        // back in the editor, a bundled background picked by finger shows through the erased band of the Mono cutout
        shadowOf(editor).receiveResult(cutout, Activity.RESULT_OK, shadowOf(brush).resultIntent)
        screen(editor)
        touch(editor, backgrounds.findViewHolderForAdapterPosition(2)!!.itemView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val bundled = { c: Int -> Color.blue(c) > Color.red(c) + 40 }
        for (colour in listOf(shown(editor, 60, 80), saved(editor, 60, 80))) {
            assertTrue("${Integer.toHexString(colour(30, 30))} ${Integer.toHexString(colour(30, 50))}",
                bundled(colour(30, 30)) && mono(colour(30, 50)) && bundled(colour(50, 50)))
        }
        // Warm then warms the photo's red, not the Mono one (Warm on #9D4343 gives #B7473C)
        pickFilter(editor, tabs, 0)
        for (colour in listOf(shown(editor, 60, 80), saved(editor, 60, 80))) {
            assertTrue(Integer.toHexString(colour(30, 50)), Color.red(colour(30, 50)) > 225 && Color.green(colour(30, 50)) < 55)
        }
    }

    /**
     * The filter shows and is saved whichever comes first, it or a background: on a blue photo with a red middle, a
     * background (teal) and then Mono show the Mono photo (the background back to none), also once the brush screen is
     * opened and cancelled; a background picked after
     * Mono shows around the Mono subject, saved as shown, the photo cropped to fill (its subject's left edge where the screen has it).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aFilterShowsAndIsSavedBeforeAndAfterABackground() {
        val (editor, tabs) = cutoutEditor(picture(480, 640, BLUE, RED))
        val backgrounds = backgrounds(editor, tabs)
        touch(editor, backgrounds.findViewHolderForAdapterPosition(3)!!.itemView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val before = shown(editor, 480, 640)
        assertTrue(teal(before(100, 80)) && red(before(240, 320)))

        pickFilter(editor, tabs, 2)
        // the brush screen, opened and cancelled, leaves Mono
        openBrush(editor).let { (cutout, brush) -> cancelBrush(editor, cutout, brush) }
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
            val (subject, around) = colour(240, 320) to colour(100, 80)
            assertTrue("${Integer.toHexString(subject)} ${Integer.toHexString(around)}", mono(subject) && !teal(around) && Color.blue(around) > Color.red(around))
        }

        touch(editor, backgrounds.findViewHolderForAdapterPosition(3)!!.itemView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
            val (subject, around) = colour(240, 320) to colour(100, 80)
            assertTrue("${Integer.toHexString(subject)} ${Integer.toHexString(around)}", mono(subject) && teal(around) && mono(colour(170, 320)))
        }
    }

    /**
     * The brush screen keeps a confirmed erase, and its Cancel keeps the cutout: over a picked background (teal), an
     * eraser stroke across the photo's row at 45% of its height is confirmed and still out when the brush screen opens
     * again; a brush stroke there and Cancel leave the cutout over the background on the screen and in the saved picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun anEraseIsKeptWhenTheBrushScreenOpensAgainAndItsCancelKeepsTheCutout() {
        val (editor, tabs) = cutoutEditor(picture(480, 640, BLUE, RED))
        touch(editor, backgrounds(editor, tabs).findViewHolderForAdapterPosition(3)!!.itemView)
        val (cutout, brush) = openBrush(editor)
        val place = onBrush(brush, 480, 640)
        touch(brush, brush.findViewById(R.id.tv_edit_cutout_rubber))
        stroke(brush, place(60, 288), place(240, 288), place(420, 288))
        assertTrue(!kept(brush, place, 240, 288) && kept(brush, place, 240, 400))
        touch(brush, brush.findViewById(R.id.editor_button_confirm))
        waitFor("the saved cutout") { brush.isFinishing }
        shadowOf(editor).receiveResult(cutout, Activity.RESULT_OK, shadowOf(brush).resultIntent)

        val (again, reopened) = openBrush(editor)
        val at = onBrush(reopened, 480, 640)
        assertTrue("the erase is still out", !kept(reopened, at, 240, 288) && kept(reopened, at, 240, 400))
        stroke(reopened, at(60, 560), at(420, 560))
        cancelBrush(editor, again, reopened)
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
            assertTrue("${Integer.toHexString(colour(240, 288))} ${Integer.toHexString(colour(240, 400))} ${Integer.toHexString(colour(240, 560))}",
                teal(colour(240, 288)) && red(colour(240, 400)) && teal(colour(240, 560)) && teal(colour(100, 80)))
        }
    }

    /** [editor] closed as a user closes it, then destroyed: by the system back and a finger on the quit dialog's yes, or by Save and the share screen's home. */
    private fun leave(editor: Activity, controller: ActivityController<*>, byBack: Boolean) {
        val closeAd = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss() }
        if (byBack) {
            for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) editor.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            shadowOf(Looper.getMainLooper()).idle()
            val yes = ShadowDialog.getLatestDialog().findViewById<View>(R.id.alter_dialog_confirm)
            val at = IntArray(2).also { yes.getLocationInWindow(it) }
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                yes.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + yes.width / 2f, at[1] + yes.height / 2f, 0))
        } else {
            touch(editor, editor.findViewById(R.id.editor_button_save))
            waitFor("the share screen") { closeAd(); shadowOf(editor).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(editor).nextStartedActivityForResult.intent
            val share = Robolectric.buildActivity(ShareActivity::class.java, asked).setup().get()
            touch(share, share.findViewById(R.id.share_camera_image))
            waitFor("the share screen closed") { closeAd(); share.isFinishing }
            shadowOf(editor).receiveResult(asked, shadowOf(share).resultCode, shadowOf(share).resultIntent)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("closed", editor.isFinishing)
        controller.pause().stop().destroy()
    }

    /**
     * Each photo gets its own cut, through the cutout entry (the editor before left by Back) and the stroke entry (left by
     * Save and home): on a blue photo with a red middle, then one with its red subject at the top left, Mono and a
     * picked background (teal) show and save the Mono subject with teal around it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aPhotoOpenedAfterAnotherGetsItsOwnCut() {
        val second = File(RuntimeEnvironment.getApplication().cacheDir, "second.png")
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(BLUE) }
        for (x in 40 until 200) for (y in 40 until 240) bitmap.setPixel(x, y, RED)
        FileOutputStream(second).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for ((function, byBack) in listOf(0 to true, 2 to false)) {
            for ((photo, subject, around) in listOf(Triple(picture(480, 640, BLUE, RED), 240 to 320, 120 to 140), Triple(second, 120 to 140, 240 to 320))) {
                val (editor, tabs, controller) = cutoutEditor(photo, function)
                pickFilter(editor, tabs, 2)
                touch(editor, backgrounds(editor, tabs).findViewHolderForAdapterPosition(3)!!.itemView)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
                for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
                    val (s, a) = colour(subject.first, subject.second) to colour(around.first, around.second)
                    assertTrue("$function $byBack ${photo.name}: ${Integer.toHexString(s)} ${Integer.toHexString(a)}", mono(s) && teal(a) && teal(colour(400, 560)))
                }
                leave(editor, controller, byBack)
            }
        }
    }

    /**
     * A stroke style and a colour picked by finger outline the subject: green (#4CAF50) just outside its edge, the
     * photo's blue further out and its red inside, on the screen and saved; None takes the outline off.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aStrokeStyleAndColourOutlineTheSubjectAndNoneTakesItOff() {
        val (editor, tabs) = cutoutEditor(picture(480, 640, BLUE, RED), 2)
        touch(editor, tabs.findViewById(R.id.component_edit_stroke))
        val panel = editor.findViewById<FrameLayout>(R.id.edit_bottom_content).also { p -> waitFor("the stroke panel") { p.childCount == 1 } }
        val styles = panel.findViewById<RecyclerView>(R.id.rv_component_bottom)
        screen(editor)
        touch(editor, styles.findViewHolderForAdapterPosition(2)!!.itemView) // S02
        touch(editor, panel.findViewById(R.id.stroke_color_view))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // the colour page slides in
        touch(editor, (panel.findViewById<FrameLayout>(R.id.stroke_edge_resources).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(5)!!.itemView)
        val green = { c: Int -> Color.green(c) > Color.red(c) + 60 && Color.green(c) > Color.blue(c) + 60 }
        waitFor("the outline") { green(shown(editor, 480, 640)(240, 154)) }
        // the subject spans rows 160 to 479: its edges 6 pixels out are green, 60 out blue
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
            val hex = listOf(154, 485, 100, 320).map { Integer.toHexString(colour(240, it)) }
            assertTrue("$hex", green(colour(240, 154)) && green(colour(240, 485)) && !green(colour(240, 100)) && red(colour(240, 320)))
        }
        touch(editor, panel.findViewById(R.id.iv_quit))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        touch(editor, styles.findViewHolderForAdapterPosition(0)!!.itemView) // None
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) assertTrue(!green(colour(240, 154)) && !green(colour(240, 485)))
    }

    /**
     * Spirals on the spiral tab, tapped by a finger: a package the server refuses leaves the photo as it was; the
     * bundled 41066 and then a served one (downloaded) each draw the subject between their parts, the second replacing
     * the first: the below part (purple, then green) around the subject, the above part (an orange, then a yellow band) over it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aServedSpiralIsDownloadedAndDrawnAroundTheSubject() {
        val server = contentserver.ContentServer.start()
        val part = { colour: Int, rows: IntRange -> java.io.ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).apply { for (y in rows) for (x in 0..35) setPixel(x, y, colour) }
                .compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray() }
        server.zip("/files/ring.zip", mapOf("ring/below/thumb.png" to part(Color.GREEN, 0..63), "ring/above/thumb.png" to part(Color.YELLOW, 29..34)))
        server.put(contentserver.ContentServer.RES_GROUPS + "/3", listOf(mapOf("groupName" to "Neon", "resourceList" to listOf("ring", "gone").map {
            mapOf("resShowName" to it, "chargeLevel" to "1", "packageUrl" to "https://files.example/files/$it.zip", "v1PreviewUrl" to "https://files.example/$it.png") })))
        val (editor, tabs) = cutoutEditor(picture(480, 640, BLUE, RED))
        touch(editor, tabs.findViewById(R.id.component_edit_spiral))
        val content = editor.findViewById<FrameLayout>(R.id.edit_bottom_content)
        waitFor("the spiral panel") { content.childCount == 1 }
        val list = content.getChildAt(0).findViewById<RecyclerView>(R.id.rv_component_bottom)
        waitFor("the served spirals") { (list.adapter?.itemCount ?: 0) == 3 } // the bundled 41066, ring, gone
        val tap = { position: Int -> screen(editor); touch(editor, list.findViewHolderForAdapterPosition(position)!!.itemView) }
        tap(2)
        waitFor("the refused package's toast") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == editor.getString(R.string.str_cutout_load_failed) }
        shown(editor, 480, 640).let { assertTrue(Color.blue(it(100, 80)) > 200 && red(it(240, 320))) }

        val (purple, orange) = { c: Int -> Color.red(c) in 120..160 && Color.blue(c) > 150 } to { c: Int -> Color.red(c) > 230 && Color.green(c) in 120..160 }
        tap(0)
        shown(editor, 480, 640).let { assertTrue(purple(it(100, 80)) && red(it(240, 400)) && orange(it(240, 230))) }
        val (green, yellow) = { c: Int -> Color.green(c) > 200 && Color.red(c) < 70 } to { c: Int -> Color.green(c) > 200 && Color.red(c) > 200 && Color.blue(c) < 70 }
        tap(1)
        waitFor("the downloaded spiral") { green(shown(editor, 480, 640)(100, 80)) }
        for (colour in listOf(shown(editor, 480, 640), saved(editor, 480, 640))) {
            val (around, subject, band) = Triple(colour(100, 80), colour(240, 230), colour(240, 320))
            assertTrue("${Integer.toHexString(around)} ${Integer.toHexString(subject)} ${Integer.toHexString(band)}", green(around) && red(subject) && yellow(band))
        }
    }

    /** The Blur tab's screen by finger: the shape at [shape] picked (then the eraser and [erase] on the screen) and confirmed, or with none Cancel; its result back in the editor. */
    private fun blur(editor: Activity, tabs: EditComponentsBottom, shape: Int?, erase: ((Activity) -> Unit)? = null) {
        screen(editor)
        touch(editor, tabs.findViewById(R.id.component_edit_blur))
        val started = shadowOf(editor).nextStartedActivityForResult
        val blur = Robolectric.buildActivity(BlurActivity::class.java, started.intent).setup().get()
        waitFor("the blur view") { blur.findViewById<FrameLayout>(R.id.edit_display).childCount > 0 }
        if (shape != null) {
            touch(blur, blur.findViewById<RecyclerView>(R.id.rv_bottom).findViewHolderForAdapterPosition(shape)!!.itemView)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            waitFor("the blurred shape") { blur.findViewById<View>(R.id.iv_mask).visibility == View.GONE }
        }
        erase?.let { touch(blur, blur.findViewById<RecyclerView>(R.id.rv_bottom).findViewHolderForAdapterPosition(4)!!.itemView); it(blur) }
        touch(blur, blur.findViewById(if (shape != null) R.id.editor_button_confirm else R.id.editor_button_cancel))
        waitFor("the blur screen closed") { blur.isFinishing }
        shadowOf(editor).receiveResult(started.intent, shadowOf(blur).resultCode, shadowOf(blur).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * A shape confirmed on the blur screen blurs the background on the screen and in the saved picture, the subject sharp;
     * its Cancel leaves the editor as it was, and an eraser stroke leaves its band sharp. A 600×1000 photo, faint vertical
     * stripes (4 px) around a red middle, from the stroke entry.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aConfirmedBlurIsShownAndSavedAndItsCancelLeavesTheEditor() {
        val (w, h) = 600 to 1000
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "stripes.png")
        val pixels = IntArray(w * h) { val (x, y) = it % w to it / w
            if (x in w / 3 until w * 2 / 3 && y in h / 4 until h * 3 / 4) RED else if (x / 4 % 2 == 0) 0xFF707070.toInt() else 0xFF888888.toInt() }
        FileOutputStream(photo).use { Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (editor, tabs) = cutoutEditor(photo, 2)
        // the stripes' contrast along a background row; the subject red, its edge a drop within two pixels (a blur's is a ramp)
        val row = { colour: (Int, Int) -> Int -> (w * 3 / 16 until w / 4).map { colour(it, h / 8) } }
        val contrast = { colour: (Int, Int) -> Int -> row(colour).map { Color.green(it) }.let { it.max() - it.min() } }
        val sharp = { colour: (Int, Int) -> Int ->
            red(colour(w / 2, h / 2)) && (w / 4 until w / 2).map { Color.green(colour(it, h / 2)) }.windowed(3) { it[0] - it[2] }.max() > 35 }
        val before = shown(editor, w, h)
        assertTrue("stripes: ${contrast(before)}", contrast(before) > 15 && sharp(before))

        blur(editor, tabs, null)
        assertEquals(row(before), row(shown(editor, w, h)))
        // an eraser stroke across the background near the bottom takes the blur off there, on the blur screen too
        val band = { colour: (Int, Int) -> Int -> (w * 3 / 16 until w / 4).map { Color.green(colour(it, h * 7 / 8)) }.let { it.max() - it.min() } }
        var onBlur: (Int, Int) -> Int = { _, _ -> 0 }
        blur(editor, tabs, 0) { blur ->
            val place = onBrush(blur, w, h, R.id.edit_display)
            stroke(blur, place(0, h * 7 / 8), place(w, h * 7 / 8))
            val drawn = screen(blur)
            onBlur = { x, y -> place(x, y).let { (a, b) -> drawn.getPixel(a.toInt(), b.toInt()) } }
        }
        for (colour in listOf(onBlur, shown(editor, w, h), saved(editor, w, h))) {
            assertTrue("blurred: ${contrast(colour)}, erased: ${band(colour)}", contrast(colour) < 6 && sharp(colour) && band(colour) > 15)
        }
        // Mono picked after the blur goes over it
        pickFilter(editor, tabs, 2)
        for (colour in listOf(shown(editor, w, h), saved(editor, w, h))) {
            assertTrue("Mono over the blur: ${contrast(colour)}", contrast(colour) < 6 && mono(colour(w / 2, h / 2)))
        }
    }
}
