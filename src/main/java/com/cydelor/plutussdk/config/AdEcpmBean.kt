/*
 * Pairs an ad unit id with its value, concurrency setting and ad type.
 */
package com.cydelor.plutussdk.config

import androidx.annotation.Keep

@Keep
data class AdEcpmBean(
    val adUnitId: String,
    val value: Double,
    val ifConcurrency: Int,
    val adType: String
)
