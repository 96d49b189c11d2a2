package com.cydelor.ai.resolution

/**
 * A super resolution job: finished true means the server queued it (poll by jobId); status is
 * "doing", "success" or "cancel"; imageUrls holds the result once it is there.
 */
data class SuperResolutionInfo(
    val jobId: String? = null,
    val status: String? = null,
    val imageUrls: List<String>? = null,
    val finished: Boolean? = null,
)
