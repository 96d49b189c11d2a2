/*
 * Runs SuperResolutionTask end to end against an AiCloudServer that the test starts, under
 * Robolectric. Each test writes a small solid-colour JPEG into the app's cache folder and starts a
 * task on it. It then pumps the main looper until the success or failure callback fires. The saved
 * result is compared byte for byte with a picture the server received. The second test puts two
 * tasks on one server so that it can check which upload the second task reuses.
 */
package com.cydelor.ai.resolution

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuperResolutionTaskTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly started server,
     * and tearDown stops it.
     */
    private val cloud = AiCloudServer().start()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun superResolutionJobRunsToDownloadedPicture() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "sr.jpg")
        val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val saveDir = File(app.filesDir, "hd").apply { mkdirs() }
        // The save folder, the server host and the user id and key all go to the constructor; the
        // result path comes back through onSuccessCallback.
        val task = SuperResolutionTask(saveDir.path, cloud.host, app, "u1", "secret")
        var failed = false
        var result: String? = null
        task.onSuccessCallback = { result = it }
        task.onFailCallback = { failed = true }
        task.startProcess(app, photo.path)
        val end = System.currentTimeMillis() + 30_000
        // The loop ends on success, on failure or after 30 seconds. idleFor moves Robolectric's
        // main-looper clock on by 500 ms so that posted and delayed callbacks run, and the short
        // sleep gives the task's background threads real time.
        while (result == null && !failed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertFalse(failed)
        // single() also asserts that exactly one picture was uploaded. A null result after a
        // timeout fails the test at the !! operator.
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(result!!).readBytes())
    }

    @Test
    fun aSecondPictureWhoseUploadIsCachedIsTheOneProcessed() {
        val app = RuntimeEnvironment.getApplication()
        val saveDir = File(app.filesDir, "hd").apply { mkdirs() }
        fun photo(name: String, color: Int) = File(app.cacheDir, name).also { file ->
            val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        fun process(task: SuperResolutionTask, photo: File): String? {
            var result: String? = null
            task.onSuccessCallback = { result = it }
            // A failure also ends the wait. The path "failed" then has no file behind it, so
            // reading it fails the test.
            task.onFailCallback = { result = "failed" }
            task.startProcess(app, photo.path)
            val end = System.currentTimeMillis() + 30_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20)
            }
            return result
        }
        val cyan = photo("cyan.jpg", Color.CYAN)
        val red = photo("red.jpg", Color.RED)
        // the red picture's upload is cached by an earlier task
        process(SuperResolutionTask(saveDir.path, cloud.host, app, "u1", "secret"), red)
        // This task has never seen red. It processes cyan first, so its own most recent upload is
        // cyan's.
        val task = SuperResolutionTask(saveDir.path, cloud.host, app, "u1", "secret")
        process(task, cyan)
        val result = process(task, red)
        // Only two uploads happened, red by the first task and cyan, so red was not sent again.
        // uploads[0] is the red upload, and matching the result against it shows that red, not the
        // previous cyan, was processed.
        assertEquals(2, cloud.uploads.size)
        assertArrayEquals(cloud.file(cloud.uploads[0]), File(result!!).readBytes())
    }
}
