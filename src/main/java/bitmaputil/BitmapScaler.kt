package bitmaputil

import android.graphics.Bitmap

/** Scales a bitmap to a size (the bitmap itself when it has that size). */
object BitmapScaler {
    @JvmStatic
    fun scale(bitmap: Bitmap, width: Int, height: Int): Bitmap = SizedBitmapLoader.scaleBitmap(bitmap, width, height)
}
