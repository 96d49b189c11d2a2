/*
 * Opens two picture editors on a 64×64 grey PNG. The hair test waits for the colour list and picks
 * its first colour. Saving without purchase must show an AdDialog and start nothing. Saving after
 * setPurchased(true) must start ShareActivity with a 64-wide saved image whose centre is no longer
 * grey. The age test checks the slider layout the age editor opens with. The purchase flag lives
 * in the AppConfig singleton, so it is cleared after each test.
 */
package com.cydelor.editor

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.common.ui.AdDialog
import com.cydelor.editor.age.EditAgeActivity
import com.cydelor.editor.hair.EditHairActivity
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.fxeditor.R
import com.cydelor.fxeditor.share.ShareActivity
import com.cydelor.fxeditor.touch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditHairTest {

    @After
    fun tearDown() {
        AppConfig.getInstance().setPurchased(false)
    }

    /**
     * Sleeps 20 ms and idles the main looper per round, and fails naming the awaited step once 10
     * s have passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun hairColourIsAppliedAndTheChargedColourNeedsVipToSave() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "portrait.png")
        // A plain grey picture, so any tint shows at the centre pixel of the saved output.
        val source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(picture).use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val activity = Robolectric.buildActivity(EditHairActivity::class.java,
            Intent().putExtra("path", picture.absolutePath)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_bottom)
        // Two colours are expected in the list.
        waitFor("the hair colours") { (list.adapter?.itemCount ?: 0) == 2 }
        assertNotNull("Save shows before any pick", activity.findViewById<ImageView>(R.id.iv_icon_save).drawable)
        // measure(0, 0) measures with unspecified specs; the layout then places the holders so
        // position 0 can be found.
        list.measure(0, 0); list.layout(0, 0, 1080, 300)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // "brown" is a charged colour: without VIP the save asks for an ad or a subscription.
        touch(activity, activity.findViewById(R.id.editor_button_save))
        assertTrue(ShadowDialog.getLatestDialog() is AdDialog)
        // No share screen is started while the dialog is up.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        AppConfig.getInstance().setPurchased(true)
        touch(activity, activity.findViewById(R.id.editor_button_save))
        // The save may finish later, so the test waits with peek, which leaves the started
        // activity queued for the next line to take.
        waitFor("the share screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, share.intent.component!!.className)
        // The shareImagePath of the share intent is decoded to check its size and tint.
        val saved = File(share.intent.getStringExtra("shareImagePath")!!).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
        assertEquals(64, saved.width)
        // (32, 32) is the centre of the 64×64 picture; it must differ from the source grey.
        assertNotEquals("the saved picture carries the hair tint", Color.GRAY, saved.getPixel(32, 32))
    }

    /** The age editor as the gallery opens it: its strength slider and the slider's label under the picture. */
    @Test
    fun theAgeEditorOpensWithItsSlider() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "face.png")
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            .let { b -> FileOutputStream(picture).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        val activity = Robolectric.buildActivity(EditAgeActivity::class.java,
            Intent().putExtra("path", picture.absolutePath)).setup().get()
        // The age editor shows its label and hides the colour list.
        assertEquals("Aging", activity.findViewById<TextView>(R.id.tv_label).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_bottom).visibility)
        val sliders = activity.findViewById<ViewGroup>(R.id.edit_bottom_resources)
        // Exactly one direct child of edit_bottom_resources is a SeekBarLayout.
        assertEquals(1, (0 until sliders.childCount).map { sliders.getChildAt(it) }.filterIsInstance<SeekBarLayout>().size)
        val under = activity.findViewById<ViewGroup>(R.id.root_layout)
        // Only direct children of root_layout are searched for a TextView.
        assertTrue("the slider's label over the picture", (0 until under.childCount).any { under.getChildAt(it) is TextView })
    }
}
