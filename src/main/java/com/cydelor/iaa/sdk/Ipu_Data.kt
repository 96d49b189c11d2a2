/*
 * Holds the ipu tier slices, one SliceCountryTop5f per entry.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class Ipu_Data(
    val ipu: List<SliceCountryTop5f>,
)
