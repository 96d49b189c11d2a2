package com.cydelor.ai.babypredict

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** Answer of a baby predict create or query call, in the cloud's c/d/m envelope. */
@Keep
data class AIGCBabyPredictResult(
    @SerializedName("c") val code: Int,
    @SerializedName("d") val data: ResultBabyPredictData?,
    @SerializedName("m") val msg: String?
)
