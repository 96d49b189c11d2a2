/*
 * Runs a LivePortraitTask, built by LivePortraitClient.createTask from an AiFaceInitParam, against
 * an AiCloudServer in three cases. The first downloads the result into saveDir, the second turns
 * autoDownload off and receives a result url, and the third cancels while the worker is parked in
 * onCompressedPaths. The first two pump the main looper until a terminal callback fires. They then
 * compare the bytes the server holds for the single upload with the downloaded file or with the
 * file at the returned url. The third uses two latches to pause the worker thread, cancels,
 * releases the worker, and waits on its stack before reading the status.
 */
package com.cydelor.ai.liveportrait

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePortraitTaskTest {
    /**
     * A new instance per test method gives each test its own server, which tearDown stops.
     */
    private val cloud = AiCloudServer().start()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun livePortraitJobRunsToDownloadedVideo() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "live.jpg")
        val bitmap = Bitmap.createBitmap(40, 56, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // autoDownload keeps its default here, and the test depends on that default producing
        // onDownloadComplete with a file under filesDir/live.
        val task = LivePortraitClient(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskKey = "t5_u1"; templateId = "t5"; userId = "u1"; signKey = "secret"; token = "tk"
            modelId = "m2"; saveDir = File(app.filesDir, "live").path
        })
        var failure: Int? = null
        var downloaded: String? = null
        // Only the download and failure callbacks are overridden; the loop below ends on whichever
        // fires first, or after 20 s.
        task.taskListener = object : TaskListener {
            override fun onDownloadComplete(path: String?) { downloaded = path }
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        val end = System.currentTimeMillis() + 20_000
        while (downloaded == null && failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertNull(failure)
        // If 20 s pass with neither callback, downloaded!! throws and the test fails.
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(downloaded!!).readBytes())
    }

    /** Without auto download the job ends by handing on the url of its video. */
    @Test
    fun livePortraitJobWithoutDownloadHandsOnTheVideoUrl() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "live-url.jpg")
        val bitmap = Bitmap.createBitmap(40, 56, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val task = LivePortraitClient(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskKey = "t5_u1"; templateId = "t5"; userId = "u1"; signKey = "secret"; token = "tk"
            modelId = "m2"; autoDownload = false
        })
        var finished = false
        var video: String? = null
        task.taskListener = object : TaskListener {
            // onFinish ends the wait, and the url captured before it is what the test checks.
            override fun onResultUrl(url: String?) { video = url }
            override fun onFinish() { finished = true }
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        val end = System.currentTimeMillis() + 20_000
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertNotNull(video)
        // cloud.file resolves the returned url to the bytes the server stores, and these must
        // match the single upload.
        assertArrayEquals(cloud.file(cloud.uploads.single()), cloud.file(video!!))
    }

    /** Cancelled while its worker holds the compressed images, the job stays ended. */
    @Test
    fun livePortraitCancelledDuringItsUploadPreparationStaysEnded() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "live-held.jpg")
        val bitmap = Bitmap.createBitmap(40, 56, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val task = LivePortraitClient(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskKey = "t5_u1"; templateId = "t5"; userId = "u1"; signKey = "secret"; token = "tk"
            modelId = "m2"; autoDownload = false
        })
        // entered tells the test that the worker is inside the hook; go keeps the worker there
        // until the cancel has been issued.
        val entered = CountDownLatch(1)
        val go = CountDownLatch(1)
        var worker: Thread? = null
        task.taskListener = object : TaskListener {
            // Records the calling thread and blocks it until go opens, so the cancel lands while
            // the task is still preparing its upload.
            override fun onCompressedPaths(compressedFilePath: List<String>?): List<String>? {
                worker = Thread.currentThread()
                entered.countDown()
                go.await()
                return null
            }
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        // Fails the test if the worker does not reach the hook within 30 s.
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        task.cancel()
        go.countDown()
        // Waits until the worker has left the task's code.
        while (worker!!.stackTrace.any { it.className.startsWith(LivePortraitTask::class.java.name) }) Thread.sleep(5)
        // The status is read only after the worker has left the task's code, so anything it writes
        // on resuming is already in place.
        assertEquals(8, task.status)
    }
}
