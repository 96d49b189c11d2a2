/*
 * Response wrapper whose d field carries a CreateVideoResponse, kept from code shrinking.
 */
package com.cydelor.ai.liveportrait

import androidx.annotation.Keep

@Keep
data class LivePortraitResponse(
    val c: Int,
    val d: CreateVideoResponse,
    val m: String
)
