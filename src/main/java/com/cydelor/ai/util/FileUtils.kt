package com.cydelor.ai.util

import java.io.File

/** File checks used before a task compresses or uploads its inputs. */
object FileUtils {
    /** True for an existing, non-empty regular file. */
    @JvmStatic
    fun exists(file: File?): Boolean = file != null && file.isFile && file.length() > 0

    @JvmStatic
    fun isFileExist(path: String?): Boolean = !path.isNullOrEmpty() && exists(File(path))
}
