/*
 * Runs a face-swap job end to end against an AiCloudServer started before each test. The task
 * comes from SwapFaceClient.createTask, and the Record object is installed as both its task
 * listener and its swap-face listener. Each downloaded result is stored with its template id, and
 * the end or a failure code is noted. The test pumps the main looper until the task finishes or
 * fails. It then checks that there is one result per requested template and that each result
 * equals the single uploaded picture.
 */
package com.cydelor.ai.swapface

import aicallback.ExportCallback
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
class SwapFaceTaskTest {
    private lateinit var cloud: AiCloudServer
    private lateinit var app: Application

    /** What the template editor hears: each saved result with its template, failures. */
    private class Record : TaskListener, ExportCallback {
        var failure: Int? = null
        val downloaded = ArrayList<Pair<String, String>>()
        var finished = false
        /**
         * The result path is paired with the template it belongs to. A null path fails the test
         * here.
         */
        override fun onFinish(path: String?, maskUrl: SwapFaceUrl) { downloaded.add(path!! to maskUrl.templateId) }
        override fun onMaskFailed(maskUrl: SwapFaceUrl) {}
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
     * The task key includes System.nanoTime() so that each created task gets a distinct key.
     * createTask's result is cast because the test reads SwapFaceTask's status.
     */
    private fun newTask(record: Record) = SwapFaceClient(app, cloud.host).createTask(AiFaceInitParam().apply {
        taskKey = "swap-" + System.nanoTime(); userId = "u1"; signKey = "secret"
        saveDir = File(app.filesDir, "swap").path
    }).also { it.taskListener = record; it.setSwapFaceListener(record) } as SwapFaceTask

    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // The wait has a 30-second limit. The looper clock advances by 500 ms per round, and the
        // sleep lets network threads run.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun swapFaceJobDownloadsOneResultPerTemplate() {
        val photo = File(app.cacheDir, "face.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val record = Record()
        val task = newTask(record)
        // One photo and two template ids, so two results are expected from the one upload.
        task.start(AiFaceRequestParam().apply { setImages(mutableListOf(photo.path)); setModelIds(mutableListOf("a", "b")) })
        runUntil { record.finished || record.failure != null }
        assertNull(record.failure)
        // The test treats status 8 as the finished state.
        assertEquals(8, task.status)
        // The ids are sorted because the two results may arrive in either order.
        assertEquals(listOf("a", "b"), record.downloaded.map { it.second }.sorted())
        record.downloaded.forEach { assertArrayEquals(cloud.file(cloud.uploads.single()), File(it.first).readBytes()) }
    }
}
