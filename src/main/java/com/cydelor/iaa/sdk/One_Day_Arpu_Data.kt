/*
 * Holds the oneDayARPU tier slices, one SliceCountryTop5f per entry.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class One_Day_Arpu_Data(
    val oneDayARPU: List<SliceCountryTop5f>,
)
