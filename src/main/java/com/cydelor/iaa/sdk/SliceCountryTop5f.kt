package com.cydelor.iaa.sdk

import androidx.annotation.Keep

/**
 * Configuration: country value slices
 *
 */
@Keep
data class SliceCountryTop5f(val country: String, val topValue: Top5f)
