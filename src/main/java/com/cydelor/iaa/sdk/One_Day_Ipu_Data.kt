/*
 * Holds the per-country impression-count tiers IaaSdk checks after each impression.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class One_Day_Ipu_Data(
    val oneDayIPU: List<SliceCountryTop5f>,
)
