package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView

/**
 * Input of a bokeh (background blur) edit: the subject's mask, the bokeh shape and its level.
 */
class BokehEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    var maskBitmap: Bitmap,
    override var taskUid: String?,
    override var layerId: String
) : IBmpEditParam {
    var bokehType: FaceSegmentView.BokehType = FaceSegmentView.BokehType.HEART
    var level: Int = 0
}
