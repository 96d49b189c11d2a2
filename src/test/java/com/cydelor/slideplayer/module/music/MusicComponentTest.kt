/*
 * Tests MusicComponent's duration reading and clipping on a synthetic MP3 written to filesDir.
 * clip() installs an onClipFinish callback, starts clipMusic and keeps idling the main looper
 * until the callback fires or ten seconds pass. Expected sizes follow from a constant bitrate, so
 * the clip length is proportional to the requested time.
 */
package com.cydelor.slideplayer.module.music

import android.app.Application
import com.calnonex.component.base.component.music.IMusicCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MusicComponentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 128 kbps MP3 of [frames] silent frames (417 bytes each, about 26 ms). */
    private fun mp3(frames: Int) = File(app.filesDir, "song.mp3").apply {
        // Only the first three bytes of each frame are set and the rest stay zero. The same frame
        // is repeated for the whole file.
        val frame = ByteArray(417).also { it[0] = 0xff.toByte(); it[1] = 0xfb.toByte(); it[2] = 0x90.toByte() }
        // Each call overwrites the same song.mp3.
        outputStream().use { out -> repeat(frames) { out.write(frame) } }
    }

    private fun clip(component: MusicComponent, src: String?, start: Long, end: Long): String? {
        val latch = CountDownLatch(1)
        // The "unset" sentinel tells a missing callback apart from a callback that delivered null.
        var result: String? = "unset"
        component.setMusicCallback(object : IMusicCallback {
            override fun onClipFinish(path: String?) {
                result = path
                latch.countDown()
            }
        })
        component.clipMusic(app, src, start, end)
        // the clip result comes on the main thread
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping gives background clipping time to run, and idle() delivers the callback posted
        // to the main thread.
        while (latch.count > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A count still at 1 means the callback never arrived within the deadline.
        assertEquals(0L, latch.count)
        return result
    }

    @Test
    fun clipsMusicToTheTemplateLength() {
        val song = mp3(300)
        val component = MusicComponent()
        val length = component.getMediaDuration(song.path)
        // 300 frames of 417 bytes make 125100 bytes, and 125100 * 8 / 128 gives 7818 ms with
        // integer division.
        assertEquals(song.length() * 8 / 128, length)
        val clipped = File(clip(component, song.path, 0, 3000)!!)
        // With 7818 ms in all, a 3000 ms clip should hold 125100 * 3000 / 7818 = 48004 bytes.
        assertEquals(song.length() * 3000 / length, clipped.length())
        // a clip reaching the end from the start is the whole file
        assertEquals(song.length(), File(clip(component, song.path, 0, length + 1000)!!).length())
    }

    @Test
    fun clipOfAPathWithoutExtensionGivesNothing() {
        // A source path without a dot gets a null result through the callback.
        assertNull(clip(MusicComponent(), "nodot", 0, 1000))
    }
}
