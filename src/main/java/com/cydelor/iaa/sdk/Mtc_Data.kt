/*
 * Holds the mtc tier slices, one SliceCountryTop5f per entry.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class Mtc_Data(
    val mtc: List<SliceCountryTop5f>,
)
