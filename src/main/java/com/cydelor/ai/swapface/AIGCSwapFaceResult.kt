/*
 * Retrofit response body type for swap-face requests; @Keep preserves its field names.
 */
package com.cydelor.ai.swapface

import androidx.annotation.Keep

@Keep
data class AIGCSwapFaceResult(
  val c: Int,
  val d: ResultSwapFaceData?,
  val m: String
)
