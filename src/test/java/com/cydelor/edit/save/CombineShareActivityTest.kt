/*
 * Checks the share page for a saved video. Given a path, the page builds the video share view, and
 * its last channel starts a system chooser around a send intent for the file. Given no path, it
 * finishes at once with the share_failed toast. StartupManager is initialised before each test,
 * since the page uses what the program's start sets up.
 */
package com.cydelor.edit.save

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.cydelor.edit.save.view.ShareVideoPlayView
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
import org.robolectric.shadows.ShadowToast
import startup.StartupManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CombineShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the program's start sets up (the app's context, its stores) before any screen. */
    @Before
    fun setUp() = StartupManager.getInstance().init(app)

    @Test
    fun sharesTheSavedVideoThroughTheSystemChooser() {
        // Only the shared type and the file name in the URI are checked, not the bytes.
        val video = File(app.filesDir, "saved.mp4").apply { writeBytes(ByteArray(64)) }
        val intent = Intent(app, CombineShareActivity::class.java)
            .putExtra("key_mv_path", video.path).putExtra("key_mv_from", "edit_page")
        val activity = Robolectric.buildActivity(CombineShareActivity::class.java, intent).setup().get()
        // no recommendations: the video share view with its channels ("More" is always there)
        val view = activity.findViewById<android.view.ViewGroup>(picture.editor.pictureeditor.pics.fx.R.id.shareContainer)
            .getChildAt(0) as ShareVideoPlayView
        // The last child of channelRow is taken as More.
        val more = view.channelRow.getChildAt(view.channelRow.childCount - 1) as TextView
        more.performClick()
        // The chooser wraps the send intent in EXTRA_INTENT, which carries the MIME type and the
        // file as EXTRA_STREAM.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI text is the failure message; only its ending is checked, whatever its scheme.
        assertTrue(uri.toString(), uri.toString().endsWith("saved.mp4"))
    }

    @Test
    fun aMissingFileEndsThePageWithAToast() {
        // An intent without key_mv_path.
        val activity = Robolectric.buildActivity(CombineShareActivity::class.java,
            Intent(app, CombineShareActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(picture.editor.pictureeditor.pics.fx.R.string.share_failed), ShadowToast.getTextOfLatestToast())
    }
}
