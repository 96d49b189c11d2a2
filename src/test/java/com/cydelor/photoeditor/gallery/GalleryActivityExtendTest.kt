package com.cydelor.photoeditor.gallery

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.editor.age.EditAgeActivity
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.widget.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleryActivityExtendTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        TestMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
    }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun pickingAPhotoOpensTheChosenEditorWithIt() {
        TestMediaStore.addPhoto(app, "face.jpg", dateAdded = 1000)
        val activity = Robolectric.buildActivity(GalleryActivityExtend::class.java,
            Intent().putExtra("edit_function_id", 2).putExtra("activity_from", "home")).setup().get()
        val grid = waitFor("the photo grid") {
            (activity.findViewById<View>(R.id.recyclerview) as? RecyclerView)?.takeIf { (it.adapter?.itemCount ?: 0) >= 2 }
        }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        val cell = waitFor("the photo cell") {
            (0 until grid.adapter!!.itemCount).firstNotNullOfOrNull {
                grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<PhotoView>(R.id.photoview)
            }
        }
        cell.performClick()
        // An interstitial that another screen preloaded comes first; closing it goes on.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()

        val editor = waitFor("the editor") { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(EditAgeActivity::class.java.name, editor.intent.component!!.className)
        assertEquals(4098, editor.requestCode)
        assertTrue(editor.intent.getStringExtra("path")!!.endsWith("face.jpg"))
    }
}
