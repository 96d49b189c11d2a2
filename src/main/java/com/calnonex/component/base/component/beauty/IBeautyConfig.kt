package com.calnonex.component.base.component.beauty

import android.graphics.Bitmap
import android.view.ViewGroup

/**
 * Set-up of the beauty component: the one-pixel container, whether resources are encrypted, and
 * the face bitmap.
 */
interface IBeautyConfig {
    var onePixelView: ViewGroup?
    var needDecrypt: Boolean
    var bitmap: Bitmap
}
