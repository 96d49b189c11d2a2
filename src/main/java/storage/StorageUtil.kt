package storage

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Files of the music module: a path for a new clip in the app's files, and sources given either as
 * a file path or as a content uri (a string without "/" is taken as a document id of the media store).
 */
object StorageUtil {

    /** A new file path in the app's music folder, named by [time], ending in [suffix]. */
    @JvmStatic
    fun createFilePath(context: Context, suffix: String, time: Long): String {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "music").apply { mkdirs() }
        return File(dir, "clip_$time$suffix").absolutePath
    }

    /** The source string that a media player opens for [path]. */
    @JvmStatic
    fun getDataSource(context: Context, path: String): String =
        if (path.contains("/")) path
        else Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path).toString()

    /** Copies [src] (a file path, a uri string, or a media store audio id) to the file [dst]. */
    @JvmStatic
    fun copyToFile(context: Context, src: String, dst: String) {
        val uri = when {
            src.contains("://") -> Uri.parse(src)
            src.contains("/") -> Uri.fromFile(File(src))
            else -> Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, src)
        }
        context.contentResolver.openInputStream(uri)?.use { input ->
            File(dst).outputStream().use { input.copyTo(it) }
        }
    }
}
