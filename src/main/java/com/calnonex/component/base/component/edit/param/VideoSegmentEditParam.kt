/*
 * Holds the IBmpEditParam inputs plus one mutable input path that starts empty.
 */
package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap

class VideoSegmentEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
): IBmpEditParam {
    var path : String = ""//输入文件路径
}
