package com.cydelor.ai.base

import android.graphics.Bitmap
import com.cydelor.ai.image2video.P2Type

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

    /** An image already in the cloud, used when no local image is given (inpaint cleaner). */
    var imageUrl: String? = null
    var taskId: String? = null
    /** The AI photo model (lora) the job uses. */
    var loraId: String? = null

    /** The face image (url) the AI photo model is made for. */
    var faceKey: String? = null
    var effectType: Int = 0

    /** The templates a swap face job puts the face into, one result each. */
    var templateIds: List<String>? = null

    /** The template a baby predict job runs, and the tag (skin colour) it asks for. */
    var templateId: String? = null
    var requestTag: String? = null

    /** Request parameters handed on to the job (for example effectType, maskUrl). */
    var params: HashMap<String, String>? = null

    /** Whether compressed copies and uploaded urls cached from earlier jobs may be reused. */
    var useCache: Boolean = true

    /** The video job to run (image to video tasks); null runs a dance job. */
    var p2Type: P2Type? = null
    var poseSequenceId: String? = null
    var ratio: String? = null
    var duration: Int? = null
    var prompt: String? = null
    var enhance: Boolean? = null
    var aiStyleName: String = ""
    var pixVerseId: String = ""

    /** True when the images are the user's own (no picture check before the job). */
    var fromUserImages: Boolean = false
    var signKey: String? = null

    /** The request of an AI customize job. */
    var customizeParam: com.cydelor.ai.aigc.customize.CustomizeParam? = null

    /** The images and compress size under the names the AI customize and makeup tasks use. */
    var srcImages: List<String>?
        get() = imagePaths
        set(value) {
            imagePaths = value ?: ArrayList()
        }
    val targetWidth: Int get() = width
    val compressWidth: Int get() = width
    val maxWidth: Int get() = width
    val maxHeight: Int get() = height
    val compressHeight: Int get() = height
    val compressQuality: Int get() = quality

    /** The look a makeup job puts on the photo (an uploaded image url). */
    var targetImage: String? = null

    /** What the makeup picture check looks for. */
    var detectType: Int = 0
    val targetHeight: Int get() = height

    /** The video that an HD job enhances, and the HD job's settings. */
    var videoUrl: String = ""
    var videoPath: String = ""
    var cameraFixed: Int = 0
    var videoDuration: Int = 0
    var videoResolution: Int = 0
    var viduTaskId: String = ""

    /** The images to send, and the face job's model and subject settings, as request params. */
    fun setImages(images: MutableList<String>) {
        imagePaths = images
    }

    /** The model ids are the templates a swap face job puts the face into. */
    fun setModelIds(ids: MutableList<String>) {
        templateIds = ids
        putParam("modelIds", ids.joinToString(","))
    }

    /** A baby predict job's effect is its mod id, and its tag the skin colour it asks for. */
    fun setModId(modId: Int) {
        effectType = modId
        putParam("mod_id", modId.toString())
    }

    fun setSkinColor(skinColor: String) {
        requestTag = skinColor
        putParam("skinColor", skinColor)
    }

    fun setGender(gender: String) = putParam("gender", gender)

    private fun putParam(key: String, value: String) {
        params = (params ?: HashMap()).apply { put(key, value) }
    }
}
