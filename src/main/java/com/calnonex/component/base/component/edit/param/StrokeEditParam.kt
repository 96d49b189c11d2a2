/*
 * Only the four IBmpEditParam values come through the constructor; every outline setting starts at
 * a default (type NONE, zero widths, scale 1, null texture and outline path) and is set
 * afterwards.
 */
package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.component.stroke.StrokeType

/**
 * Input of an outline edit: the subject's mask and the outline style.
 */
class StrokeEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
) : IBmpEditParam {
    var strokeType: StrokeType = StrokeType.NONE
    var strokeColor: Int = 0
    var strokeTexture: Bitmap? = null
    var strokeWidth: Float = 0f
    var scale: Float = 1f
    var outWidth: Float = 0f
    var outlinePath: String? = null
    var rootPath: String = ""
}
