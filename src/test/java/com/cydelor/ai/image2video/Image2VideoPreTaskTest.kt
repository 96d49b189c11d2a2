/*
 * Tests Image2VideoPreTask's picture check against an AiCloudServer. startCheck writes a new JPEG,
 * prepares the task with an Image2VideoServer built on BaseAiClient's service, sets the listener
 * and starts the task for task id video-1. check then pumps the main looper until status 8 or 30
 * s. The three tests cover a passing check, a rejected picture, and a release while the worker is
 * held inside onCompressedPaths.
 */
package com.cydelor.ai.image2video

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class Image2VideoPreTaskTest {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application

    private class Record : TaskListener {
        /**
         * Only the last onPictureDetectResult is kept, as a pass flag and an error code.
         */
        var check: Pair<Boolean, Int>? = null
        var failure: Int? = null
        var finished = false
        override fun onPictureDetectResult(checkPass: Boolean, errorCode: Int, reason: String?) { check = checkPass to errorCode }
        override fun onFinish() { finished = true }
        override fun onFailure(code: Int, msg: String?) { failure = code }
    }

    @Before
    fun setUp() {
        cloud = AiCloudServer().start()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() = cloud.stop()

    /** Starts the picture check of a new photo. */
    private fun startCheck(record: TaskListener): Image2VideoPreTask {
        // nanoTime gives each call a new file name, so no call reuses an earlier photo's file.
        val photo = File(app.cacheDir, "pose-${System.nanoTime()}.jpg")
        val bitmap = Bitmap.createBitmap(36, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val task = Image2VideoPreTask(app).apply {
            prepare("t1", Image2VideoServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), false, null, null,
                "u1", "secret", 1, "tk", false)
            taskListener = record
        }
        // The listener was set inside apply before this start, so callbacks from the task's first
        // steps reach it.
        task.start(AiFaceRequestParam().apply { taskId = "video-1"; imagePaths = listOf(photo.path) })
        return task
    }

    /** Runs the picture check of a new photo; the pre-task ends (state 8) either way. */
    private fun check(record: Record): Image2VideoPreTask {
        val task = startCheck(record)
        val end = System.currentTimeMillis() + 30_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        return task
    }

    @Test
    fun pictureCheckOfAnUploadedPhotoPasses() {
        val record = Record()
        assertEquals(8, check(record).status)
        // A pass comes with error code -1, and the photo was uploaded once.
        assertEquals(true to -1, record.check)
        assertEquals(true, record.finished)
        assertEquals(1, cloud.uploads.size)
    }

    @Test
    fun rejectedPictureIsReportedOnceAsACheckResultNotAsAFailure() {
        // The server rejects every picture. The test expects code 1011 in the check result, no
        // failure and no onFinish.
        cloud.rejectPictures = true
        val record = Record()
        check(record)
        assertEquals(false to 1011, record.check)
        assertNull(record.failure)
        assertFalse(record.finished)
    }

    /** Released while its worker hands over the compressed photos, the pre-task stays released. */
    @Test
    fun releasedWhileItsWorkerHandsOverThePhotosStaysReleased() {
        val entered = CountDownLatch(1)
        val go = CountDownLatch(1)
        var worker: Thread? = null
        val task = startCheck(object : TaskListener {
            // The only callback overridden; it records the worker and blocks it until go opens.
            override fun onCompressedPaths(compressedFilePath: List<String>?): List<String>? {
                worker = Thread.currentThread()
                entered.countDown()
                go.await()
                return null
            }
        })
        // Bounded wait, so a worker that never hands over the photos fails the test instead of
        // hanging it.
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        task.release()
        go.countDown()
        val name = task.javaClass.name
        // Polls until no stack frame of the worker starts with the task's class name, nested
        // classes included, so the worker has left the task's code.
        while (worker!!.stackTrace.any { it.className.startsWith(name) }) Thread.sleep(5)
        // The worker's remaining steps must not move the released task off state 8.
        assertEquals(8, task.status)
    }
}
