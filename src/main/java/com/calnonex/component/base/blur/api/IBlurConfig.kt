package com.calnonex.component.base.blur.api

import android.content.Context
import android.graphics.Bitmap

/**
 * Set-up of the blur (bokeh) edit view: the photo, the subject's mask and the mask colour.
 */
interface IBlurConfig {
    var context: Context
    var maskBitmap: Bitmap
    var bgBitmap: Bitmap
    var maskColor: Int
}
