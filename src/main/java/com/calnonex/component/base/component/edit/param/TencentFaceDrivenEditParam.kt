/*
 * Holds the IBmpEditParam inputs plus four mutable strings for project, mod, template and video
 * ratio, each empty until a caller assigns it.
 */
package com.calnonex.component.base.component.edit.param

import android.content.Context
import android.graphics.Bitmap

class TencentFaceDrivenEditParam(
    override var inputBitmap: Bitmap,
    override var context: Context,
    override var taskUid: String?,
    override var layerId: String
): IBmpEditParam {
    var projectId : String = ""//项目ID
    var modId : String = ""
    var templateId : String = ""//模板ID
    var videoRatio : String = ""//视频的比例
}
