/*
 * Tests the photo face swap task. One test runs a swap against an AiCloudServer and compares the
 * downloaded picture with the server's single upload. The other adds a FileChecker whose process
 * blocks the worker on a latch, and releases the task from the test thread while it waits. It then
 * lets the worker go and polls its stack until no frame belongs to the task class before checking
 * status 8.
 */
package com.cydelor.ai.facefusion.photoswap

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.FileChecker
import com.cydelor.base.view.aiface.FaceCutInterceptor
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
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
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TencentPhotoFaceSwapTaskTest {
    /**
     * Built per test-class instance, so each test has its own server.
     */
    private val cloud = AiCloudServer().start()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun photoFaceSwapRunsToDownloadedPicture() {
        val app = RuntimeEnvironment.getApplication()
        StartupManager.getInstance().init(app)
        val photo = File(app.cacheDir, "swap.jpg")
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val client = TencentPhotoFaceSwapClient.Builder(app, cloud.host)
            .setConnectTimeout(30, TimeUnit.SECONDS).addInterceptor(FaceCutInterceptor(app)).build()
        val task = client.createTask("p1", "m1", "t1", "secret", true, File(app.filesDir, "swap").path, 0)
        var failure: Int? = null
        var downloaded: String? = null
        task.taskListener = object : TaskListener {
            override fun onDownloadComplete(path: String?) { downloaded = path }
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.start(listOf(photo.path), true)
        val end = System.currentTimeMillis() + 20_000
        // Stops on a download, a failure or 20 s of real time; on timeout, downloaded!! below
        // throws.
        while (downloaded == null && failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertNull(failure)
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(downloaded!!).readBytes())
    }

    /** Released while its worker checks the photo, the task stays released (8). */
    @Test
    fun releasedWhileItsWorkerChecksThePhotoStaysReleased() {
        val app = RuntimeEnvironment.getApplication()
        StartupManager.getInstance().init(app)
        val photo = File(app.cacheDir, "swap-held.jpg")
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val client = TencentPhotoFaceSwapClient.Builder(app, cloud.host).build()
        // No save dir and no listener, since this test looks only at the status.
        val task = client.createTask("p1", "m1", "t1", "secret", false, null, 0)
        val entered = CountDownLatch(1)
        val go = CountDownLatch(1)
        var worker: Thread? = null
        // Accepts every path and returns it unchanged, so the only change to the normal flow is
        // the hold.
        task.fileCheckers.add(object : FileChecker {
            override fun accept(path: String?) = true
            override fun process(path: String?): String? {
                worker = Thread.currentThread()
                entered.countDown()
                go.await()
                return path
            }
        })
        task.start(listOf(photo.path), true)
        // Bounded wait: if the worker never reaches the checker, the assertion fails instead of
        // the test hanging.
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        task.release()
        go.countDown()
        val name = task.javaClass.name
        // startsWith also matches nested classes named after the task, so the loop ends only when
        // the worker has left all of the task's code.
        while (worker!!.stackTrace.any { it.className.startsWith(name) }) Thread.sleep(5)
        // Checked after the worker is done, so none of its remaining steps moved the task off the
        // released state.
        assertEquals(8, task.status)
    }
}
