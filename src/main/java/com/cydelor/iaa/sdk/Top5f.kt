package com.cydelor.iaa.sdk

import androidx.annotation.Keep

/**
 * The values a country's top 10 %, 20 %, ... 50 % of users reach: a user whose value is at least
 * top10 is in the top 10 %.
 */
@Keep
data class Top5f(val top10: Double, val top20: Double, val top30: Double, val top40: Double, val top50: Double) {
    /** The thresholds from the top tier down. */
    fun tiers() = listOf(top10, top20, top30, top40, top50)
}
