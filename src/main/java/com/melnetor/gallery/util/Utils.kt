/*
 * getIntent reserves a new MediaStore image entry before the capture intent goes out, so the
 * camera writes its photo there.
 */
package com.melnetor.gallery.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore

/** Intents the gallery starts. */
object Utils {
    enum class TYPE { CAMERA }

    /** A camera capture that writes its photo to a new MediaStore entry (EXTRA_OUTPUT). */
    @JvmStatic
    fun getIntent(context: Context, type: TYPE): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues().apply {
            // The millisecond timestamp keeps names distinct between captures.
            put(MediaStore.Images.Media.DISPLAY_NAME, "camera_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val uri = try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            // If the insert fails or throws, the intent is sent without EXTRA_OUTPUT, and the
            // camera then returns only its default result.
            null
        }
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // These grants let the camera app write the photo into the reserved URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }
}
