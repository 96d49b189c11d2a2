package com.cydelor.base.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * File helpers of the video editor and the effect editors: reading text from assets or files,
 * copying asset folders, and the working and saved paths of exported videos.
 */
object FileUtil {
    /** [copyToDir] and [resolvePath] copy and keep the source. */
    const val COPY_TYPE = 0

    /** Moves the source instead of copying it. */
    const val MOVE_TYPE = 1

    /** How an export is put in its saved place. */
    @JvmStatic
    val mode: Int
        get() = COPY_TYPE

    // ---- text

    @JvmStatic
    fun readString(input: InputStream?): String =
        input?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

    /** Text of [path]: a file when [fromFile], else an asset. Null when it can't be read. */
    @JvmStatic
    fun readString(context: Context, path: String, fromFile: Boolean): String? = try {
        if (fromFile) File(path).readText() else readString(context.assets.open(path))
    } catch (e: Exception) {
        null
    }

    @JvmStatic fun readText(context: Context, path: String, fromFile: Boolean): String? = readString(context, path, fromFile)
    @JvmStatic fun readFileContent(context: Context, path: String, fromFile: Boolean): String? = readString(context, path, fromFile)
    @JvmStatic fun readFile(context: Context, path: String): String? = readString(context, path, true)
    @JvmStatic fun readAssetText(context: Context, path: String): String? = readString(context, path, false)
    @JvmStatic fun readStringFromFile(context: Context, path: String, fromFile: Boolean): String? = readString(context, path, fromFile)

    /** Writes [text] to [path], making its folder; appends unless [overwrite]. */
    @JvmStatic
    @JvmOverloads
    fun writeText(text: String?, path: String, overwrite: Boolean = true): Boolean = try {
        val file = File(path)
        file.parentFile?.mkdirs()
        if (overwrite) file.writeText(text ?: "") else file.appendText(text ?: "")
        true
    } catch (e: Exception) {
        false
    }

    @JvmStatic fun writeFile(text: String?, path: String): Boolean = writeText(text, path, true)

    @JvmStatic
    fun saveStreamToFile(path: String, input: InputStream) {
        File(path).parentFile?.mkdirs()
        input.use { i -> FileOutputStream(path).use { i.copyTo(it) } }
    }

    // ---- copy and delete

    /** Copies the asset folder [assetDir] with all it holds into [targetDir]. */
    @JvmStatic
    fun copyAssetDir(context: Context, assetDir: String, targetDir: String): Boolean = try {
        val children = context.assets.list(assetDir) ?: emptyArray()
        if (children.isEmpty()) {
            saveStreamToFile(targetDir, context.assets.open(assetDir))
            true
        } else {
            File(targetDir).mkdirs()
            children.map { copyAssetDir(context, "$assetDir/$it", "$targetDir/$it") }.all { it }
        }
    } catch (e: Exception) {
        false
    }

    @JvmStatic fun copyAssets(context: Context, assetDir: String, targetDir: String): Boolean = copyAssetDir(context, assetDir, targetDir)

    /** The folders in the asset folder [assetDir], sorted, once each (some asset readers list the files inside them too). */
    @JvmStatic
    @Throws(java.io.IOException::class)
    fun listAssetFolders(context: Context, assetDir: String): List<String> =
        context.assets.list(assetDir).orEmpty().map { it.substringBefore('/') }.distinct().sorted()

    @JvmStatic fun delete(path: String?): Boolean = path.isNullOrEmpty() || deleteFile(File(path))

    @JvmStatic
    fun deleteFile(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()

    /**
     * Puts [srcPath] at [dstPath], by copy or move as [type] says. Returns the new path, or null
     * when it fails.
     */
    @JvmStatic
    fun copyToDir(context: Context, srcPath: String?, dstPath: String?, type: Int): String? {
        if (srcPath.isNullOrEmpty() || dstPath.isNullOrEmpty()) return null
        val src = File(srcPath)
        if (!src.isFile) return null
        return try {
            val dst = File(dstPath)
            dst.parentFile?.mkdirs()
            src.copyTo(dst, overwrite = true)
            if (type == MOVE_TYPE) src.delete()
            dst.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /** Puts the export at [srcPath] in its saved place [savedPath]; null when it fails. */
    @JvmStatic
    fun resolvePath(context: Context, srcPath: String?, savedPath: String?, mode: Int): String? =
        copyToDir(context, srcPath, savedPath, mode)

    // ---- paths

    @JvmStatic
    fun isVideo(path: String?): Boolean {
        val ext = path?.substringAfterLast('.', "")?.lowercase() ?: return false
        return ext in setOf("mp4", "mov", "3gp", "mkv", "webm", "avi", "m4v")
    }

    /** Write access to shared storage: granted by default from Android 10 on. */
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    private fun appDir(context: Context, name: String): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, name).apply { mkdirs() }

    private fun savedDir(): File {
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        return File(movies, "Vibe").apply { mkdirs() }
    }

    /** Where the editor writes an export before it is saved. */
    @JvmStatic
    fun exportPath(context: Context): String =
        File(appDir(context, "export"), "export_${System.currentTimeMillis()}.mp4").absolutePath

    /** A new saved-video path in the shared Movies folder. */
    @JvmStatic
    fun tempPath(): String = File(savedDir(), "vibe_${System.currentTimeMillis()}.mp4").absolutePath

    @JvmStatic
    fun getMvVideoSavedPath(): String = File(savedDir(), "mv_${System.currentTimeMillis()}.mp4").absolutePath

    /** A new file for the camera to record into. */
    @JvmStatic
    fun createVideoFile(context: Context): File =
        File(appDir(context, "camera"), "video_${System.currentTimeMillis()}.mp4")

    /** A new file for the camera to take a photo into. */
    @JvmStatic
    fun createImageFile(context: Context): File =
        File(appDir(context, "camera"), "photo_${System.currentTimeMillis()}.jpg")

    @JvmStatic fun getResourceDir(context: Context): String = appDir(context, "resource").absolutePath
    @JvmStatic fun getFilterDir(context: Context): String = appDir(context, "filter").absolutePath

}
