package com.cydelor.ai.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/** File helpers of the AI tasks and components: existence checks, copy, delete, collect. */
object FileUtils {
    /** Told how an unzip ended. */
    interface UnzipListener {
        fun onSuccess(zipPath: String?)
        fun onFail(zipPath: String?, reason: String?)
    }

    /** Told the bytes unpacked so far out of the whole. */
    interface UnzipProgressListener {
        fun onProgress(zipPath: String?, done: Long, total: Long)
    }

    @JvmStatic fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()
    @JvmStatic fun exists(file: File?): Boolean = file?.exists() == true
    @JvmStatic fun isFileExist(path: String?): Boolean = exists(path)
    @JvmStatic fun isFileExist(file: File?): Boolean = exists(file)
    @JvmStatic fun isFileExists(path: String?): Boolean = exists(path)
    @JvmStatic fun isFileExists(file: File?): Boolean = exists(file)

    /** A file that exists and is not empty. */
    @JvmStatic fun isValid(file: File?): Boolean = file != null && file.isFile && file.length() > 0
    @JvmStatic fun isValid(path: String?): Boolean = !path.isNullOrEmpty() && isValid(File(path))
    @JvmStatic fun isValidFile(file: File?): Boolean = isValid(file)
    @JvmStatic fun isValidFile(path: String?): Boolean = isValid(path)

    @JvmStatic fun getFileSize(path: String?): Long = if (path.isNullOrEmpty()) 0 else File(path).length()

    /** Deletes a file or a whole folder; true when nothing is left. */
    @JvmStatic
    fun deleteFile(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()

    @JvmStatic fun deleteFile(path: String?): Boolean = path.isNullOrEmpty() || deleteFile(File(path))
    @JvmStatic fun delete(path: String?): Boolean = deleteFile(path)

    /** Copies [src] to [dst], making its folder; false when the source is missing or it fails. */
    @JvmStatic
    fun copyFile(src: File?, dst: File?): Boolean {
        if (src == null || dst == null || !src.isFile) return false
        return try {
            dst.parentFile?.mkdirs()
            src.copyTo(dst, overwrite = true)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic fun copyFile(src: String?, dst: String?): Boolean =
        copyFile(src?.let { File(it) }, dst?.let { File(it) })
    @JvmStatic fun copyFile(src: File?, dst: String?): Boolean = copyFile(src, dst?.let { File(it) })
    @JvmStatic fun copyFile(src: String?, dst: File?): Boolean = copyFile(src?.let { File(it) }, dst)
    @JvmStatic fun copy(src: String?, dst: String?): Boolean = copyFile(src, dst)

    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    @JvmStatic
    fun ensureDir(dir: File?): Boolean = dir != null && (dir.isDirectory || dir.mkdirs())

    /** Creates the file (and its folder) when missing; null when that fails. */
    @JvmStatic
    fun createFile(path: String?): File? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        return try {
            file.parentFile?.mkdirs()
            if (!file.exists()) file.createNewFile()
            file
        } catch (e: Exception) {
            null
        }
    }

    private fun collect(dir: File, suffix: String, out: MutableList<File>) {
        dir.walkTopDown().filter { it.isFile && it.name.endsWith(suffix, ignoreCase = true) }.forEach { out.add(it) }
    }

    /** Adds every .aac file under [dir] to [out]. */
    @JvmStatic fun collectAacFiles(dir: File, out: MutableList<File>) = collect(dir, ".aac", out)

    /** Adds every .mp4 file under [dir] to [out]. */
    @JvmStatic fun collectMp4Files(dir: File, out: MutableList<File>) = collect(dir, ".mp4", out)

    /**
     * A file path for [uri]: the path itself for file URIs; content URIs are copied into the
     * cache folder. Null when it can't be read.
     */
    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        var name = "uri_${System.currentTimeMillis()}"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) name = File(it.getString(0)).name.takeUnless { n -> n.isEmpty() || n == "." || n == ".." } ?: name
        }
        return try {
            val out = File(context.cacheDir, name)
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { input.copyTo(it) }
            } ?: return null
            out.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
