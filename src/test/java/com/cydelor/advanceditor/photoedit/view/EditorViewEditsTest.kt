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
@Config(application = Application::class)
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

    /** A 600x400 picture: grey stripes of 2 px, so a blur evens them out. */
    private fun open(mode: Int): EditorActivity {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "edit_in.png")
        val source = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        for (x in 0 until 600) for (y in 0 until 400) source.setPixel(x, y, if ((x / 2) % 2 == 0) Color.rgb(60, 60, 60) else Color.rgb(160, 160, 160))
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A returning user (no endless first-use tip); the settings are read through this test's application.
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
            .putExtra("extra_switch_mode", mode)
        val activity = Robolectric.buildActivity(EditorActivity::class.java, send).setup().get()
        waitFor("the picture") { activity.currentView.engine?.image?.bitmap != null }
        val view = activity.currentView
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    private fun confirmAndSave(activity: EditorActivity, viewClass: Class<*>): Bitmap {
        activity.currentView.findViewById<View>(R.id.editor_button_confirm).performClick()
        waitFor("the main view") { !viewClass.isInstance(activity.currentView) && activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save) != null }
        activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save).performClick()
        waitFor("the saved picture") { shadowOf(activity).resultIntent?.data != null }
        val path = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.last().contentValues.getAsString("_data")
        return File(path).inputStream().use { BitmapFactory.decodeStream(it) }
    }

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

    @Test
    fun radialBlurKeepsTheCentreSharpAndBlursTheCorner() {
        val activity = open(42)
        activity.currentView.findViewById<View>(R.id.tv_blur_radial).performClick()
        val saved = confirmAndSave(activity, EditorViewBlur::class.java)
        assertTrue("the centre stays sharp", spread(saved, 296, 200) > 60)
        assertTrue("the corner is blurred", spread(saved, 4, 4) < 30)
    }

    @Test
    fun cancelLeavesThePictureAsItWas() {
        val activity = open(42)
        activity.currentView.findViewById<View>(R.id.tv_blur_radial).performClick()
        activity.currentView.findViewById<View>(R.id.editor_button_cancel).performClick()
        waitFor("the main view") { activity.currentView !is EditorViewBlur }
        assertTrue("unchanged", spread(activity.currentView.engine.image.bitmap, 4, 4) > 60)
    }
}
