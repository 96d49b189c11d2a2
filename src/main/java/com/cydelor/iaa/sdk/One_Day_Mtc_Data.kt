/*
 * Wraps one list of SliceCountryTop5f entries; @Keep keeps the class intact under code shrinking.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class One_Day_Mtc_Data(
    val oneDayMTC: List<SliceCountryTop5f>,
)
