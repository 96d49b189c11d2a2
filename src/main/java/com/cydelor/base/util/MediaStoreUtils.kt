package com.cydelor.base.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Puts saved media into the shared gallery (MediaStore).
 */
object MediaStoreUtils {
    const val IMAGE = 0
    const val VIDEO = 1

    /** The gallery folder that saved media are shown under. */
    @JvmStatic
    fun getGalleryDir(): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/Camera/"

    /**
     * Copies [srcPath] into the gallery under the name of [targetPath]; returns the new item's
     * content uri, or null when it could not be saved.
     */
    @JvmStatic
    fun saveToMediaStore(context: Context, srcPath: String, targetPath: String, type: Int): String? {
        val src = File(srcPath)
        if (!src.exists()) return null
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, File(targetPath).name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (type == VIDEO) "video/mp4" else "image/jpeg")
        }
        val collection = if (type == VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        var inserted: Uri? = null
        return try {
            val uri = context.contentResolver.insert(collection, values) ?: return null
            inserted = uri
            context.contentResolver.openOutputStream(uri)?.use { out -> src.inputStream().use { it.copyTo(out) } }
            uri.toString()
        } catch (e: Exception) {
            inserted?.let { runCatching { context.contentResolver.delete(it, null, null) } }
            null
        }
    }
}
