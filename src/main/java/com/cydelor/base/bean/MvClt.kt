package com.cydelor.base.bean

/**
 * A saved result video of an AI face template, as kept in the "my stories" list: the video, its
 * thumbnail, when and from which template it was made.
 */
data class MvClt(
    var path: String = "",
    var thumb: String = "",
    var dateTime: Long = 0,
    var category: Int = 0,
    var ratio: String? = null,
    var templateGroup: String? = null,
    var templateId: String? = null,
)
