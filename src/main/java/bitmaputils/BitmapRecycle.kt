package bitmaputils

import android.graphics.Bitmap
import bitmaputil.SizedBitmapLoader

/** Recycles the bitmap unless it is null or already recycled. */
fun recycle(bitmap: Bitmap?) = SizedBitmapLoader.recycle(bitmap)
