package com.cydelor.ai.aigc.customize

/**
 * The request of an AI customize job, sent as it stands (Gson): action 1 runs one action on the
 * uploaded images, any other action works from the given urls; width and height are the output
 * size.
 */
data class CustomizeParam(
    var action: Int = 0,
    var width: Int? = null,
    var height: Int? = null,
    var imageUrls: List<String>? = null,
    var params: Map<String, String>? = null,
    /** How many result images the job makes; the task is done once all are downloaded. */
    var resultCount: Int = 1,
) {
    fun deepCopy(): CustomizeParam = copy(imageUrls = imageUrls?.toList(), params = params?.toMap())
}
