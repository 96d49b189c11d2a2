package com.cydelor.advanceditor.photoedit.view

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.advanceditor.photoedit.R
import com.cydelor.fxeditor.EditorActivity
import com.lanbetec.GallerySingleActivityTest
import com.cydelor.fxeditor.screen
import com.cydelor.fxeditor.stroke
import com.cydelor.fxeditor.touch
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
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The photo-edit views that EditorActivity opens by mode (extra_switch_mode), each applied and saved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [GallerySingleActivityTest.ShadowFaceDetector::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorViewEditsTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * A 600x400 picture (by default grey stripes of 2 px, so a blur evens them out), with a subject of that colour in the middle;
     * [portrait]: 400x600, its top 100 rows magenta.
     */
    private fun open(mode: Int, dark: Int = 60, light: Int = 160, subject: Int? = null, portrait: Boolean = false): EditorActivity {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "edit_in.png")
        val (w, h) = if (portrait) 400 to 600 else 600 to 400
        val source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) source.setPixel(x, y, if (portrait && y < 100) Color.MAGENTA else if (subject != null && x in 250..350 && y in 150..250) subject else if ((x / 2) % 2 == 0) Color.rgb(dark, dark, dark) else Color.rgb(light, light, light))
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A returning user (no endless first-use tip); the settings are read through this test's application.
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
            .putExtra("extra_switch_mode", mode)
        val activity = Robolectric.buildActivity(EditorActivity::class.java, send).setup().get()
        waitFor("the picture") { activity.currentView.engine?.image?.bitmap != null }
        layOut(activity.currentView)
        return activity
    }

    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private val mainMenu = com.cydelor.fxeditor.R.id.recyclerview_editmain_option
    private val subMenu = com.cydelor.fxeditor.R.id.recyclerview_editmain_submenu_option

    /** The picture sent, then the view as the user opens it: the main menu's tab, then its button there. */
    private fun openFromMenu(tab: Int, button: Int?, view: Class<*>, dark: Int = 60, light: Int = 160, subject: Int? = null, portrait: Boolean = false): EditorActivity {
        val activity = open(0, dark, light, subject, portrait)
        tapItem(activity.findViewById(mainMenu), tab)
        if (button != null) tapItem(activity.findViewById(subMenu), button)
        waitFor(view.simpleName) { view.isInstance(activity.currentView) && activity.currentView.parent != null }
        layOut(activity.currentView)
        return activity
    }

    private fun tapItem(list: RecyclerView, id: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 4000, 300)
        list.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private fun confirmAndSave(activity: EditorActivity, viewClass: Class<*>, confirm: Int = R.id.editor_button_confirm): Bitmap {
        touch(activity, activity.currentView.findViewById(confirm))
        waitFor("the main view") { !viewClass.isInstance(activity.currentView) && activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save) != null }
        touch(activity, activity.findViewById(com.cydelor.fxeditor.R.id.button_save))
        shadowOf(Looper.getMainLooper()).idle()
        // The picture is written on a worker thread; the result is handed back 500 ms (main looper time) later.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val deadline = System.currentTimeMillis() + 10_000
        while (resolver.insertStatements.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        waitFor("the saved picture") { shadowOf(activity).resultIntent?.data != null }
        val path = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.last().contentValues.getAsString("_data")
        return File(path).inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /** The view and every view inside it. */
    private fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun spread(bitmap: Bitmap, x0: Int, y: Int): Int =
        (x0 until x0 + 8).map { Color.red(bitmap.getPixel(it, y)) }.let { it.max() - it.min() }

    @Test
    fun enhanceBrightensTheSavedPicture() {
        val activity = open(41)
        val enhance = activity.currentView as EditorViewEnhance
        val list = enhance.findViewById<RecyclerView>(R.id.rl_enhance)
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 100)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // brightness
        enhance.filterSeekBar.progress = 90
        val saved = confirmAndSave(activity, EditorViewEnhance::class.java)
        assertEquals(600, saved.width)
        assertTrue("brighter: ${Color.red(saved.getPixel(1, 200))}", Color.red(saved.getPixel(1, 200)) > 100)
    }

    /** The filter list as the store's "use" opens it (the start mode): its filters show thumbnails of the picture. */
    @Test
    fun theFilterListOpenedFirstShowsThumbnailsOfThePicture() {
        val activity = open(4, subject = Color.RED)
        val list = (activity.currentView as EditorViewFilter).filterEditListView.getmRecyclerView()
        fun thumb(): Bitmap? {
            list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 2000, 200)
            // the first filter ("origin") after the store entry
            val image = (list.findViewHolderForAdapterPosition(1)?.itemView as? android.view.ViewGroup)?.getChildAt(0) as? android.widget.ImageView
            return (image?.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
        }
        waitFor("the thumbnail") { thumb() != null }
        val middle = thumb()!!.let { it.getPixel(it.width / 2, it.height / 2) }
        assertTrue("the red middle of the picture", Color.red(middle) > 200 && Color.green(middle) < 60)
    }

    @Test
    fun radialBlurKeepsTheCentreSharpAndBlursTheCorner() {
        val activity = open(42)
        touch(activity, activity.currentView.findViewById(R.id.tv_blur_radial))
        val saved = confirmAndSave(activity, EditorViewBlur::class.java)
        assertTrue("the centre stays sharp", spread(saved, 296, 200) > 60)
        assertTrue("the corner is blurred", spread(saved, 4, 4) < 30)
    }

    @Test
    fun aColourFrameSquaresTheSavedPicture() {
        val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_editor, com.cydelor.fxeditor.R.id.editor_button_frame, EditorViewFrame::class.java)
        val frame = activity.currentView as EditorViewFrame
        frame.findViewById<SeekBar>(R.id.color_seekbar).progress = 40 // the blue of the colour bar
        val list = frame.findViewById<RecyclerView>(R.id.frame_recyclerview)
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 200)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val saved = confirmAndSave(activity, EditorViewFrame::class.java)
        assertEquals("square", saved.width, saved.height)
        assertTrue("a blue border", Color.blue(saved.getPixel(5, 5)) > 200 && Color.red(saved.getPixel(5, 5)) < 130)
    }

    @Test
    fun typedTextIsWrittenOnTheSavedPicture() {
        val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_editor, com.cydelor.fxeditor.R.id.editor_button_text, EditorViewFont::class.java)
        val font = activity.currentView as EditorViewFont
        font.findViewById<SeekBar>(R.id.color_seekbar).progress = 20 // black
        val display = font.findViewById<View>(R.id.editor_display_view)
        for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            display.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 300f, 300f, 0))
        }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.cydelor.advanceditor.photoedit.font.TextEditDialog
        val all = views(dialog.window!!.decorView)
        all.filterIsInstance<android.widget.EditText>().first().setText("HELLO")
        all.first { it is android.widget.Button }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val saved = confirmAndSave(activity, EditorViewFont::class.java)
        val middle = (100 until 500).map { Color.red(saved.getPixel(it, 200)) }
        assertTrue("black letters in the middle", middle.min() < 25)
        assertTrue("the rest as it was", spread(saved, 4, 4) > 60)
    }

    @Test
    fun bokehBlursTheSavedPicture() {
        // Faint stripes around a red subject: the subject stays, the background is blurred.
        val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_editor, com.cydelor.fxeditor.R.id.editor_button_boken, EditorViewBoken::class.java, 100, 124, subject = Color.RED)
        val splite = (0 until activity.currentView.childCount).map { activity.currentView.getChildAt(it) }
            .filterIsInstance<com.cydelor.facesegment.SpliteView>().first()
        // The default disk bokeh is worked out off the main thread.
        waitFor("the bokeh") { splite.getResultBitmap()?.let { spread(it, 4, 4) < 10 } == true }
        val saved = confirmAndSave(activity, EditorViewBoken::class.java)
        assertTrue("the background is blurred", spread(saved, 4, 4) < 10)
        assertTrue("the subject stays", Color.red(saved.getPixel(300, 200)) > 240 && Color.green(saved.getPixel(300, 200)) < 20)
    }

    /** Abs, from the body tab: the female tab lays its first muscle picture on the frame (here wider than the small view). */
    @Test
    fun absMuscleIsLaidOnTheSavedPicture() {
        val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_body, com.cydelor.fxeditor.R.id.editor_button_abs, EditorViewMuscle::class.java)
        touch(activity, activity.currentView.findViewById(R.id.tv_muscle_female))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val saved = confirmAndSave(activity, EditorViewMuscle::class.java)
        val middle = saved.getPixel(300, 200)
        assertTrue("the female muscle colour", Color.red(middle) > 200 && Color.green(middle) in 120..160 && Color.blue(middle) in 100..140)
    }

    /** The body views open from the main menu's body tab and hand back to it on confirm. */
    @Test
    fun bodyViewsOpenFromTheBodyMenu() {
        val activity = open(0)
        val main = com.cydelor.fxeditor.R.id.recyclerview_editmain_option
        val sub = com.cydelor.fxeditor.R.id.recyclerview_editmain_submenu_option
        for ((button, view) in listOf(com.cydelor.fxeditor.R.id.editor_button_afinar to EditorViewSlim::class.java,
                com.cydelor.fxeditor.R.id.editor_button_sexy to EditorViewSexy::class.java,
                com.cydelor.fxeditor.R.id.editor_button_height to EditorViewTaller::class.java)) {
            waitFor("the main view") { activity.findViewById<View>(main) != null }
            tapItem(activity.findViewById(main), com.cydelor.fxeditor.R.id.editor_button_body)
            tapItem(activity.findViewById(sub), button)
            waitFor(view.simpleName) { view.isInstance(activity.currentView) }
            touch(activity, activity.currentView.findViewById(R.id.editor_button_confirm))
            waitFor("back from ${view.simpleName}") { !view.isInstance(activity.currentView) }
        }
        assertEquals("nothing changed, the picture is as sent", 600, activity.currentView.engine.image.bitmap.width)
    }

    /**
     * Reshape opens from the beauty tab on a photo with a face; its hint opens the reshape tutorial,
     * which closes on its button; a drag pushes the face's edge, which is saved on confirm.
     */
    @Test
    fun reshapeOpensWithItsTutorialAndItsPushIsSaved() {
        // A skin-coloured face in the middle (a shade the detector, working in RGB 565, still takes as skin).
        val activity = open(0, subject = GallerySingleActivityTest.SKIN or 0x080808)
        tapItem(activity.findViewById(com.cydelor.fxeditor.R.id.recyclerview_editmain_option), com.cydelor.fxeditor.R.id.editor_button_beauty)
        tapItem(activity.findViewById(com.cydelor.fxeditor.R.id.recyclerview_editmain_submenu_option), com.cydelor.fxeditor.R.id.editor_button_reshape)
        waitFor("the reshape view") { activity.currentView is com.cydelor.beautyedit.view.EditorViewReshape }
        activity.currentView.findViewById<View>(R.id.iv_pay_hint).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(com.cydelor.beautyedit.manual.course.CourseReshapeActivity::class.java.name, started.component!!.className)
        val course = Robolectric.buildActivity(com.cydelor.beautyedit.manual.course.CourseReshapeActivity::class.java, started).setup().get()
        course.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(course.isFinishing)
        // back on the reshape view, the 600x400 picture fitted in it: the face's right edge dragged 40 px right
        val view = activity.currentView
        val scale = minOf(view.width / 600f, view.height / 400f)
        for ((action, x) in listOf(android.view.MotionEvent.ACTION_DOWN to 340f, android.view.MotionEvent.ACTION_MOVE to 380f, android.view.MotionEvent.ACTION_UP to 380f)) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, (view.width - 600 * scale) / 2 + x * scale, (view.height - 400 * scale) / 2 + 200 * scale, 0))
        }
        val saved = confirmAndSave(activity, com.cydelor.beautyedit.view.EditorViewReshape::class.java)
        assertTrue("the face reaches further right", Color.red(saved.getPixel(365, 200)) > 220 && Color.blue(saved.getPixel(365, 200)) in 140..170)
        assertTrue("the rest as it was", spread(saved, 4, 4) > 60)
    }

    /**
     * On the phone, by a finger: the beauty tab's labelled slot left of its list opens one-key beauty
     * at level 3; levels 1, 4 and 5 tapped after it each show their own strength on the face (level 1
     * fainter than 3, not laid over it; 5 the strongest), and the level chosen last is saved.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun oneKeyBeautyFromItsSlotShowsEachLevelAndSavesTheChosenOne() {
        val skin = GallerySingleActivityTest.SKIN or 0x080808
        val activity = open(0, subject = skin)
        val slot = activity.findViewById<View>(com.cydelor.fxeditor.R.id.editor_button_onkeybeauty)
        assertEquals("Auto beauty", slot.findViewById<android.widget.TextView>(com.cydelor.fxeditor.R.id.editor_main_btn_text).text.toString())
        touch(activity, slot)
        val view = com.cydelor.beautyedit.view.EditorViewOneKeyBeautify::class.java
        waitFor("one-key beauty") { view.isInstance(activity.currentView) && activity.currentView.isAttachedToWindow }
        // the face's colour (r + g + b) in its middle, as drawn (after a tap on the level)
        fun sum(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)
        fun shown() = screen(activity).let { drawn -> onWindow(activity.currentView, 300, 200).let { sum(drawn.getPixel(it.first.toInt(), it.second.toInt())) } }
        waitFor("level 3 at open") { shown() > sum(skin) + 6 }
        val three = shown()
        val (one, four, five) = listOf(com.cydelor.beautyedit.R.id.editor_onekey_level_1, com.cydelor.beautyedit.R.id.editor_onekey_level_4,
            com.cydelor.beautyedit.R.id.editor_onekey_level_5).map { touch(activity, activity.currentView.findViewById(it)); shown() }
        assertTrue("each level stronger than the one below, from the face sent: ${sum(skin)}, $one, $three, $four, $five",
            listOf(sum(skin), one, three, four, five).zipWithNext().all { it.first + 6 < it.second })
        val saved = confirmAndSave(activity, view)
        val face = (290 until 310).flatMap { x -> (190 until 210).map { sum(saved.getPixel(x, it)) } }.average()
        assertTrue("level 5 saved: $face against $five", Math.abs(face - five) < 6)
    }

    /** On the phone, by a finger: the main menu's tab, then its button, the button list swiped left until the button shows whole. */
    private fun fromMenuByFinger(activity: EditorActivity, tab: Int, button: Int, view: Class<*>) {
        touch(activity, activity.findViewById(tab))
        val list = activity.findViewById<RecyclerView>(subMenu)
        val width = activity.resources.displayMetrics.widthPixels
        fun shown() = list.findViewById<View>(button)?.takeIf { IntArray(2).also { at -> it.getLocationInWindow(at) }[0].let { x -> x >= 0 && x + it.width <= width } }
        waitFor("the button") {
            screen(activity)
            val y = IntArray(2).also { list.getLocationInWindow(it) }[1] + list.height / 2f
            shown() != null || stroke(activity, width * 0.7f to y, width * 0.5f to y, width * 0.3f to y).let { false }
        }
        touch(activity, shown()!!)
        waitFor(view.simpleName) { view.isInstance(activity.currentView) && activity.currentView.isAttachedToWindow }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * On the phone, by a finger: face trim (beauty tab) on a photo with a face draws its lower face
     * narrower at once, on the screen and in the saved picture; the upper face keeps its width.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun faceTrimNarrowsTheLowerFace() {
        val skin = GallerySingleActivityTest.SKIN or 0x080808
        val activity = open(0, subject = skin)
        val view = com.cydelor.beautyedit.view.EditorViewFaceTrim::class.java
        fromMenuByFinger(activity, com.cydelor.fxeditor.R.id.editor_button_beauty, com.cydelor.fxeditor.R.id.editor_button_facetrim, view)
        fun isSkin(c: Int) = Math.abs(Color.red(c) - Color.red(skin)) + Math.abs(Color.green(c) - Color.green(skin)) + Math.abs(Color.blue(c) - Color.blue(skin)) < 30
        // the face's width on a row of the picture: on the drawn screen (window pixels), then as saved
        val drawn = screen(activity)
        fun shown(y: Int) = onWindow(activity.currentView, 0, y).second.toInt().let { row -> (0 until drawn.width).count { isSkin(drawn.getPixel(it, row)) } }
        assertTrue("the lower face shown narrower: ${shown(240)} against ${shown(180)}", shown(240) + 6 < shown(180))
        val saved = confirmAndSave(activity, view)
        fun width(y: Int) = (0 until 600).count { isSkin(saved.getPixel(it, y)) }
        assertTrue("the upper face as it was: ${width(180)}", width(180) in 97..103)
        assertTrue("the lower face saved narrower: ${width(240)}", width(240) < 94)
    }

    /** The picture's point on the window as a body view's render view shows it. */
    private fun onRender(activity: EditorActivity, x: Int, y: Int): Pair<Float, Float> {
        val render = views(activity.currentView).filterIsInstance<com.cydelor.render.view.EditRenderView>().first()
        val at = IntArray(2).also { render.getLocationInWindow(it) }
        val area = render.imageArea
        return at[0] + area.left + x * area.width() / 600 to at[1] + area.top + y * area.height() / 400
    }

    /**
     * On the phone, by a finger, on a photo with a red body in the middle (body tab): waist pushes the
     * body's right edge where it is dragged; breast, its strength bar dragged to the end, enlarges the
     * body around the circle in the middle; taller, its bar dragged to the end, stretches the band
     * between its lines (the body's middle) and the picture grows. Each shows and is saved.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun bodyToolsShowAndSaveTheirChange() {
        fun red(c: Int) = Color.red(c) > 200 && Color.green(c) < 60
        val body = com.cydelor.fxeditor.R.id.editor_button_body
        // the view, the button, and the picture's point (x, y) that turns red
        for ((view, button, at) in listOf(Triple(EditorViewSlim::class.java, com.cydelor.fxeditor.R.id.editor_button_afinar, 380 to 200),
                Triple(EditorViewSexy::class.java, com.cydelor.fxeditor.R.id.editor_button_sexy, 354 to 200),
                Triple(EditorViewTaller::class.java, com.cydelor.fxeditor.R.id.editor_button_height, 300 to 262))) {
            val activity = open(0, subject = Color.RED)
            fromMenuByFinger(activity, body, button, view)
            // the red body's length on the screen through its middle: across (taller: down)
            val middle = onRender(activity, 300, 200)
            fun shown() = screen(activity).let { s -> if (view == EditorViewTaller::class.java) (0 until s.height).count { red(s.getPixel(middle.first.toInt(), it)) }
                else (0 until s.width).count { red(s.getPixel(it, middle.second.toInt())) } }
            val before = shown()
            if (view == EditorViewSlim::class.java) {
                stroke(activity, *(345..385 step 10).map { onRender(activity, it, 200) }.toTypedArray())
            } else {
                val bar = activity.currentView.findViewById<View>(R.id.editor_seekbar)
                val y = IntArray(2).also { bar.getLocationInWindow(it) }[1] + bar.height / 2f
                val x = IntArray(2).also { bar.getLocationInWindow(it) }[0].toFloat()
                // from the thumb in the middle to the end, held there (the bar reports the place it last drew)
                stroke(activity, *listOf(4, 5, 6, 7, 8, 8).map { x + bar.width * it / 8f to y }.toTypedArray())
            }
            assertTrue("${view.simpleName} shows its change: ${shown()} pixels against $before", shown() > before + 8)
            val saved = confirmAndSave(activity, view)
            assertTrue("${view.simpleName} saves its change", red(saved.getPixel(at.first, at.second)))
            assertTrue("${view.simpleName} keeps the body's middle", red(saved.getPixel(300, 200)) && spread(saved, 4, 4) > 60)
            if (view == EditorViewTaller::class.java) assertTrue("taller: ${saved.height}", saved.height > 420)
        }
    }

    /** On the phone, by a finger: taller's bar dragged and let go, its top line is then dragged up. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun tallersLinesMoveAfterItsBarIsUsed() {
        val activity = open(0, subject = Color.RED)
        fromMenuByFinger(activity, com.cydelor.fxeditor.R.id.editor_button_body, com.cydelor.fxeditor.R.id.editor_button_height, EditorViewTaller::class.java)
        val bar = activity.currentView.findViewById<View>(R.id.editor_seekbar)
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        stroke(activity, *listOf(4, 5, 6).map { at[0] + bar.width * it / 8f to at[1] + bar.height / 2f }.toTypedArray())
        val lines = views(activity.currentView).filterIsInstance<com.cydelor.advanceditor.photoedit.body.adjustview.TallerAdjustView>().first()
        val top = lines.topRatio
        val place = IntArray(2).also { lines.getLocationInWindow(it) }
        fun y(ratio: Float) = place[1] + lines.paddingTop + (lines.height - lines.paddingTop - lines.paddingBottom) * (1 - ratio)
        stroke(activity, *listOf(0f, 0.05f, 0.1f).map { place[0] + lines.width / 2f to y(top + it) }.toTypedArray())
        assertTrue("the top line moved up: ${lines.topRatio} against $top", lines.topRatio > top + 0.05f)
    }

    /** The picture's point on the window: the 600x400 picture sent is shown fitted centred in the view. */
    private fun onWindow(view: View, x: Int, y: Int): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val scale = minOf(view.width / 600f, view.height / 400f)
        return at[0] + (view.width - 600 * scale) / 2 + x * scale to at[1] + (view.height - 400 * scale) / 2 + y * scale
    }

    /**
     * The beauty tab's editors on a photo with a face: soften and blemish removal by their slider,
     * teeth whiten and eye shine (which open in manual mode) by a finger's stroke across the mouth and
     * the eyes; each shows its change on the drawn screen where it applies, and saves it on confirm.
     */
    @Test
    fun beautyEditsFromTheBeautyTabAreSaved() {
        val skin = GallerySingleActivityTest.SKIN or 0x080808
        val beauty = com.cydelor.fxeditor.R.id.editor_button_beauty
        // the view and the row of the face it changes (picture pixels); a stroked row is the only one changed
        for ((button, view, row) in listOf(Triple(com.cydelor.fxeditor.R.id.editor_button_facesoften, com.cydelor.beautyedit.view.EditorViewFaceSoften::class.java, 200),
                Triple(com.cydelor.fxeditor.R.id.editor_button_teethwhiten, com.cydelor.beautyedit.view.EditorViewTeethWhiten::class.java, 230),
                Triple(com.cydelor.fxeditor.R.id.editor_button_fleckerremove, com.cydelor.beautyedit.view.EditorViewFleckerRemove::class.java, 200),
                Triple(com.cydelor.fxeditor.R.id.editor_button_brighteyes, com.cydelor.beautyedit.view.EditorViewEyeShine::class.java, 185))) {
            val activity = openFromMenu(beauty, button, view, subject = skin)
            val stroked = activity.currentView is com.cydelor.beautyedit.view.ProBeautyEditorViewBase
            if (stroked) {
                screen(activity)
                stroke(activity, *(270..330 step 10).map { onWindow(activity.currentView, it, row) }.toTypedArray())
            } else {
                // the auto tab where there is one, then the strength slider dragged to 80%
                activity.currentView.findViewById<View>(R.id.tv_auto)?.performClick()
                val slider = activity.currentView.findViewById<SeekBar>(R.id.editor_trim_seek)
                slider.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
                slider.layout(0, 0, 500, 40)
                for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
                    slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 400f, 20f, 0))
                }
            }
            // the face's colour (r + g + b) against the one sent: on the drawn screen, then as saved, where it changes and (stroked) above it
            fun sum(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)
            val sent = sum(skin)
            val drawn = screen(activity)
            fun shown(y: Int) = sum(onWindow(activity.currentView, 300, y).let { drawn.getPixel(it.first.toInt(), it.second.toInt()) })
            assertTrue("${view.simpleName} shows the face brighter: ${shown(row)} against $sent", shown(row) - sent > 6)
            if (stroked) assertTrue("${view.simpleName} shows the forehead as it was: ${shown(160)}", Math.abs(shown(160) - sent) < 4)
            else assertTrue("${view.simpleName} shows no unedited face", IntArray(drawn.width * drawn.height).also { drawn.getPixels(it, 0, drawn.width, 0, 0, drawn.width, drawn.height) }.none { it == skin })
            val saved = confirmAndSave(activity, view)
            fun face(y: Int) = (290 until 310).flatMap { x -> (y - 5 until y + 5).map { saved.getPixel(x, it) } }.map(::sum).average()
            assertTrue("${view.simpleName} changes the face: ${face(row)} against $sent", Math.abs(face(row) - sent) > 6)
            if (stroked) assertTrue("${view.simpleName} leaves the forehead: ${face(160)}", Math.abs(face(160) - sent) < 4)
        }
    }

    /** The sticker editor (stamp tab) opened on a photo, while the store's server lists a scene "Fun" with one magenta sticker [id]. */
    private fun stickerEditor(id: Int): EditorActivity {
        val server = contentserver.ContentServer.start()
        System.setProperty("host." + com.cydelor.store.extension.model.DownloadPaths.HOST, server.url())
        server.raw("/sticker/v1/scenes", """{"c":200,"d":[{"sceneId":7,"sceneName":"Fun","icon":""}]}""")
        server.raw("/sticker/v1/list", """{"c":200,"d":[{"resId":$id,"icon":"","resPackage":"package/s$id.zip"}]}""")
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.zip("/package/s$id.zip", mapOf("Scene/star.png" to png.toByteArray()))
        // a device with free space for the download
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000)
        return openFromMenu(com.cydelor.fxeditor.R.id.editor_button_stamp, com.cydelor.fxeditor.R.id.editor_sec_sticker, com.cydelor.fxeditor.EditorViewSticker::class.java)
    }

    /**
     * The sticker editor (stamp tab): the store's server lists a scene of stickers; the one tapped
     * is downloaded (a PNG in its package) and laid on the saved picture.
     */
    @Test
    fun aServedStickerIsLaidOnTheSavedPicture() {
        val activity = stickerEditor(5001)
        fun labelled(text: String) = views(activity.currentView).filterIsInstance<RecyclerView>().onEach {
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 300)
        }.flatMap { views(it) }.filterIsInstance<android.widget.TextView>().firstOrNull { it.text.toString() == text }
        waitFor("the server's scene") { labelled("Fun") != null }
        labelled("Fun")!!.performClick()
        waitFor("the scene's sticker") { layOut(activity.currentView); labelled("5001 \u2193") != null }
        labelled("5001 \u2193")!!.performClick()
        waitFor("the downloaded sticker") { labelled("5001") != null }
        val saved = confirmAndSave(activity, com.cydelor.fxeditor.EditorViewSticker::class.java, com.cydelor.fxeditor.R.id.confirmBtn)
        val middle = saved.getPixel(300, 200)
        assertTrue("the sticker in the middle", Color.red(middle) > 240 && Color.green(middle) < 20 && Color.blue(middle) > 240)
        assertTrue("the rest as it was", spread(saved, 4, 4) > 60)
    }

    /**
     * On the phone, by a finger: a served sticker shown on the picture is cleared by the empty button; the
     * "MY" scene's ✕ opens the manager of downloaded stickers, where it is picked and deleted.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aDownloadedStickerIsClearedAndDeletedInTheManager() {
        val activity = stickerEditor(5002)
        val width = activity.resources.displayMetrics.widthPixels
        fun shown(): List<View> {
            screen(activity)
            return views(activity.window.decorView).filter { v -> v.isShown && IntArray(2).also { v.getLocationInWindow(it) }[0] in 0 until width }
        }
        fun labelled(text: String) = shown().filterIsInstance<android.widget.TextView>().firstOrNull { it.text.toString() == text }
        // a label's place, once it stays (the pages slide)
        fun x(text: String) = labelled(text)?.let { IntArray(2).also { at -> it.getLocationInWindow(at) }[0] } ?: -1
        fun tap(text: String) {
            var last = -2
            waitFor(text) { x(text).let { now -> (now >= 0 && now == last).also { last = now } } }
            touch(activity, labelled(text)!!)
        }
        fun stickerShown() = screen(activity).run { getPixel(width / 2, (height - AppConfig.getInstance().bottomBarHeight) / 2) }
            .let { Color.green(it) < 60 && Color.red(it) > 200 }
        tap("Fun")
        tap("5002 \u2193")
        waitFor("the sticker on the picture") { labelled("5002") != null && stickerShown() }
        touch(activity, activity.findViewById(com.cydelor.fxeditor.R.id.origin_scen_image_rl))
        assertTrue("cleared", !stickerShown())
        tap("MY")
        tap("\u2715")
        val manager = activity.findViewById<View>(com.cydelor.fxeditor.R.id.sticker_download_view)
        shown()
        touch(activity, views(manager).filterIsInstance<android.widget.TextView>().first { it.text.toString() == "5002" })
        touch(activity, manager.findViewById(com.cydelor.fxeditor.R.id.delete_select_iv))
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the sticker's files deleted") { !File(AppConfig.storagePath, "5002").exists() }
        touch(activity, manager.findViewById(com.cydelor.fxeditor.R.id.iv_close))
        assertTrue("gone from the list", labelled("5002") == null && manager.visibility == View.GONE)
    }

    /**
     * On the phone, by a finger: a served sticker whose package comes cut short is not taken as downloaded; it
     * stays to download, and the next tap downloads it whole and shows it as downloaded.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aStickerWhosePackageCameCutShortIsDownloadedAgain() {
        // the JVM's one server, which stickerEditor fills
        val server = contentserver.ContentServer.start()
        val activity = stickerEditor(5003)
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val whole = java.io.ByteArrayOutputStream().also { out -> java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry("Scene/star.png")); it.write(png) } }.toByteArray()
        server.file("/package/s5003.zip", whole.copyOf(whole.size / 2))
        val width = activity.resources.displayMetrics.widthPixels
        fun labelled(text: String): android.widget.TextView? {
            screen(activity)
            return views(activity.window.decorView).filterIsInstance<android.widget.TextView>().firstOrNull { v -> v.isShown && v.text.toString() == text && IntArray(2).also { v.getLocationInWindow(it) }[0] in 0 until width }
        }
        fun tap(text: String) {
            var last = -2
            fun x() = labelled(text)?.let { IntArray(2).also { at -> it.getLocationInWindow(at) }[0] } ?: -1
            waitFor(text) { x().let { now -> (now >= 0 && now == last).also { last = now } } }
            touch(activity, labelled(text)!!)
        }
        tap("Fun")
        tap("5003 \u2193")
        waitFor("the download's end") { com.cydelor.fxeditor.sticker.StickerSelectionManager.getInstance().getStickerState(5003) != "1" }
        assertTrue("not shown as downloaded", labelled("5003") == null)
        server.file("/package/s5003.zip", whole)
        tap("5003 \u2193")
        waitFor("the downloaded sticker") { labelled("5003") != null }
        assertTrue(File(AppConfig.storagePath, "5003/Scene/star.png").isFile)
    }

    /**
     * The stamp tab's Stamp on the phone, by a finger: the store's server (as it starts) lists two stamp categories,
     * one package at an absolute url, one at a url relative to the static host; each opens and shows its stamp,
     * which a tap places on a grey portrait photo with a magenta top. A drag moves the first to the photo's top; the
     * screen shows the whole photo between the panels, and both stamps on it where they are saved; then so does the main view.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun servedStampsAreDrawnAndDraggedWhereTheyAreSaved() {
        val server = contentserver.ContentServer.start()
        fun png(colour: Int) = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val absolute = server.zip("/package/reds.zip", mapOf("red.png" to png(Color.RED)))
        server.zip("/package/blues.zip", mapOf("blue.png" to png(Color.BLUE)))
        server.raw("/shop/v3/list", """{"c":200,"m":"ok","d":{"pageindex":0,"pagesize":50,"totalnum":2,"shoplist":[
            {"id":71,"shoptype":0,"eventname":"reds","category":7,"packageurl":"$absolute"},
            {"id":72,"shoptype":0,"eventname":"blues","category":7,"packageurl":"package/blues.zip"}]}}""")
        val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_stamp, com.cydelor.fxeditor.R.id.editor_sec_stamp, EditorViewStamp::class.java, 90, 90, portrait = true)
        val stamps = activity.currentView.findViewById<RecyclerView>(R.id.stamp_list)
        fun place(category: String) {
            fun label() = views(activity.currentView).filterIsInstance<android.widget.TextView>().firstOrNull { it.isShown && it.text.toString() == "$category \u2022" }
            waitFor(category) { screen(activity); label() != null }
            touch(activity, label()!!)
            waitFor("the stamp of $category") { screen(activity); stamps.isShown && stamps.childCount == 1 }
            touch(activity, stamps.getChildAt(0))
        }
        // where a colour is on a picture (its bounds); the display as drawn (at its place on the window), and where a colour is on the photo it shows
        fun bounds(b: Bitmap, colour: Int, near: Int = 40): android.graphics.RectF {
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            val at = px.indices.filter { i -> listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(px[i]) - it(colour)) < near } }
            if (at.isEmpty()) return android.graphics.RectF()
            return android.graphics.RectF(at.minOf { it % b.width }.toFloat(), at.minOf { it / b.width }.toFloat(), at.maxOf { it % b.width } + 1f, at.maxOf { it / b.width } + 1f)
        }
        fun at(v: View) = IntArray(2).also { v.getLocationInWindow(it) }
        fun drawn() = activity.currentView.findViewById<View>(R.id.editor_display_view).let { d -> screen(activity).let { Bitmap.createBitmap(it, at(d)[0], at(d)[1], d.width, d.height) } }
        fun onPhoto(drawn: Bitmap, colour: Int) = bounds(drawn, colour).let { r -> bounds(drawn, Color.MAGENTA).let { p -> val scale = 400 / p.width()
            android.graphics.RectF((r.left - p.left) * scale, (r.top - p.top) * scale, (r.right - p.left) * scale, (r.bottom - p.top) * scale) } }
        // the photo's magenta top row to its grey bottom row drawn whole, below the top panel and above the bottom one
        fun wholeBetweenPanels(what: String) {
            val (band, grey) = drawn().let { bounds(it, Color.MAGENTA) to bounds(it, Color.rgb(90, 90, 90), 3) }
            val top = activity.currentView.findViewById<View>(R.id.editor_panel_top).let { at(it)[1] + it.height }
            val bottom = at(activity.currentView.findViewById(R.id.editor_panel_bottom))[1]
            val y = at(activity.currentView.findViewById(R.id.editor_display_view))[1]
            assertTrue("$what: the photo's rows ${band.top}..${grey.bottom} (${band.width()} wide) whole between $top and $bottom",
                Math.abs((grey.bottom - band.top) * 400 / band.width() - 600) < 3 && y + band.top >= top && y + grey.bottom <= bottom)
        }
        place("reds")
        wholeBetweenPanels("stamp view")
        // the red one dragged by a finger from its middle to the photo's (100, 70), in its magenta top
        val red = drawn().let { bounds(it, Color.RED) to bounds(it, Color.MAGENTA) }
        val scale = red.second.width() / 400
        val display = at(activity.currentView.findViewById(R.id.editor_display_view))
        stroke(activity, display[0] + red.first.centerX() to display[1] + red.first.centerY(), display[0] + red.first.centerX() - 50 to display[1] + red.first.centerY(),
            display[0] + red.second.left + 100 * scale to display[1] + red.second.top + 70 * scale)
        place("blues")
        val shown = drawn().let { listOf(onPhoto(it, Color.RED), onPhoto(it, Color.BLUE)) }
        val saved = confirmAndSave(activity, EditorViewStamp::class.java).let { listOf(bounds(it, Color.RED), bounds(it, Color.BLUE)) }
        assertTrue("the red one where it was dragged: ${saved[0]}", Math.abs(saved[0].centerX() - 100) < 3 && Math.abs(saved[0].centerY() - 70) < 3)
        assertTrue("the blue one below it: ${saved[1]}", saved[1].top > saved[0].bottom && Math.abs(saved[1].centerX() - 213) < 3)
        for (i in 0..1) assertTrue("shown ${shown[i]} where saved ${saved[i]}",
            listOf(shown[i].left - saved[i].left, shown[i].top - saved[i].top, shown[i].right - saved[i].right, shown[i].bottom - saved[i].bottom).all { Math.abs(it) < 4 })
        wholeBetweenPanels("main view")
    }

    /**
     * Makeup (main menu) on a landscape photo with a face: it opens with its built-in template selected
     * and lists the store's makeup package, which downloads on a tap; each is saved on the lips of the
     * photo's portrait part around the face.
     */
    @Test
    @Config(application = com.cydelor.vibe.VibeApplication::class)
    fun makeupTemplatesBuiltInAndServedAreSavedOnTheLips() {
        val server = contentserver.ContentServer.start()
        System.setProperty("host." + com.cydelor.store.extension.model.DownloadPaths.HOST, server.url())
        val zip = server.zip("/package/blue.zip", mapOf("config.json" to """{"name":"Blue","color":"#0000FF"}""".toByteArray()))
        server.raw("/shop/v3/list", """{"c":200,"m":"ok","d":{"pageindex":0,"pagesize":50,"totalnum":1,"shoplist":[
            {"id":31,"shoptype":0,"eventname":"blue","title":"Blue","category":16,"packageurl":"${zip.replace(server.secureUrl(), server.url())}"}]}}""")
        for (pick in listOf("Rose", "Blue")) {
            val activity = openFromMenu(com.cydelor.fxeditor.R.id.editor_button_makeup, null, com.cydelor.beautyedit.view.EditorViewMakeUp::class.java,
                subject = GallerySingleActivityTest.SKIN or 0x080808)
            val list = activity.currentView.findViewById<RecyclerView>(R.id.rv_makeup)
            fun label(name: String) = list.run { measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)); layout(0, 0, 1000, 200); views(this) }
                .filterIsInstance<android.widget.TextView>().firstOrNull { it.text == name }
            waitFor("both listed, the built-in one selected") { label("Blue") != null && label("Rose")?.currentTextColor == Color.RED }
            if (pick == "Blue") list.findContainingItemView(label("Blue")!!)!!.performClick()
            // the lips (below the detector's face in the middle) rose or blue, first as shown, then as saved on the photo's full height
            fun onLips(b: Bitmap) = (0 until b.height).any { b.getPixel(b.width / 2, it).let { c -> Color.green(c) < 140 && (if (pick == "Rose") Color.red(c) - Color.blue(c) else Color.blue(c) - Color.red(c)) > 40 } }
            waitFor("$pick on the lips shown") { onLips(screen(activity)) }
            val saved = confirmAndSave(activity, com.cydelor.beautyedit.view.EditorViewMakeUp::class.java)
            assertTrue("$pick saved: ${saved.width}x${saved.height}", saved.height == 400 && onLips(saved))
        }
    }

    /** Enhance at its default levels and text left at its placeholder give nothing to save. */
    @Test
    fun untouchedEditsLeaveNothingToSave() {
        for ((mode, view) in listOf(41 to EditorViewEnhance::class.java, 21 to EditorViewFont::class.java)) {
            val activity = open(mode)
            touch(activity, activity.currentView.findViewById(R.id.editor_button_confirm))
            waitFor("the main view") { !view.isInstance(activity.currentView) && activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save) != null }
            touch(activity, activity.findViewById(com.cydelor.fxeditor.R.id.button_save))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            assertTrue(view.simpleName, shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.isEmpty())
        }
    }

    @Test
    fun cancelLeavesThePictureAsItWas() {
        val activity = open(42)
        touch(activity, activity.currentView.findViewById(R.id.tv_blur_radial))
        touch(activity, activity.currentView.findViewById(R.id.editor_button_cancel))
        waitFor("the main view") { activity.currentView !is EditorViewBlur }
        assertTrue("unchanged", spread(activity.currentView.engine.image.bitmap, 4, 4) > 60)
    }

    /** The body views' guides open their tutorial screens, which show Close and play and close on Close. */
    @Test
    fun bodyGuidesOpenTheirTutorials() {
        val guides = listOf(43 to R.id.iv_slim_guide, 44 to R.id.iv_sexy_guide, 45 to R.id.iv_taller_guide, 48 to 0)
        val courses = listOf(com.cydelor.advanceditor.photoedit.course.SlimCourseActivity::class.java, com.cydelor.advanceditor.photoedit.course.SexyCourseActivity::class.java,
            com.cydelor.advanceditor.photoedit.course.TallerCourseActivity::class.java, com.cydelor.advanceditor.photoedit.course.BokenCourseActivity::class.java)
        for ((i, guide) in guides.withIndex()) {
            val activity = open(guide.first)
            // a tutorial shown by itself on the first visit is left aside
            while (shadowOf(activity).nextStartedActivity != null) continue
            if (guide.second != 0) {
                touch(activity, activity.currentView.findViewById(guide.second))
            } else {
                val list = activity.currentView.findViewById<RecyclerView>(R.id.boken_recyclerview)
                list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 2000, 100)
                list.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
            }
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(courses[i].name, started.component!!.className)
            val course = Robolectric.buildActivity(courses[i], started).setup().get()
            assertEquals("Close", course.findViewById<android.widget.TextView>(R.id.btn_close).text.toString())
            assertTrue(course.findViewById<android.widget.ImageView>(R.id.iv_play).drawable != null)
            course.findViewById<View>(R.id.btn_close).performClick()
            assertTrue(course.isFinishing)
        }
    }
}
