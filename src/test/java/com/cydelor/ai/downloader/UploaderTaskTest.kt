/*
 * Tests UploaderTask against an AiCloudServer and against a port nothing listens on. setUp clears
 * the process-wide cached upload service so each task builds it from its own host. waitForTheEnd
 * pumps the main looper until status 8 or 60 s. Success hands on the server's upload URLs, in
 * order, as paidImages, while a refused connection ends in a failure code and no URLs.
 */
package com.cydelor.ai.downloader

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.time.Duration
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploaderTaskTest {
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Must run before any UploaderTask is built, or a task would reuse a service made for an
     * earlier test's host.
     */
    @Before
    fun setUp() = forgetUploadService()

    @After
    fun tearDown() = cloud.stop()

    /**
     * Widths 20 and 21 with different colors make the two JPEGs differ.
     */
    private fun photos() = listOf(Color.RED, Color.BLUE).mapIndexed { i, color ->
        File(app.cacheDir, "stitch$i.jpg").also { file ->
            val bitmap = Bitmap.createBitmap(20 + i, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.path
    }

    private fun waitForTheEnd(task: UploaderTask) {
        val end = System.currentTimeMillis() + 60_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            // The upload server answers on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun twoPhotosForAStitchAreUploadedAndTheirUrlsHandedOnInOrder() {
        val photos = photos()
        var urls: List<String>? = null
        var failure: Int? = null
        val task = UploaderTask(app, cloud.host).apply {
            setListener(object : TaskListener {
                // Only paidImages is kept; the other two lists are ignored.
                override fun onResultPaths(imagePaths: List<String>?, bigImages: List<String>?, paidImages: List<String>?) { urls = paidImages }
                override fun onFailure(code: Int, msg: String?) { failure = code }
            })
        }
        task.start("u1", "secret", photos)
        waitForTheEnd(task)
        assertNull(failure)
        // Comparing whole lists requires the same URLs in the same order and no extra uploads.
        assertEquals(cloud.uploads.toList(), urls)
    }

    @Test
    fun anUploadToAHostThatRefusesReportsAConnectionFailure() {
        // ServerSocket(0) takes a free port and use closes it again, leaving a port that refuses
        // the upload's connection.
        val closedPort = ServerSocket(0).use { it.localPort }
        var urls: List<String>? = null
        var failure: Int? = null
        val task = UploaderTask(app, "http://127.0.0.1:$closedPort/").apply {
            setListener(object : TaskListener {
                override fun onResultPaths(imagePaths: List<String>?, bigImages: List<String>?, paidImages: List<String>?) { urls = paidImages }
                override fun onFailure(code: Int, msg: String?) { failure = code }
            })
        }
        task.start("u1", "secret", photos())
        waitForTheEnd(task)
        // A thrown I/O error: base 100000 plus 2400.
        assertEquals(102400, failure)
        assertNull(urls)
    }
}

/** The upload service is built once per process, from the first task's host; each test starts without it. */
fun forgetUploadService() {
    // The field is static, so set gets null as its target. A renamed field makes getDeclaredField
    // throw NoSuchFieldException.
    UploaderTask::class.java.getDeclaredField("cachedService").apply { isAccessible = true }.set(null, null)
}
