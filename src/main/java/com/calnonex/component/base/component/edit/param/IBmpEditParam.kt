package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap

/**
 * Input of one bitmap edit of a layer: the bitmap, the context, the task it belongs to and the
 * layer.
 */
interface IBmpEditParam {
    var inputBitmap: Bitmap
    var context: Context
    var taskUid: String?
    var layerId: String
}
