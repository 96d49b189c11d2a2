/*
 * Acts as a FileChecker that accepts every path and swaps each image for a face-cropped copy
 * before it is used. process decodes the file at screen size, finds the face with FaceMatting,
 * crops to that rectangle and writes the result as a JPEG under the app cache. It returns that new
 * path, the original path when cropping left the bitmap unchanged, or null when decoding or
 * cropping fails.
 */
package com.cydelor.base.view.aiface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import ib.CacheUtils
import com.cydelor.ai.base.FileChecker
import com.cydelor.common.utils.ScreenUtils
import java.io.File

/**
 * 人脸裁剪插件，图片按屏幕尺寸解码后再裁剪
 */
class FaceCutInterceptor(context: Context) : FileChecker {

    private val appContext: Context = context.applicationContext
    /**
     * The screen size is read once per instance, on the first decode.
     */
    private val targetSizeLazy = lazy {
        Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
    }
    private val targetSize: Point
        get() = targetSizeLazy.value

    override fun accept(path: String?): Boolean {
        // 这里不过滤
        return true
    }

    override fun process(path: String?): String? {
        return if (path != null) cropFace(path) else null
    }

    private fun cropFace(path: String): String? {
        val bitmap = CacheUtils.decodeBitmap(path, targetSize.x, targetSize.y)
        if (bitmap == null || bitmap.isRecycled) {
            return null
        }
        val detector = FaceMatting(appContext)
        val rect = detector.detect(bitmap)
        detector.destroy()
        val fixedBitmap = CacheUtils.cropByRect(rect, bitmap)
        bitmap.recycle() // 原来的图片回收
        // Checked before the recycled test below: when cropByRect returns the same bitmap, that
        // bitmap was just recycled, so testing it first would wrongly return null.
        if (bitmap == fixedBitmap) {
            return path // 不需要修改，直接返回原始地址
        }

        if (fixedBitmap == null || fixedBitmap.isRecycled) {
            return null
        }

        val tempPath = appContext.cacheDir.absolutePath + File.separator + "temp" +
                File.separator + System.currentTimeMillis() + ".jpg"
        CacheUtils.saveBitmap(fixedBitmap, tempPath, Bitmap.CompressFormat.JPEG)
        try {
            Log.d("FaceCutInterceptor", "Face matting succeed!")
        } finally {
            fixedBitmap.recycle()
        }
        return tempPath
    }
}
