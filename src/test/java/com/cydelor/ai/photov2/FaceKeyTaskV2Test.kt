/*
 * Tests FaceKeyTaskV2, obtained from FaceKeyClientV2, in two cases. A normal run must report one
 * successful check for a green selfie plus a face image url whose bytes match the upload. The
 * other case releases the task during compression through endWhileCompressing. The first waits on
 * the task's status rather than on a callback, then reads the AiPhotoCheckResultV2 captured by
 * onCheckResult. The second passes a block that builds and starts the task with the supplied
 * context and a block that calls release, then expects no crash and status 8.
 */
package com.cydelor.ai.photov2

import aicloud.AiCloudServer
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.endWhileCompressing
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FaceKeyTaskV2Test {
    /**
     * A new instance per test means a separate server for each test, stopped in tearDown.
     */
    private val cloud = AiCloudServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun faceKeyJobChecksThePhotosAndReturnsTheFaceImage() {
        val photo = File(app.cacheDir, "selfie.jpg").also { file ->
            val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        var checked: AiPhotoCheckResultV2? = null
        var failure: Int? = null
        val task = FaceKeyClientV2(app, cloud.host).createTask(AiFaceInitParam().apply {
            taskId = "key-1"; templateId = "t3"; userId = "u1"; signKey = "secret"; token = "tk"
        })
        task.taskListener = object : TaskListener {
            override fun onCheckResult(result: AiPhotoCheckResultV2) { checked = result }
            override fun onFailure(code: Int, msg: String?) { failure = code }
        }
        task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path); params = hashMapOf("style" to "id") })
        val end = System.currentTimeMillis() + 30_000
        // Polls status directly, so the loop ends only when the task itself reaches 8, after the
        // check callback has had its chance to fire.
        while (task.status != 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertNull(failure)
        // single() requires exactly one check entry for the one photo.
        val check = checked!!.aiPhotoCheckBeanList.single()
        // The check entry keeps the original local path of the photo, not a compressed copy's
        // path.
        assertEquals(photo.path, check.orgPath)
        assertTrue(check.isSuccess)
        // The face image url must resolve to the same bytes the server holds for the single
        // upload.
        assertArrayEquals(cloud.file(cloud.uploads.single()), cloud.file(checked!!.roopImageUrl))
    }

    @Test
    fun releaseWhileThePhotoIsCompressedEndsTheJobWithoutACrash() {
        val photo = File(app.cacheDir, "selfie-release.jpg").also { file ->
            val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Typed as BaseTask because createTask's result is used without a cast, and release and
        // status are reached through that type.
        lateinit var task: BaseTask
        val crash = endWhileCompressing(app, { context ->
            task = FaceKeyClientV2(context, cloud.host).createTask(AiFaceInitParam().apply {
                taskId = "key-2"; templateId = "t3"; userId = "u1"; signKey = "secret"; token = "tk"
            })
            task.start(AiFaceRequestParam().apply { imagePaths = listOf(photo.path); params = hashMapOf("style" to "id") })
        }, { task.release() })
        // The returned crash must be null, and the released task must still end at status 8.
        assertNull(crash)
        assertEquals(8, task.status)
    }
}
