package com.lanbetec.camera

import android.app.Activity
import android.app.Application
import android.provider.MediaStore
import com.lanbetec.video.CameraFileManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import startup.StartupManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraActivityTest {
    @Test
    fun aTakenPhotoIsKeptAsTheNewestPick() {
        StartupManager.getInstance().init(RuntimeEnvironment.getApplication())
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes the photo into the file it was given.
        val file = CameraFileManager.cameraFile!!
        file.writeBytes(ByteArray(16) { it.toByte() })
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals(file.absolutePath, CameraFileManager.photoInfo!!._data)
    }
}
