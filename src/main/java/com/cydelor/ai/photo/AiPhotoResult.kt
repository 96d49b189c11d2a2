package com.cydelor.ai.photo

/**
 * Answer of an AI photo create or query. d.async says whether the job waits in the queue (poll by
 * jobId); when d.jobStatus is "success", d.responseUrls lists the result images.
 */
data class AiPhotoResult(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(
        val jobId: String? = null,
        val async: Boolean = true,
        val waitTime: Float = 0f,
        val jobStatus: String? = null,
        val jobReason: String? = null,
        val responseUrls: List<String> = emptyList(),
        val urlListObjects: List<UrlData> = emptyList(),
    )
}
