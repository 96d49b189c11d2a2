package com.cydelor.common.utils

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * File helpers of the download and cache code.
 */
object FileUtils2 {
    @JvmStatic
    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    @JvmStatic
    fun fileExists(path: String?): Boolean = exists(path)

    @JvmStatic
    fun isDirExist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isDirectory

    @JvmStatic
    fun createDir(path: String?): Boolean = !path.isNullOrEmpty() && (File(path).isDirectory || File(path).mkdirs())

    @JvmStatic
    fun makeDirs(path: String?): Boolean = createDir(path)

    /** Creates the folder [path] goes in, when it is missing. */
    @JvmStatic
    fun ensureParentDir(path: String?): Boolean = createDir(path?.let { File(it).parent })

    /** Copies a file; false when it can't be read or written. */
    @JvmStatic
    fun copyFile(src: File, dst: File): Boolean = try {
        dst.parentFile?.mkdirs()
        src.copyTo(dst, overwrite = true)
        true
    } catch (e: IOException) {
        false
    }

    /** Deletes a file or a whole folder. */
    @JvmStatic
    fun deleteFile(file: File?): Boolean = file != null && (!file.exists() || file.deleteRecursively())

    @JvmStatic
    fun writeText(text: String, path: String): Boolean = try {
        File(path).parentFile?.mkdirs()
        File(path).writeText(text)
        true
    } catch (e: IOException) {
        false
    }

    /** The text of a file, or "" when it can't be read. */
    @JvmStatic
    fun readText(context: Context?, path: String): String = try {
        File(path).readText()
    } catch (e: IOException) {
        ""
    }

    @JvmStatic
    fun readFileContent(context: Context?, path: String): String = readText(context, path)

    /** The text of an asset file, or "" when it can't be read. */
    @JvmStatic
    fun readAssetText(context: Context, path: String): String = try {
        context.assets.open(path).bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        ""
    }

    @JvmStatic
    fun isFileExist(path: String?): Boolean = exists(path)

    /** The last part of a path ("a/b/c.mp3" gives "c.mp3"). */
    @JvmStatic
    fun getFileName(path: String?): String = path.orEmpty().substringAfterLast(File.separatorChar)

    /** Copies the asset file or folder [assetPath] to [dstPath]; false when it can't be read. */
    @JvmStatic
    fun copyAssets(context: Context, assetPath: String?, dstPath: String): Boolean {
        if (assetPath.isNullOrEmpty()) return false
        return try {
            val children = context.assets.list(assetPath).orEmpty()
            if (children.isEmpty()) {
                File(dstPath).parentFile?.mkdirs()
                context.assets.open(assetPath).use { input -> File(dstPath).outputStream().use { input.copyTo(it) } }
            } else {
                File(dstPath).mkdirs()
                if (!children.map { copyAssets(context, "$assetPath/$it", "$dstPath/$it") }.all { it }) return false
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Copies the folder [src] with all it holds into [dst]. */
    @JvmStatic
    fun copyDirectory(src: File, dst: File): Boolean = try {
        src.copyRecursively(dst, overwrite = true)
    } catch (e: Exception) {
        false
    }
}
