package com.lanbetec.camera

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.album.PhotoInfo
import com.lanbetec.video.CameraFileManager
import com.lanbetec.video.MvCameraItem
import immersion.ImmersionCallback
import java.io.File

/**
 * The camera route (/gallery/camera): takes a photo with the device's camera app into a file of
 * the app, lists it in the media store, and keeps it as the photo just taken (CameraFileManager),
 * which the gallery then shows picked. Answers RESULT_OK with the photo's file uri.
 */
class CameraActivity : BaseEditActivity(), ImmersionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            MvCameraItem.startCapture(this, MediaStore.ACTION_IMAGE_CAPTURE, null, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != MvCameraItem.REQUEST_CAPTURE) return
        val file = CameraFileManager.cameraFile
        if (resultCode == RESULT_OK && file != null && file.length() > 0) {
            onPhotoTaken(file)
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun onPhotoTaken(file: File) {
        MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        CameraFileManager.photoInfo = PhotoInfo().apply {
            _data = file.absolutePath
            mName = file.name
            date_added = System.currentTimeMillis() / 1000
        }
    }

    override fun routePath(): String = "/gallery/camera"
}
