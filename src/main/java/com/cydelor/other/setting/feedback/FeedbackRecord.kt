package com.cydelor.other.setting.feedback

import android.content.Context

/**
 * One feedback as the user writes it: message, contact and picked images, and how long the page
 * was in front while writing (counted between [resume] and [pause]).
 */
class FeedbackRecord(context: Context) {
    val packageName: String = context.packageName
    var content: String = ""
        private set
    var contact: String = ""
        private set
    var images: List<String> = emptyList()
        private set
    var createdAt: Long = System.currentTimeMillis()
        private set
    var writingMillis: Long = 0
        private set
    @Transient
    private var resumedAt = 0L

    fun setContent(value: String) {
        content = value
    }

    fun setContact(value: String) {
        contact = value
    }

    fun setImages(value: List<String>) {
        images = value
    }

    fun resume() {
        resumedAt = System.currentTimeMillis()
    }

    fun pause() {
        if (resumedAt > 0) writingMillis += System.currentTimeMillis() - resumedAt
        resumedAt = 0
    }
}
