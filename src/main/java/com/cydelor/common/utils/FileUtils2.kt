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
}
