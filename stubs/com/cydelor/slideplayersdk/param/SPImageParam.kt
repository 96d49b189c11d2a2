// Stand-in for the slide player SDK's image layer parameter (com.cydelor.slideplayersdk.param.SPImageParam).
package com.cydelor.slideplayersdk.param

import android.graphics.Bitmap
import android.graphics.RectF

/** An image for a layer, from a file or a bitmap, drawn into drawArea (fractions of the slide) or the whole slide. */
class SPImageParam : SPResParam() {
    var bitmap: Bitmap? = null
    var drawArea: RectF? = null
}
