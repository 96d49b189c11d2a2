/*
 * Tests tasks from BaseAiClient against an AiCloudServer that setUp starts and tearDown stops for
 * each test. Tests build a task with newTask, start it on a request, and let runUntil pump the
 * main looper until the Record listener sees a download or a failure. They then read the server's
 * jobs, uploads and request log directly. The last test releases a task while endWhileCompressing
 * holds its worker.
 */
package com.cydelor.ai.aigc

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.endWhileCompressing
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AIGCTaskTest {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application
    private lateinit var photo: File

    /**
     * Keeps only the last failure code and downloaded path. Both null means neither callback ran,
     * which the cancel test checks.
     */
    private class Record : TaskListener {
        var failure: Int? = null
        var downloaded: String? = null
        override fun onDownloadComplete(path: String?) { downloaded = path }
        override fun onFailure(code: Int, msg: String?) { failure = code }
    }

    @Before
    fun setUp() {
        cloud = AiCloudServer().start()
        app = RuntimeEnvironment.getApplication()
        // Every setUp rewrites this file in the app cache dir as a 64x64 green JPEG.
        photo = File(app.cacheDir, "face.jpg")
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @After
    fun tearDown() = cloud.stop()

    private fun newTask(): Pair<BaseTask, Record> {
        val client = BaseAiClient.Builder(app, cloud.host).setConnectTimeout(30, TimeUnit.SECONDS).setMaxConcurrency(4)
        val init = AiFaceInitParam().apply {
            templateId = "style-1"; userId = "u1"; signKey = "secret"; token = "t"
            saveDir = File(app.filesDir, "aigc").path
        }
        val task = client.createTask(init)
        val record = Record()
        task.taskListener = record
        return task to record
    }

    private fun request(vararg paths: String) = AiFaceRequestParam().apply {
        // Paths go in the order given, and the remote-then-local test checks that order on the
        // server. The refusal test builds its request without this params map.
        imagePaths = paths.toList()
        params = hashMapOf("effectType" to "2301")
    }

    /**
     * Each round advances the main looper's clock by step, running what falls due, then sleeps 20
     * ms so worker threads can progress. After 30 s it returns without failing, which leaves the
     * assertions to catch a hang.
     */
    private fun runUntil(step: Duration = Duration.ofMillis(500), done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
    }

    @Test
    fun styleJobRunsToDownloadedImage() {
        val (task, record) = newTask()
        task.start(request(photo.path))
        runUntil { record.downloaded != null || record.failure != null }
        assertNull(record.failure)
        assertEquals(8, task.status)
        // single() throws unless the server holds exactly one job. The result file must equal that
        // job's first stored input byte for byte.
        val job = cloud.jobs.values.single()
        assertArrayEquals(cloud.file(job.inputs.first()), File(record.downloaded!!).readBytes())
    }

    @Test
    fun aRemoteUrlBeforeALocalPhotoSendsBothInOrder() {
        val (first, firstRecord) = newTask()
        first.start(request(photo.path))
        runUntil { firstRecord.downloaded != null || firstRecord.failure != null }
        val remote = cloud.uploads.last()
        val other = File(app.cacheDir, "other.jpg")
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(other).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val (task, record) = newTask()
        task.start(request(remote, other.path))
        runUntil { record.downloaded != null || record.failure != null }
        assertNull(record.failure)
        // The new job's inputs must be the remote URL first and the fresh upload second, matching
        // the request order.
        assertTrue(cloud.jobs.values.any { it.inputs == listOf(remote, cloud.uploads.last()) })
    }

    @Test
    fun missingPhotoOrParamsAreRefusedBeforeAnyRequest() {
        val (missing, missingRecord) = newTask()
        missing.start(request(File(app.cacheDir, "gone.jpg").path))
        // Checked straight after start with no looper pumping, so the refusal is reported inside
        // start itself.
        assertEquals(31500, missingRecord.failure)

        val (noParams, noParamsRecord) = newTask()
        noParams.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        assertEquals(31400, noParamsRecord.failure)
        assertTrue(cloud.requests.isEmpty())
    }

    @Test
    fun cancelOfARunningJobDropsItOnTheServer() {
        // The job never completes on the server, so cancel meets it still running.
        cloud.stepsPerJob = Int.MAX_VALUE
        val (task, record) = newTask()
        task.start(request(photo.path))
        // Waits until the task holds a job id, so the cancel below targets a created job.
        runUntil { task.jobId != null }
        task.cancel()
        runUntil { task.status == 8 }
        assertEquals(8, task.status)
        // After a cancel the server keeps no job, and the task reports neither a result nor a
        // failure.
        assertTrue(cloud.jobs.isEmpty())
        assertTrue(record.failure == null && record.downloaded == null)
    }

    @Test
    fun releaseWhileThePhotoIsCompressedEndsTheJobWithoutACrash() {
        lateinit var task: BaseTask
        val crash = endWhileCompressing(app, { context ->
            task = BaseAiClient(context, cloud.host).createTask(AiFaceInitParam().apply {
                templateId = "style-1"; userId = "u1"; signKey = "secret"; token = "t"
                saveDir = File(app.filesDir, "aigc").path
            })
            task.start(request(photo.path))
        }, { task.release() })
        // Null means the worker, let go after release, threw nothing uncaught.
        assertNull(crash)
        assertEquals(8, task.status)
    }
}
