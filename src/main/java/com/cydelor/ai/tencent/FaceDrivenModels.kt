package com.cydelor.ai.tencent

import androidx.annotation.Keep

/** Answer of the single image upload: d is the uploaded image's url. */
@Keep
data class UploadImageResponse(val c: Int = 0, val d: String = "", val m: String? = null)

/** The created job and the seconds it is expected to take. */
@Keep
data class FaceDrivenJob(val jobId: String? = null, val waitTime: Float = 0f)

/** Answer of an enqueue: 200 with the job, 1011 no face, 1002 queue full. */
@Keep
data class FaceDrivenResponse(val c: Int = 0, val d: FaceDrivenJob? = null, val m: String? = null)

@Keep
data class FaceDrivenOutput(val videoUrl: String = "")

/** A job's status ("处理中", "处理完成", "处理失败", "其他错误"), its revised wait time and its video. */
@Keep
data class FaceDrivenResultData(
    val jobStatus: String? = null,
    val waitTime: Float = 0f,
    val videoFaceDrivenOutput: FaceDrivenOutput = FaceDrivenOutput(),
)

@Keep
data class FaceDrivenResult(val c: Int = 0, val d: FaceDrivenResultData? = null, val m: String? = null)

/** Answer of a cancel: c 200 when the server dropped the job. */
@Keep
data class CancelResponse(val c: Int = 0, val m: String? = null)
