package com.cydelor.ai.aigc

/** Answer of an AIGC cancel: c 200 when the job was dropped. */
data class CancelResponse(val c: Int = 0, val m: String? = null)
