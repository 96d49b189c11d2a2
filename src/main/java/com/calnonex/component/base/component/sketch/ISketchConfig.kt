package com.calnonex.component.base.component.sketch

import android.graphics.Bitmap
import android.view.ViewGroup

/**
 * Set-up of the sketch component: the one-pixel container, the source and effect bitmaps, whether
 * the border shows at first, and whether resources are encrypted.
 */
interface ISketchConfig {
    var onePixelView: ViewGroup?
    var sourceBitmap: Bitmap?
    var effect: Bitmap?
    var defaultBorder: Boolean
    var needDecrypt: Boolean
}
