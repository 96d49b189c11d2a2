package com.calnonex.component.base.component.edit

import android.graphics.Bitmap

/**
 * Input of a split-colours edit: the filter and its strength, and the colour values.
 */
class SplitColorEditParam(
    var filterPath: String,
    var strength: Float,
    var b: Float,
    var alpha: Float,
    var r: Float
) {
    var bgBmp: Bitmap? = null
    var bgPath: String = ""
    var inputBmpPath: String = ""
    var maskPath: String = ""
    var maskChanged: Boolean = false
    var p2: Bitmap? = null
    var p2_1: Bitmap? = null
}
