/*
 * Holds the oneDayETC tier slices, one SliceCountryTop5f per entry.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class One_Day_Etc_Data(
    val oneDayETC: List<SliceCountryTop5f>,
)
