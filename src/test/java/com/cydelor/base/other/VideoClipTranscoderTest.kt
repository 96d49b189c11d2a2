/*
 * Checks that VideoClipTranscoder.transcode reports failure for a source file holding plain text
 * rather than a video, by calling its callback with null.
 */
package com.cydelor.base.other

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoClipTranscoderTest {

    @Test
    fun aFileWithNoVideoTrackTellsTheCallerItFailed() {
        val app = RuntimeEnvironment.getApplication()
        val src = File(app.cacheDir, "broken.mp4").apply { writeText("not a video") }
        val results = mutableListOf<String?>()
        VideoClipTranscoder.transcode(app, src.path, File(app.cacheDir, "out.mp4").path, 1000, 0, 64, 64, 0, null) { results += it }
        // Exactly one callback, carrying null: no output path and no second call.
        assertEquals(listOf<String?>(null), results)
    }
}
