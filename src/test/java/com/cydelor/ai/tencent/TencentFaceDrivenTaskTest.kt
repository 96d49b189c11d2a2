/*
 * Drives TencentFaceDrivenTask through a client built against an AiCloudServer. startTask writes a
 * solid-colour photo and starts a task on it. It also records every progress state in order and
 * captures the downloaded path or the failure code. The tests then change the server's settings to
 * cover several cases: a normal run, picture cropping, reuse of an earlier upload, a full queue,
 * failing status queries and cancelling. Status 8 ends every run, whether it succeeded, failed or
 * was cancelled, so each test waits for that status before checking the recorded states.
 */
package com.cydelor.ai.tencent

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class TencentFaceDrivenTaskTest {
    /**
     * Each test instance starts its own server, and tearDown stops it.
     */
    private val cloud = AiCloudServer().start().apply { waitTimeSeconds = 1 }
    private val app = RuntimeEnvironment.getApplication()
    private val saveDir = File(app.filesDir, "driven")
    /**
     * Every progress state the task reports, in the order reported, shared by all tasks started in
     * one test.
     */
    private val states = ArrayList<Int>()
    private var failure: Int? = null
    private var downloaded: String? = null

    @After
    fun tearDown() = cloud.stop()

    /** A task of the client at the stand-in, started on a photo of [color]. */
    private fun startTask(color: Int, width: Int = 48, height: Int = 48): TencentFaceDrivenTask {
        // The same colour gives the same file name and the same bytes, which
        // theSamePictureIsNotUploadedAgain relies on.
        val photo = File(app.cacheDir, "face_$color.jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A new client is built on each call, so the reuse checked in
        // theSamePictureIsNotUploadedAgain holds across clients.
        val client = TencentFaceDrivenClient.Builder(app, cloud.host)
            .setConnectTimeout(30L, TimeUnit.SECONDS).setReadTimeout(300L, TimeUnit.SECONDS).build()
        val task = client.createTask("p1", "m1", "t1", true, "secret", saveDir.path, false, "u1")
        val clientListener = task.progressListener!!
        // The client's own listener is wrapped rather than replaced, so the client still receives
        // every state after the test records it.
        task.progressListener = { state, t -> states.add(state); clientListener(state, t) }
        task.taskListener = object : TaskListener {
            override fun onDownloadComplete(path: String?) { downloaded = path }
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.start(photo.path, false)
        // The client can look up the running task by the same three ids it was created with.
        assertEquals(task, client.findTask("p1", "m1", "t1"))
        return task
    }

    private fun runUntil(condition: () -> Boolean) {
        // The wait is up to 60 seconds, with 200 ms of looper time per round.
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    @Test
    fun faceDrivingJobRunsToDownloadedVideo() {
        val task = startTask(0xFF3366CC.toInt())
        runUntil { task.status == 8 }
        assertNull(failure)
        // A clean run reports states 1 to 6 and then 8. State 7 appears only when the task is
        // cancelled.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 8), states)
        // The stand-in's video is made from the uploaded picture.
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(downloaded!!).readBytes())
        assertEquals(100f, task.currentProgress)
    }

    @Test
    fun thePictureIsUploadedWithSidesCutToMultiplesOf16() {
        // A 40 by 60 photo is used so that neither side is a multiple of 16.
        val task = startTask(0xFF3399CC.toInt(), 40, 60)
        runUntil { task.status == 8 }
        assertNull(failure)
        val sent = cloud.file(cloud.uploads.single())!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, 0, sent.size, bounds)
        // Each side is cut down to a multiple of 16: 40 becomes 32 and 60 becomes 48.
        assertEquals(listOf(32, 48), listOf(bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun theSamePictureIsNotUploadedAgain() {
        val first = startTask(0xFF66CC99.toInt())
        runUntil { first.status == 8 }
        states.clear()
        // Same colour, so the same picture as the first task.
        val second = startTask(0xFF66CC99.toInt())
        runUntil { second.status == 8 }
        // the url of the first upload is enqueued at once
        assertEquals(listOf(1, 3, 4, 5, 6, 8), states)
        assertEquals(1, cloud.uploads.size)
        // The upload is skipped, but the job is still submitted once per task.
        assertEquals(2, cloud.requests.count { it == "/style/v1/videoFaceDriven" })
    }

    @Test
    fun fullQueueEndsTheTaskWithTheLimitCode() {
        // With no room in the queue, the task still reaches status 8, reports -7 and downloads
        // nothing.
        cloud.queueLimit = 0
        val task = startTask(0xFF33CC66.toInt())
        runUntil { task.status == 8 }
        assertEquals(-7, failure)
        assertNull(downloaded)
    }

    @Test
    fun failedStatusQueriesAreRetriedTwiceThenReported() {
        // The first three status queries fail. The task gives up after the third query, which is
        // one try plus two retries, and reports -6.
        cloud.unavailableQueries.set(3)
        val task = startTask(0xFFCC6633.toInt())
        runUntil { task.status == 8 }
        assertEquals(-6, failure)
        assertEquals(3, cloud.requests.count { it == "/style/v1/queryVideoFaceDriven" })
    }

    @Test
    fun cancelDropsTheServerJobAndEndsWithoutFailure() {
        // Many steps keep the server job running long enough to cancel the task while its status
        // is 4.
        cloud.stepsPerJob = 100
        val task = startTask(0xFF9933CC.toInt())
        runUntil { task.status == 4 }
        task.cancel()
        runUntil { task.status == 8 }
        // Cancelling adds state 7 before 8. The server's job list is then empty, and no failure is
        // reported.
        assertEquals(listOf(1, 2, 3, 4, 7, 8), states)
        assertTrue(cloud.jobs.isEmpty())
        assertNull(failure)
    }
}
