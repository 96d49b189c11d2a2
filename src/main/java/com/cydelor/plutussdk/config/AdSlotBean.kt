package com.cydelor.plutussdk.config

import androidx.annotation.Keep

/**
 * One ad slot after conversion: its format, cache size (inventory), timing (seconds) and its
 * units, split into bidding units and waterfall units.
 */
@Keep
data class AdSlotBean(
    val id: Int,
    val adSlotName: String,
    val adType: String,
    val groupType: Int,
    val appName: String,
    val inventory: Int,
    val maxConcurrent: Int,
    val timeOut: Int,
    val retryTime: Int,
    val retryCount: Int,
    val displayInterval: Int,
    val displayLimit: String,
    val bidEcpmInfoList: List<AdChannelBean>,
    val otherEcpmInfoList: List<AdChannelBean>,
)
