/*
 * Opens EditorActivity under Robolectric with a 600x400 grey PNG sent through ACTION_SEND, goes
 * through the main menu to the crop editor, picks 1:1, confirms and saves. It then decodes the
 * file whose path the shadow content resolver recorded. waitFor polls a condition while advancing
 * the main looper, and tapItem lays out a menu list before clicking one of its items. The steps
 * must run in this order, because each one waits for the view that the step before it opened.
 */
package com.cydelor.advanceditor.photoedit.view

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorViewCropTest {

    /**
     * Each round sleeps 20 ms of real time so worker threads can progress, then advances the main
     * looper by 100 ms. The test fails once 10 s of real time have passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Measuring the list 4000 px wide and laying it out binds the items, so findViewById can find
     * the one asked for. Idling 600 ms then lets the click's posted work run.
     */
    private fun tapItem(list: RecyclerView, id: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 4000, 300)
        list.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun aSentPhotoIsCroppedToOneToOneAndSaved() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "crop_in.png")
        // The picture is landscape, so a 1:1 crop that keeps the full height should give about
        // 400x400.
        val source = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A returning user (no endless first-use tip); the settings are read through this test's application.
        AppConfig.getInstance().apply { appContext = context; init(context); markEditUsed() }
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
        val activity = Robolectric.buildActivity(EditorActivity::class.java, send).setup().get()
        // The picture is loaded asynchronously, so the menus are tapped only once its bitmap
        // exists.
        waitFor("the picture") { activity.currentView.engine.image.bitmap != null }

        // Main menu "editor", then its "crop" entry.
        tapItem(activity.findViewById(com.cydelor.fxeditor.R.id.recyclerview_editmain_option), com.cydelor.fxeditor.R.id.editor_button_editor)
        tapItem(activity.findViewById(com.cydelor.fxeditor.R.id.recyclerview_editmain_submenu_option), com.cydelor.fxeditor.R.id.editor_button_crop)
        waitFor("the crop editor") { activity.currentView is EditorViewCrop }
        val crop = activity.currentView
        // The crop box is laid out over the picture; the 1:1 ratio makes it square.
        crop.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        // The crop box is fitted over the picture only after the view has a size, so layout comes
        // before the ratio button.
        crop.layout(0, 0, 1080, 1600)
        crop.findViewById<View>(R.id.btn_crop_1_1).performClick()
        crop.findViewById<View>(R.id.editor_button_confirm).performClick()
        // Waits until the crop view has been left and the main view's save button is attached.
        waitFor("the main view") { activity.currentView !is EditorViewCrop && activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save) != null }

        activity.findViewById<View>(com.cydelor.fxeditor.R.id.button_save).performClick()
        waitFor("the saved picture") { shadowOf(activity).resultIntent?.data != null }
        // The path of the saved file is read from the _data column of the last insert.
        val path = shadowOf(context.contentResolver).insertStatements.last().contentValues.getAsString("_data")
        val result = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals("the saved picture is the square crop", result.width, result.height)
        // A height a few pixels under 400 is accepted, to allow for rounding when the box is
        // mapped back to the picture.
        assertTrue("the whole height is kept", result.height in 395..400)
    }
}
