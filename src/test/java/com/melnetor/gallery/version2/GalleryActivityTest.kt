/*
 * Robolectric tests of GalleryActivity reading photos that a test inserts through TestMediaStore.
 * One test checks that picking the newest photo hands back its content uri as the result. The
 * other checks that an empty store shows the no-photos view and keeps the activity open. setUp has
 * to run before any activity is built: it initialises StartupManager, registers the media store
 * provider, then grants the read permissions. Each test builds the activity with setup() and then
 * polls for a view state with waitFor.
 */
package com.melnetor.gallery.version2

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import picture.editor.pictureeditor.pics.fx.R
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GalleryActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StartupManager.getInstance().init(app)
        // Installing first matters because addPhoto inserts through the content resolver, which
        // only reaches this provider once it is registered under the media authority.
        TestMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)
    }

    @Test
    fun getContentReturnsThePickedPhotosUri() {
        TestMediaStore.addPhoto(app, "old.jpg", dateAdded = 1000)
        // With dateAdded 2000 against 1000, this row is the newest, so a newest-first grid puts it
        // at adapter position 0.
        val newest = TestMediaStore.addPhoto(app, "new.jpg", dateAdded = 2000)
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
            .setup()
        val activity = controller.get()
        // Waiting for a count of 2 makes sure both rows are bound before position 0 is read; an
        // earlier, partial list could put another photo there.
        val grid = waitFor { photoGrid(activity)?.takeIf { it.adapter?.itemCount == 2 } }
        // Newest first: the first cell is the photo added last.
        val cell = waitFor { grid.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<PhotoView>(R.id.photoview) }
        cell.performClick()
        // takeIf turns a false isFinishing into null, so waitFor keeps idling until the activity
        // has set its result and begun to finish.
        waitFor { activity.isFinishing.takeIf { it } }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(newest, result.resultIntent.data)
    }

    @Test
    fun anEmptyGalleryTellsThereAreNoPhotos() {
        val activity = Robolectric.buildActivity(GalleryActivity::class.java, Intent(Intent.ACTION_PICK)).setup().get()
        val empty = waitFor { activity.findViewById<View>(R.id.rl_nullimage_alter)?.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(app.getString(R.string.image_null_data), empty.findViewById<TextView>(R.id.null_data_text).text)
        // The grid view still exists when the store is empty; only its adapter holds no items.
        assertEquals(0, photoGrid(activity)!!.adapter!!.itemCount)
        assertTrue(!activity.isFinishing)
    }

    private fun photoGrid(activity: Activity): RecyclerView? =
        activity.findViewById<View>(R.id.recyclerview) as? RecyclerView

    /** Runs the main looper until [probe] gives a value (the gallery loads off the main thread). */
    private fun <T> waitFor(probe: () -> T?): T {
        // 3000 rounds with a 10 ms sleep each bound the wait at roughly 30 seconds plus looper
        // time, after which the AssertionError below fails the test.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }
}
