/*
 * Runs an Image2VideoTask of type AiHug from start to finish against an AiCloudServer that setUp
 * starts fresh for each test and tearDown stops. Two JPEGs, each filled with one colour, are
 * written to the cache dir and passed as the request's image paths. The test then pumps the
 * Robolectric main looper until the Record listener sees a download or a failure. The assertions
 * compare the server's recorded uploads, job inputs and stored file bytes with what the task
 * downloaded. They also check that a cancel reaches the server's cancel endpoint and empties its
 * job table.
 */
package com.cydelor.ai.image2video

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.downloader.Downloader
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Image2VideoTaskTest {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application

    /**
     * Captures only the three callbacks the tests read. The listener writes these fields and
     * runUntil polls them, so each test builds a fresh Record.
     */
    private class Record : TaskListener {
        var created = false
        var failure: Int? = null
        var downloaded: String? = null
        override fun onUploadComplete(baseTask: com.cydelor.ai.base.BaseTask) { created = true }
        override fun onDownloadComplete(path: String?) { downloaded = path }
        override fun onFailure(code: Int, msg: String?) { failure = code }
    }

    @Before
    fun setUp() {
        cloud = AiCloudServer().start()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() = cloud.stop()

    /**
     * Writes a 40x60 bitmap filled with one colour as a JPEG at quality 90 and returns its path.
     * Passing different colours gives the two hug photos different bytes.
     */
    private fun photo(name: String, color: Int): String = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    /**
     * Wires the task to a service on the server's host with concurrency 4, a Downloader built with
     * 30_000 for both values, and a save path under filesDir/video. The listener is attached last.
     */
    private fun newTask(record: Record) = Image2VideoTask(app).also {
        val client = BaseAiClient.Builder(app, cloud.host).setMaxConcurrency(4)
        it.init("hug-1", Image2VideoServer(app, client.createService(cloud.host)), true, Downloader(30_000, 30_000),
            File(app.filesDir, "video").path, "u1", "secret", 0, "tk", P2Type.AiHug, false, 100L, 0, 100L)
        it.taskListener = record
    }

    private fun hug() = AiFaceRequestParam().apply {
        p2Type = P2Type.AiHug
        poseSequenceId = "pose-3"
        imagePaths = listOf(photo("left.jpg", Color.RED), photo("right.jpg", Color.BLUE))
    }

    /**
     * Polls for up to 30 s. Each round advances the main looper by 500 ms so posted and delayed
     * callbacks run, then sleeps 20 ms so background threads can progress. A timeout returns
     * silently, leaving the asserts that follow to report it.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun hugVideoFromTwoPhotosRunsToDownloadedVideo() {
        val record = Record()
        newTask(record).start(hug())
        runUntil { record.downloaded != null || record.failure != null }
        assertNull(record.failure)
        assertEquals(2, cloud.uploads.size)
        // single() also asserts that the two photos produced exactly one job.
        val job = cloud.jobs.values.single()
        assertEquals(cloud.uploads, job.inputs)
        // Passes only if the downloaded video has the same bytes the server stores for the job's
        // first input.
        assertArrayEquals(cloud.file(job.inputs.first()), File(record.downloaded!!).readBytes())
    }

    @Test
    fun cancelOfAQueuedVideoJobDropsItOnTheServer() {
        // Makes each job take 50 steps so it is still open on the server when the cancel arrives.
        cloud.stepsPerJob = 50
        val record = Record()
        val task = newTask(record)
        task.start(hug())
        // Waits only for onUploadComplete, not for the job to end, so the cancel hits a job that
        // is still running.
        runUntil { record.created }
        assertEquals(1, cloud.jobs.size)
        task.cancel()
        runUntil { cloud.jobs.isEmpty() }
        assertTrue(cloud.jobs.isEmpty())
        // 8 is the status the other tests also expect once a task has ended.
        assertEquals(8, task.status)
        assertTrue(cloud.requests.any { it.endsWith("/image2VideoCancel") })
    }
}
