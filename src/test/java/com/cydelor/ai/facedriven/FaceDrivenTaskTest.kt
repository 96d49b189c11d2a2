/*
 * Runs a face-driven task from FaceDrivenClient against an AiCloudServer, then encodes its result.
 * startFaceDriven runs until status 8, with stateCallback recording states 1 to 6 and then 8 in
 * order. startEncode then reports a path whose bytes must equal the server's single upload.
 * runUntil pumps the main looper in 200 ms steps for up to 60 s.
 */
package com.cydelor.ai.facedriven

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import listener.TaskListener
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
class FaceDrivenTaskTest {
    private val cloud = AiCloudServer().start().apply { waitTimeSeconds = 1 }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = cloud.stop()

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    @Test
    fun drivenVideoPiecesAreDownloadedAndBlendedWithTheFace() {
        val photo = File(app.cacheDir, "face.jpg")
        // 0xFF3399CC exceeds Int range, so Kotlin types it Long. toInt keeps the low 32 bits as an
        // opaque ARGB color.
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3399CC.toInt()) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val task = FaceDrivenClient.Builder(app, cloud.host).setConnectTimeout(30L, TimeUnit.SECONDS)
            .setReadTimeout(300L, TimeUnit.SECONDS).build()
            .createTask("p1", "m1", "t1", true, File(app.filesDir, "driven").path)
        val states = ArrayList<Int>()
        // Set before startFaceDriven so no state is missed.
        task.stateCallback = { state, _ -> states.add(state) }
        var failure: Int? = null
        task.taskListener = object : TaskListener {
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.startFaceDriven(photo.path, true)
        runUntil { task.status == 8 }
        assertNull(failure)
        // Exact list: each state once, in this order, none skipped.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 8), states)

        var blended: String? = null
        // An encode error goes to the same failure variable, which also ends the wait below.
        task.startEncode(object : EncodeListener {
            override fun onSuccess(path: String) { blended = path }
            override fun onError(code: Int, msg: String) { failure = code }
            override fun onProgressUpdate(progress: Float, current: Int, total: Int) {}
        }, null, null)
        // blended!! throws if the encode reported an error or the 60 s limit ran out.
        runUntil { blended != null || failure != null }
        // the stand-in's piece is the uploaded picture, and the encoder stand-in writes the piece
        assertArrayEquals(cloud.file(cloud.uploads.single()), File(blended!!).readBytes())
    }
}
