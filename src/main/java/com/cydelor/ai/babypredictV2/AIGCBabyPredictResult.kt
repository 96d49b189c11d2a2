package com.cydelor.ai.babypredictV2

import androidx.annotation.Keep

/**
 * 服务端返回的 BabyPredict 结果，字段名与接口返回的键一致
 */
@Keep
data class AIGCBabyPredictResult(
    val c: Int,
    val d: ResultBabyPredictData?,
    val m: String
)
