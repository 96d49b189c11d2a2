/*
 * Holds one list of SliceCountryTop5f values under ecpm; @Keep keeps the class and its members
 * through code shrinking.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class ecpm_Data(
    val ecpm: List<SliceCountryTop5f>,
)
