package com.cydelor.base.engine

import android.content.Context
import java.io.File

object WaterMarkUtils {
    /**
     * Starts writing the shared copy of [srcPath] to [dstPath]; see [WaterMarkTask].
     */
    @JvmStatic
    fun addWaterMark(
        context: Context,
        srcPath: String,
        dstPath: String,
        onProgress: (Int) -> Unit,
        onComplete: (Boolean) -> Unit,
        onError: (Int, String) -> Unit,
    ): WaterMarkTask = WaterMarkTask(File(srcPath), File(dstPath), onProgress, onComplete, onError).also { it.start() }
}
