package com.cydelor.ai.downloader

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import listener.TaskListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploaderTaskTest {
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun twoPhotosForAStitchAreUploadedAndTheirUrlsHandedOnInOrder() {
        val photos = listOf(Color.RED, Color.BLUE).mapIndexed { i, color ->
            File(app.cacheDir, "stitch$i.jpg").also { file ->
                val bitmap = Bitmap.createBitmap(20 + i, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }.path
        }
        var urls: List<String>? = null
        var failure: Int? = null
        val task = UploaderTask(app, cloud.host).apply {
            setListener(object : TaskListener {
                override fun onResultPaths(imagePaths: List<String>?, bigImages: List<String>?, paidImages: List<String>?) { urls = paidImages }
                override fun onFailure(code: Int, msg: String?) { failure = code }
            })
        }
        task.start("u1", "secret", photos)
        val end = System.currentTimeMillis() + 30_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertNull(failure)
        assertEquals(cloud.uploads.toList(), urls)
    }
}
