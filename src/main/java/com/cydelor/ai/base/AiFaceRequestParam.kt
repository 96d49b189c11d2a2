package com.cydelor.ai.base

import android.graphics.Bitmap

/**
 * What a caller hands to [BaseTask.start]: the source images and how to compress them before
 * upload (longest sides, quality, largest file size in bytes).
 */
class AiFaceRequestParam {
    var imagePaths: List<String> = ArrayList()
    var width: Int = 1280
    var height: Int = 1280
    var quality: Int = 90
    var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    var maxFileSize: Long = 1024 * 1024L
    var maskPath: String? = null
    var taskId: String? = null
    var effectType: Int = 0

    /** Request parameters handed on to the job (for example effectType, maskUrl). */
    var params: HashMap<String, String>? = null

    /** The kind of picture-to-video job, for the AI video tasks. */
    var type: com.cydelor.ai.image2video.P2Type? = null

    /** Whether compressed copies and uploaded urls cached from earlier jobs may be reused. */
    var useCache: Boolean = true
}
