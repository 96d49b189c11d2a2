/*
 * Holds an ad unit id, its ecpm, a concurrency setting and optional extra data.
 */
package com.cydelor.plutussdk.config

import androidx.annotation.Keep

@Keep
data class AdEcpmBeanOld(
    val adUnitId: String,
    val ecpm: Double,
    val ifConcurrency: Int,
    val extra: AdEcpmExtraBeanOld?
)
