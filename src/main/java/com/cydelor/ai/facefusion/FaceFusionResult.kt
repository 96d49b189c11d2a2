package com.cydelor.ai.facefusion

/**
 * Answer of a job query. d.jobStatus is one of the server's status texts; when the job is done,
 * d.videoFaceFusionOutput.videoUrl holds the result.
 */
data class FaceFusionResult(val c: Int = 0, val d: Data? = null, val m: String? = null) {
    data class Data(
        val jobStatus: String? = null,
        val waitTime: Double = 0.0,
        val videoFaceFusionOutput: Output = Output(),
    )

    data class Output(val videoUrl: String = "")
}
