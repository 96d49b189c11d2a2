/*
 * Drives the local audio picker end to end: a content provider registered under the media store
 * authority answers every query with the rows in the shared companion list, the activity lists
 * what it keeps of them, and the test selects the only row and presses its action button to get
 * the chosen audio back. The rows are static and shared with the provider instance Robolectric
 * creates, so they are cleared and filled first, and the provider is registered before the
 * activity is built so the activity's query finds it.
 */
package com.cydelor.edit

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.music.IAudioInfo
import com.cydelor.slideplayer.module.music.MusicApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAudioListActivityTest {

    /** The media store's audio table, as the device would answer the music query. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Builds a fresh cursor with exactly the requested columns and adds every stored row,
         * ignoring uri, selection, arguments and sort. Each row must therefore hold its values in
         * the projection's order, and addRow throws if a row's length differs. Because all three
         * rows come back, leaving out the short and non-mp3 entries is up to the activity, not the
         * query.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Static, because the provider instance is created by Robolectric and can't be handed
         * data; every test must clear it before use.
         */
        val rows = mutableListOf<Array<Any>>()
    }

    @Test
    fun listsLocalMp3FilesAndReturnsTheChosenOne() {
        val app = RuntimeEnvironment.getApplication()
        // The test runs on a plain Application, so the component factory and the music module are
        // initialised by hand.
        ComponentFactory.instance.initFactory(app)
        MusicApplication().initModuleApp(app)
        // Grants every permission the helper lists, so a storage permission check finds them
        // granted.
        shadowOf(app).grantPermissions(*com.cydelor.common.utils.StoragePermissionHelper.permissions())
        // A real 2048-byte file. All three rows point at this path, so the two left out are
        // dropped for their duration or type, not for a missing file.
        val song = File(app.filesDir, "song.mp3").apply { writeBytes(ByteArray(2048)) }
        rows.clear()
        // name, path, size, duration (ms), mime, date added
        rows += arrayOf<Any>("song.mp3", song.path, 2048L, 65_000L, "audio/mpeg", 2L)
        rows += arrayOf<Any>("short.mp3", song.path, 2048L, 3_000L, "audio/mpeg", 1L) // under 5 s: left out
        rows += arrayOf<Any>("voice.m4a", song.path, 2048L, 65_000L, "audio/mp4", 0L) // not mp3: left out
        // Registered under the media store authority so that queries on MediaStore uris reach this
        // provider.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)

        val controller = Robolectric.buildActivity(LocalAudioListActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(EditResourceIds.recyclerView)
        // The list fills asynchronously. The loop sleeps in real time for background work, runs
        // the main looper's queued tasks, and gives up after ten seconds so that the assertion
        // below reports the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while ((list.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, list.adapter!!.itemCount)
        // A RecyclerView creates no child views until it is measured and laid out. Zero specs are
        // UNSPECIFIED, followed by a 1080 by 1920 layout.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        // Selecting the row rebinds it, so the child is fetched again after the looper runs rather
        // than reused from row.
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val button = list.getChildAt(0).findViewById<View>(EditResourceIds.actionButton)
        assertTrue(button.isSelected)
        button.isPressed = true
        button.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the first row's path and its 65 000 ms duration.
        val info = shadowOf(activity).resultIntent.getParcelableExtra<IAudioInfo>("audioInfo")!!
        assertEquals(song.path, info.path)
        assertEquals(65_000L, info.duration)
    }
}
