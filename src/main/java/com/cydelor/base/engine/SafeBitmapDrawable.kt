/*
 * Draws its bitmap like a plain BitmapDrawable, but draws nothing once that bitmap has been
 * recycled.
 */
package com.cydelor.base.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

class SafeBitmapDrawable(bitmap: Bitmap) : BitmapDrawable(bitmap) {

    override fun draw(canvas: Canvas) {
        if (bitmap.isRecycled) {
            return
        }
        super.draw(canvas)
    }
}
