/*
 * Holds the arpu tier slices, one SliceCountryTop5f per entry.
 */
package com.cydelor.iaa.sdk

import androidx.annotation.Keep

@Keep
data class Arpu_Data(
    val arpu: List<SliceCountryTop5f>,
)
