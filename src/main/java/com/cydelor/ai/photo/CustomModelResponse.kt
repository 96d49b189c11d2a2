package com.cydelor.ai.photo

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the custom model
 * template job.
 */
data class CustomModelResponse(val c: Int = 0, val d: Data = Data(), val m: String? = null) {
    /** The template job: its id, status ("success", "fail" or running), why it failed and the template it made. */
    data class Data(
        val taskId: String? = null,
        val taskStatus: String? = null,
        val taskReason: String? = null,
        val templateId: String? = null,
    )
}
