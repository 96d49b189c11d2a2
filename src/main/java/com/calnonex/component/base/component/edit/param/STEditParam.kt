package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.ComponentBaseConfig

/**
 * Input of a style-transfer edit: the action it runs (its type, path and parameters, the cloud
 * algorithm's path and parameters) and, for a combination with a segment, the mask colour.
 */
class STEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
) : IBmpEditParam {
    var stType: String? = null
    var stName: String? = null
    var stParams: String? = null
    var modId: String? = null
    var needFace: Boolean? = null
    var cloudalgoParams: String? = null
    var cloudalgoPath: String? = null
    var maskColor: Int = ComponentBaseConfig.FACE_SEG_COLOR_DEFAULT
}
