package com.calnonex.component.melleza.view

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.ContextCompat

/** Sizes and pictures the static template's overlay views draw with. */
object ViewBitmapUtils {
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** The drawable drawn into a size x size bitmap (an empty one when it is missing). */
    @JvmStatic
    fun getDrawableBitmap(view: View, resId: Int, size: Int): Bitmap {
        val side = maxOf(1, size)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        ContextCompat.getDrawable(view.context, resId)?.let {
            it.setBounds(0, 0, side, side)
            it.draw(Canvas(bitmap))
        }
        return bitmap
    }
}
