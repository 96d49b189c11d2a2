package com.cydelor.base.bean

/**
 * One story of "my stories": its folder (or video) and JSON, its thumbnail and the video's
 * width / height; [extra] is the saved record when it is an AI face video.
 */
data class StoryConfig(
    var rootPath: String? = null,
    var jsonPath: String? = null,
    var thumbPath: String? = null,
    var videoRatio: Float = 1f,
    var category: Int = 0,
    var extra: MvClt? = null,
)
