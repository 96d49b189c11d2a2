/*
 * Runs one baby-predict task on two parent photos against an AiCloudServer, pumping the main
 * looper in one-second steps until status 8 or 60 s of real time. It then expects no failure and
 * the progress states in exactly the order 1, 2, 3, 4, 5, 8. It also expects a downloaded file
 * equal byte for byte to the first input of the server's single job.
 */
package com.cydelor.ai.babypredict

import aicallback.BabyPredictCallback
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BabyPredictTaskTest {
    /**
     * Built with each test-class instance, which JUnit makes once per test, so every test gets its
     * own server, stopped in tearDown.
     */
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun babyPredictFromTwoParentsPollsAndDownloadsTheBaby() {
        // Two JPEGs, red then blue, whose paths keep that order when handed to the task.
        val parents = listOf(Color.RED, Color.BLUE).mapIndexed { i, color ->
            File(app.cacheDir, "parent$i.jpg").also { file ->
                val bitmap = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }.path
        }
        var failure: Int? = null
        var downloaded: String? = null
        val states = ArrayList<Int>()
        val task = BabyPredictTask(app).apply {
            configure(BabyPredictServer(app, BaseAiClient(app, cloud.host).createService(cloud.host)), "t1", true,
                Downloader(60_000L, 300_000L), File(app.filesDir, "baby").path, "u1", "secret", 1)
            // Records every state in arrival order, so the assertion rejects repeats and gaps.
            setProgressListener { state, _ -> states.add(state) }
            setBabyPredictListener(object : BabyPredictCallback {
                override fun onUploadFailed(url: String) {}
                override fun onFinish(path: String?, url: String) { downloaded = path }
                override fun onFailure(code: Int, msg: String?) { failure = code }
            })
        }
        task.start(AiFaceRequestParam().apply { templateId = "t1"; setImages(parents.toMutableList()); setModId(1); setSkinColor("light") })
        val end = System.currentTimeMillis() + 60_000
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            Thread.sleep(20)
        }
        assertNull(failure)
        assertEquals(listOf(1, 2, 3, 4, 5, 8), states)
        // downloaded!! throws if onFinish never ran, for instance after the 60 s limit.
        assertArrayEquals(cloud.file(cloud.jobs.values.single().inputs.first()), File(downloaded!!).readBytes())
    }
}
