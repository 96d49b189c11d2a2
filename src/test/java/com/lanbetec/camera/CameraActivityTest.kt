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
        // FileProvider keeps the roots it read for an earlier test's app folders: read them again for this one.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes the photo into the file it was given.
        val file = CameraFileManager.cameraFile!!
        file.writeBytes(ByteArray(16) { it.toByte() })
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals(file.absolutePath, CameraFileManager.photoInfo!!._data)
        // no gallery takes this pick here: the next test's gallery must not get it
        CameraFileManager.photoInfo = null
    }
}
