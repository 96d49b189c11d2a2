/*
 * Tests FaceFusionTask from FaceFusionClient, with FaceCutInterceptor added, against an
 * AiCloudServer started fresh per test after StartupManager is initialised with the app. Each test
 * starts a task on a photo and pumps the main looper through runUntil until the Record listener
 * shows the awaited event. It then checks the listener, the task's progress and status, and the
 * server's jobs and request log. Server settings (busy query answers, queue limit, delay) and a
 * stopped server's host steer each failure test to the code it expects.
 */
package com.cydelor.ai.facefusion

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.BaseTask
import com.cydelor.base.view.aiface.FaceCutInterceptor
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
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceFusionTaskTest {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application
    private lateinit var photo: File

    /**
     * Besides result and failure, records whether onUploadComplete and onFinish ran; the success
     * and cancel tests wait or assert on these.
     */
    private class Record : TaskListener {
        var failure: Int? = null
        var downloaded: String? = null
        var enqueued = false
        var finished = false
        override fun onUploadComplete(baseTask: BaseTask) { enqueued = true }
        override fun onDownloadComplete(path: String?) { downloaded = path }
        override fun onFinish() { finished = true }
        override fun onFailure(code: Int, msg: String?) { failure = code }
    }

    @Before
    fun setUp() {
        cloud = AiCloudServer().start()
        app = RuntimeEnvironment.getApplication()
        StartupManager.getInstance().init(app)
        photo = photo("face.jpg", Color.RED)
    }

    /**
     * A new name and color give a file that was not uploaded earlier in the test.
     */
    private fun photo(name: String, color: Int) = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @After
    fun tearDown() = cloud.stop()

    /**
     * Defaults to the shared server and a 30 s connect timeout; the failure test overrides the
     * host and the timeout.
     */
    private fun newTask(host: String = cloud.host, timeoutSeconds: Long = 30): Pair<FaceFusionTask, Record> {
        val client = FaceFusionClient.Builder(app, host).setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(FaceCutInterceptor(app)).build()
        val task = client.createTask("p1", "m1", "t1", "secret", true, File(app.filesDir, "out").path, 0)
        val record = Record()
        task.taskListener = record
        return task to record
    }

    /** Runs the main looper (timers and callbacks) until [done] or 20 s of real time. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun fusionJobRunsToDownloadedResult() {
        val (task, record) = newTask()
        task.start(listOf(photo.path))
        // Waits on onFinish rather than on the download callback.
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        // Progress must read exactly 100 once the task has finished.
        assertEquals(100f, task.currentProgress)
        assertEquals(8, task.status)
        val job = cloud.jobs.values.single()
        assertArrayEquals(cloud.file(job.inputs.first()), File(record.downloaded!!).readBytes())
    }

    @Test
    fun busyQueriesAreRetriedTwiceAndTheThirdFails() {
        // Two busy query answers still let the task finish, while three fail it with -6, so at
        // most two retries are allowed.
        cloud.busyQueries.set(2)
        val (task, record) = newTask()
        task.start(listOf(photo.path))
        runUntil { record.finished || record.failure != null }
        assertTrue(record.finished)

        cloud.busyQueries.set(3)
        val (again, second) = newTask()
        again.start(listOf(photo.path))
        runUntil { second.failure != null }
        assertEquals(-6, second.failure)
    }

    @Test
    fun cancelAfterEnqueueDropsTheJobAndReleasesTheTask() {
        val (task, record) = newTask()
        task.start(listOf(photo.path))
        // Cancels once onUploadComplete has run, the point this test treats as enqueued.
        runUntil { record.enqueued }
        task.cancel()
        runUntil { task.status == 8 }
        assertEquals(8, task.status)
        // The cancel must reach the server's cancel path. After it the server holds no job, and
        // the listener has seen neither a finish nor a failure.
        assertTrue(cloud.requests.contains("/style/v1/cancelFaceFusion"))
        assertTrue(cloud.jobs.isEmpty())
        assertTrue(!record.finished && record.failure == null)
    }

    @Test
    fun fullQueueUploadFailureAndTimeoutEachFailTheTask() {
        // With a queue limit of 0 the server takes no job, and the task is expected to fail with
        // -7.
        cloud.queueLimit = 0
        val (full, fullRecord) = newTask()
        full.start(listOf(photo.path))
        runUntil { fullRecord.failure != null }
        assertEquals(-7, fullRecord.failure)

        // A photo never uploaded before, so no cached url skips the upload.
        val closed = AiCloudServer().start().also { it.stop() }
        // A stopped server's host refuses the connection, so the upload is expected to fail with
        // -2.
        val (unreachable, unreachableRecord) = newTask(host = closed.host)
        unreachable.start(listOf(photo("other.jpg", Color.BLUE).path))
        runUntil { unreachableRecord.failure != null }
        assertEquals(-2, unreachableRecord.failure)

        // A 2 s server delay against a 1 s connect timeout is expected to end in -4.
        cloud.delayMillis = 2_000
        val (slow, slowRecord) = newTask(timeoutSeconds = 1)
        slow.start(listOf(photo.path))
        runUntil { slowRecord.failure != null }
        assertEquals(-4, slowRecord.failure)
    }
}
