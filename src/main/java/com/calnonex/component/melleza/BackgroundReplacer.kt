package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/** Puts a cut-out subject in front of a new background of its size. */
object BackgroundReplacer {
    fun replace(background: Bitmap, front: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(front.width, front.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(background, null, Rect(0, 0, front.width, front.height), paint)
        canvas.drawBitmap(front, 0f, 0f, paint)
        return out
    }
}
