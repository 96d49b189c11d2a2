/*
 * Holds the per-country eCPM tiers IaaSdk checks after each impression.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class One_Day_Ecpm_Data(
    val oneDayECPM: List<SliceCountryTop5f>,
)
