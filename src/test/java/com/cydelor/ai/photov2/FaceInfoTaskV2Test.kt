/*
 * Tests FaceInfoTaskV2, obtained from FaceInfoClientV2, in two cases. A normal run must return
 * JSON face info for the uploaded photo as the reason of onPictureDetectResult. The other case
 * destroys the task during compression, driven by endWhileCompressing. The first polls the main
 * looper until a reason or a failure arrives, then parses the reason as a one-element JSON array
 * and checks its imageUrl and width. The second gives endWhileCompressing a block that builds and
 * starts the task with the supplied context and a block that calls destroy, then expects no crash
 * and status 8.
 */
package com.cydelor.ai.photov2

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.endWhileCompressing
import com.google.gson.JsonParser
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
class FaceInfoTaskV2Test {
    /**
     * Created per test instance, so each test has its own server, which tearDown stops.
     */
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun faceInfoOfAnUploadedPhotoComesBackAsACheckResult() {
        val photo = File(app.cacheDir, "face-info.jpg").also { file ->
            val bitmap = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        var info: String? = null
        var failure: Int? = null
        val task = FaceInfoClientV2(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskId = "info-1"; templateId = "t4"; userId = "u1"; signKey = "secret"; token = "tk"
        })
        task.taskListener = object : TaskListener {
            override fun onPictureDetectResult(checkPass: Boolean, errorCode: Int, reason: String?) { info = reason }
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        val end = System.currentTimeMillis() + 30_000
        while (info == null && failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        // Exactly one face object must be in the array. Its imageUrl must be the single upload's
        // url, and its width the 30 px of the bitmap.
        val face = JsonParser.parseString(info).asJsonArray.single().asJsonObject
        assertEquals(cloud.uploads.single(), face.get("imageUrl").asString)
        assertEquals(30, face.get("width").asInt)
    }

    @Test
    fun destroyWhileThePhotoIsCompressedEndsTheJobWithoutACrash() {
        val photo = File(app.cacheDir, "face-info-destroy.jpg").also { file ->
            val bitmap = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // lateinit because the start block assigns the task, while the end block and the asserts
        // read it.
        lateinit var task: FaceInfoTaskV2
        // The value returned is what the test treats as a crash, and it must be null. The task is
        // created with the context handed to the start block.
        val crash = endWhileCompressing(app, { context ->
            task = FaceInfoClientV2(context, cloud.host).createTask(AiFaceInitParam().apply {
                taskId = "info-2"; templateId = "t4"; userId = "u1"; signKey = "secret"; token = "tk"
            }) as FaceInfoTaskV2
            task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path) })
        }, { task.destroy() })
        assertNull(crash)
        assertEquals(8, task.status)
    }
}
