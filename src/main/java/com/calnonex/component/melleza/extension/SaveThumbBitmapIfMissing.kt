/*
 * Saves the bitmap to the path convertBitmapToPath derives for it, skipping the write when that
 * file already exists.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Bitmap
import com.calnonex.component.melleza.MelleZaComponent
import java.io.File

fun MelleZaComponent.saveThumbBitmapIfMissing(bitmap: Bitmap) {
    val path = convertBitmapToPath(bitmap)
    if (!File(path).exists()) {
        saveStrokeBitmap(bitmap, path)
    }
}
