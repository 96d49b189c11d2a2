package com.cydelor.ai.facefusion

/** Answer of an enqueue: d.jobId names the job, d.waitTime is the expected wait in seconds. */
data class FaceFusionResponse(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(val jobId: String? = null, val waitTime: Double = 0.0)
}
