/*
 * Checks that DownloadManager.downloadByUrlCancelable fetches a zip from a ContentServer, and that
 * SevenZUtils can unpack the result. The listener turns callbacks into a list of event names, and
 * the main looper is pumped until enough events arrive. The test then checks a second download to
 * a target that already exists and a download of a file the server lacks.
 */
package com.cydelor.base.manager

import android.os.Looper
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.SevenZUtils
import contentserver.ContentServer
import download.FileWriteCallback
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloadManagerTest {
    private lateinit var server: ContentServer
    private val events = mutableListOf<String>()
    /**
     * Progress is ignored; only start, finish and failure are recorded.
     */
    private val listener = object : FileWriteCallback {
        override fun onStart() { events += "start" }
        override fun onProgress(tag: String?, progress: Int) {}
        override fun onFinish(path: String?) { events += "finish" }
        override fun onFailure(msg: String?) { events += "fail" }
    }

    @Before
    fun setUp() {
        // AppContextHolder is initialised before any download runs.
        AppContextHolder.init(RuntimeEnvironment.getApplication())
        server = ContentServer.start()
    }

    /**
     * Returns once count events have arrived, or after 10 seconds.
     */
    private fun waitFor(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (events.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun downloadsAndUnpacksATemplate() {
        // server.zip builds an archive with a config and 9000 bytes of value 3, and returns its
        // URL.
        val zip = server.zip("/files/t1.zip", mapOf("t1/config.json" to "{}".toByteArray(), "t1/a.mp4" to ByteArray(9000) { 3 }))
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "dl").apply { mkdirs() }
        val target = File(dir, "t1.zip")
        DownloadManager.downloadByUrlCancelable(zip, target.path, listener)
        waitFor(2)
        assertEquals(listOf("start", "finish"), events)
        // The download used a secure connection.
        assertTrue(server.last("/files/t1.zip").secure)
        // extract7z returned 0 here, and the archive's file came out intact.
        assertEquals(0, SevenZUtils.extract7z(target.path, dir.path, true))
        assertArrayEquals(ByteArray(9000) { 3 }, File(dir, "t1/a.mp4").readBytes())
        // a file that is there already counts as downloaded; a missing one fails
        events.clear()
        // The target exists after the first download, so this call reports finish without start.
        DownloadManager.downloadByUrlCancelable(zip, target.path, listener)
        DownloadManager.downloadByUrlCancelable(server.secureUrl() + "/files/none.zip", File(dir, "none.zip").path, listener)
        waitFor(2)
        // Finish is recorded before fail.
        assertEquals(listOf("finish", "fail"), events)
        // config.json is not an archive, and extract7z returns 1 for it.
        assertEquals(1, SevenZUtils.extract7z(File(dir, "t1/config.json").path, dir.path, true))
    }
}
