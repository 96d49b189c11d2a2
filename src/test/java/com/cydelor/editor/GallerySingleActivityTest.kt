/*
 * Drives the single-pick gallery under Robolectric. It grants the media permissions and adds one
 * photo to the test media store. It then waits for the first grid cell, taps its photo, and checks
 * that the activity finishes with RESULT_OK and that photo's path. The waitFor helper drains the
 * main looper between probes, so each step sees the work the previous one queued.
 */
package com.cydelor.editor

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.TestMediaStore
import com.melnetor.gallery.widget.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GallerySingleActivityTest {
    @Test
    fun aPickedBackgroundComesBackAsItsPath() {
        val app = RuntimeEnvironment.getApplication()
        // Startup init, store install, permissions and the photo all come before buildActivity, so
        // the gallery's first load finds the photo.
        StartupManager.getInstance().init(app)
        TestMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
        TestMediaStore.addPhoto(app, "background.jpg")
        val gallery = Robolectric.buildActivity(GallerySingleActivity::class.java).setup().get()
        val cell = waitFor {
            (gallery.findViewById<View>(R.id.recyclerview) as? RecyclerView)
                ?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<PhotoView>(R.id.photoview)
        }
        cell.performClick()
        // takeIf turns false into null, which keeps waitFor polling until finish() has been
        // called.
        waitFor { gallery.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        assertEquals(app.filesDir.absolutePath + "/background.jpg", shadowOf(gallery).resultIntent.getStringExtra("path"))
    }

    /**
     * Runs up to 3000 rounds of idle, probe, and 10 ms sleep, which is about 30 s of sleeping. It
     * returns the first non-null probe value and throws AssertionError if none comes.
     */
    private fun <T> waitFor(probe: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }
}
