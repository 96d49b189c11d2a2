/*
 * Checks InpaintTask against an AiCloudServer owned by each test instance. One case uploads a
 * yellow JPEG and ends with a mask PNG in saveDir; the other starts from a source file that does
 * not exist. The task is configured through configure with a service on the server's host.
 * Progress is observed through progressListener states and through the task's status field, which
 * the loop polls until it reaches 8.
 */
package com.cydelor.ai.inpaint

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
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InpaintTaskTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own server, and
     * tearDown stops it.
     */
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created eagerly so the directory exists before the task saves its mask into it.
     */
    private val saveDir = File(app.filesDir, "masks").apply { mkdirs() }

    @After
    fun tearDown() = cloud.stop()

    private fun newTask() = InpaintTask(app).apply {
        configure(InpaintServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), "t1", true,
            Downloader(60_000L, 300_000L), this@InpaintTaskTest.saveDir.path, "u1", "secret", 1)
    }

    /**
     * Gives up after 30 s without failing; the assertions that follow catch a task that never
     * reached 8.
     */
    private fun runUntilFinished(task: InpaintTask) {
        val end = System.currentTimeMillis() + 30_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
    }

    @Test
    fun inpaintJobRunsToDownloadedMask() {
        val photo = File(app.cacheDir, "inpaint.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val task = newTask()
        val states = ArrayList<Int>()
        task.progressListener = { state, _ -> states.add(state) }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        runUntilFinished(task)
        // Compares the exact ordered list of reported states, so a skipped, repeated or extra
        // state fails the test.
        assertEquals(listOf(1, 2, 3, 5, 8), states)
        // Exactly one file in saveDir may end in _object_mask.png, and its bytes must equal what
        // the server keeps for the single upload.
        val mask = saveDir.listFiles()!!.single { it.name.endsWith("_object_mask.png") }
        assertArrayEquals(cloud.file(cloud.uploads.single()), mask.readBytes())
    }

    @Test
    fun missingSourceFileEndsTheTaskBeforeAnyRequest() {
        val task = newTask()
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(File(app.cacheDir, "gone.jpg").path) })
        // A single idle of the main looper is enough, because the missing file must end the task
        // before any request is sent. The server's request log must stay empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8, task.status)
        assertTrue(cloud.requests.isEmpty())
    }
}
