/*
 * Runs the photov2 AiPhotoTask, created through AiPhotoClientV2, against an AiCloudServer that
 * setUp starts fresh for each test. One run goes to a downloaded picture; the other runs while
 * status queries are forced to answer as unavailable. newTask builds the init param with a unique
 * taskId, a saveDir and a loraId in extra, and request supplies one yellow portrait plus a style
 * param. runUntil pumps the main looper for up to 20 s until the listener reports finish or
 * failure.
 */
package com.cydelor.ai.photov2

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
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class AiPhotoTaskV2Test {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application

    private class Record : TaskListener {
        var failure: Int? = null
        var downloaded: String? = null
        var finished = false
        override fun onDownloadComplete(path: String?) { downloaded = path }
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

    /**
     * Always writes to the same file name, so a later call overwrites the earlier photo with
     * identical content.
     */
    private fun photo(): File = File(app.cacheDir, "portrait.jpg").also { file ->
        val bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun aiPhotoJobRunsToDownloadedPicture() {
        val record = Record()
        val task = newTask(record)
        task.start(request())
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        // Besides onFinish, the task's own status must have reached 8.
        assertEquals(8, task.status)
        val job = cloud.jobs.values.single()
        // The downloaded picture must equal the bytes stored for the job's first input.
        assertArrayEquals(cloud.file(job.inputs.first()), File(record.downloaded!!).readBytes())
    }

    private fun newTask(record: TaskListener) = AiPhotoClientV2(app, cloud.host).createTask(AiFaceInitParam().apply {
        // nanoTime keeps the taskIds of the two tasks in one test distinct.
        taskId = "photo-" + System.nanoTime(); templateId = "t9"; userId = "u1"; signKey = "secret"; token = "tk"
        saveDir = File(app.filesDir, "photo").path
        extra["loraId"] = "lora-7"
    }).also { it.taskListener = record }

    private fun request() = AiFaceRequestParam().apply {
        imagePaths = listOf(photo().path)
        params = hashMapOf("style" to "portrait")
    }

    @Test
    fun unavailableStatusQueriesAreRetriedTwiceAndTheThirdFails() {
        // The server answers the next two status queries as unavailable, and the task must retry
        // through them and still finish.
        cloud.unavailableQueries.set(2)
        val first = Record()
        newTask(first).start(request())
        runUntil { first.finished || first.failure != null }
        assertNull(first.failure)

        // With three unavailable answers the retries run out, and the task must fail with code
        // 5000.
        cloud.unavailableQueries.set(3)
        val second = Record()
        newTask(second).start(request())
        runUntil { second.failure != null }
        assertEquals(5000, second.failure)
    }
}
