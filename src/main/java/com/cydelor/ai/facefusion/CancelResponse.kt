package com.cydelor.ai.facefusion

/** Answer of a cancel: c 200 when the server dropped the job. */
data class CancelResponse(val c: Int = 0, val m: String? = null)
