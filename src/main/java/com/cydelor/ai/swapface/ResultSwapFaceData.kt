/*
 * Nullable payload of AIGCSwapFaceResult, carrying a nullable list of URL strings.
 */
package com.cydelor.ai.swapface

import androidx.annotation.Keep

@Keep
data class ResultSwapFaceData(
    val urlList: List<String>?
)
