/*
 * Drives the clip screen end to end under Robolectric. It writes a synthetic MP3 to app storage
 * and opens CombineClipActivity with it and a 10 s template length. It then taps the clip button
 * and polls the main looper until the screen finishes. The result must carry a BeatMusicItem whose
 * originalPath is the input file and whose path names a new file. That new file is cut to the
 * template length from the start.
 */
package com.cydelor.edit.clip

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import com.calnonex.component.base.ComponentFactory
import com.cydelor.common.utils.ClickGuard
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.music.bean.BeatMusicItem
import com.cydelor.slideplayer.module.music.MusicApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
class CombineClipActivityTest {

    /** Leaves no click behind for the next test (the guard outlives each test's clock). */
    @After
    fun forgetTheClick() = ClickGuard.reset()

    @Test
    fun clipsTheMusicToTheTemplateLengthAndHandsItBack() {
        // The component factory and the music module are initialised on the test application
        // before the activity is built.
        val app = RuntimeEnvironment.getApplication()
        ComponentFactory.instance.initFactory(app)
        MusicApplication().initModuleApp(app)
        // a 128 kbps MP3 of about 26 s
        val song = File(app.filesDir, "long.mp3").apply {
            val frame = ByteArray(417).also { it[0] = 0xff.toByte(); it[1] = 0xfb.toByte(); it[2] = 0x90.toByte() }
            // 1000 copies of the 417-byte frame give a 417,000-byte file.
            outputStream().use { out -> repeat(1000) { out.write(frame) } }
        }
        // The duration in ms is bits divided by kbps: 417,000 × 8 / 128 = 26,062 after Long
        // division.
        val item = BeatMusicItem().apply { name = "long"; path = song.path; setDuration(song.length() * 8 / 128) }
        val intent = Intent(app, CombineClipActivity::class.java)
            .putExtra("audioInfo", item).putExtra("template_duration", 10_000L)
        // setup() runs create, start and resume, so the clip button exists before it is clicked.
        val activity = Robolectric.buildActivity(CombineClipActivity::class.java, intent).setup().get()

        // the double-click guard is process wide: a click of an earlier test must not swallow this one
        ClickGuard.reset()
        activity.findViewById<View>(EditResourceIds.btnClip).performClick()
        // Polls for up to 30 s, sleeping 20 ms and running queued main-looper work each round, so
        // results posted back to the main thread get handled. A timeout falls through to the
        // assertions, which then fail.
        val deadline = System.currentTimeMillis() + 30_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val clipped = shadowOf(activity).resultIntent.getSerializableExtra("audioInfo") as BeatMusicItem
        assertEquals(song.path, clipped.originalPath)
        // The length check below expects bytes in proportion to time: 417,000 × 10,000 / 26,062 =
        // 160,003 bytes.
        val clip = File(clipped.path)
        assertTrue(clip.exists())
        // 10 s of the 26 s file, from the start
        assertEquals(song.length() * 10_000 / item.getDuration(), clip.length())
    }
}
