package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.segment.KSizeLevel

/**
 * Input of a cut-out (subject segment) edit: the colour of the mask and how much its edge is
 * smoothed.
 */
class CutoutEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
) : IBmpEditParam {
    var maskColor: Int = ComponentBaseConfig.FACE_SEG_COLOR_DEFAULT
    var kSizeLevel: KSizeLevel = KSizeLevel.NONE
}
