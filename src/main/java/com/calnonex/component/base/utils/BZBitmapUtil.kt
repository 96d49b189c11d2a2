package com.calnonex.component.base.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/** Bitmap helpers of the component editors. */
object BZBitmapUtil {

    /**
     * [bitmap] scaled to cover [width] x [height] and cut around its centre to exactly that size
     * (a new bitmap; the source stays).
     */
    @JvmStatic
    fun centerCutBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val srcW = (width / scale).toInt().coerceIn(1, bitmap.width)
        val srcH = (height / scale).toInt().coerceIn(1, bitmap.height)
        val left = (bitmap.width - srcW) / 2
        val top = (bitmap.height - srcH) / 2
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap, Rect(left, top, left + srcW, top + srcH), Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
