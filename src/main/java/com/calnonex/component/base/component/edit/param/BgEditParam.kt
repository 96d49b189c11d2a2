package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap

/**
 * Input of a background replacement: the cut-out subject put in front of the new background.
 */
class BgEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
) : IBmpEditParam {
    var segmentBitmap: Bitmap? = null
}
