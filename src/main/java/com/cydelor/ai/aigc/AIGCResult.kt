package com.cydelor.ai.aigc

/**
 * Answer of an AIGC create or query. d.async says whether the job runs in the queue (then poll by
 * jobId) or came back done; d.jobStatus is "success", "fail" or a running state.
 */
data class AIGCResult(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(
        val jobId: String? = null,
        val async: Boolean = true,
        val waitTime: Float = 0f,
        val jobStatus: String? = null,
        val jobReason: String? = null,
        val responseUrls: List<String> = emptyList(),
        val maskUrl: String? = null,
        /** The results of an AI customize job, each with whether it is a detection image. */
        val urlListObjects: List<com.cydelor.ai.photo.UrlData>? = null,
    )
}
