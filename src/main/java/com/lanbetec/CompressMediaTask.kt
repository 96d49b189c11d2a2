/*
 * Compresses one image on the shared task executor and hands the resulting path to a callback.
 */
package com.lanbetec

import android.graphics.Bitmap

import com.cydelor.base.executors.threadpool.task.BaseTask
import com.cydelor.base.other.BitmapCompressTool

/**
 * The task tag is the one GallerySingleActivity.finish cancels.
 */
class CompressMediaTask(private val path: String, private val callback: (String) -> Unit) : BaseTask<String>("gallery_compress_media") {
    override fun onSuccess(result: String) {
        callback.invoke(result)
    }

    override fun run(): String {
        val compressImage = BitmapCompressTool.compressImage(path, Bitmap.CompressFormat.JPEG, 85, BitmapCompressTool.getMaxSize(), true)
        // A null result from the compressor falls back to the untouched original path, so the
        // result is never null.
        return compressImage ?: path
    }
}
