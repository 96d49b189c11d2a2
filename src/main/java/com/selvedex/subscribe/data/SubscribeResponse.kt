/*
 * Top-level response envelope with status, code and StrategyInfo data; unlike the other classes
 * here, it is not Serializable.
 */
package com.selvedex.subscribe.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class SubscribeResponse(
    @SerializedName("status") val status: String,
    @SerializedName("code") val code: String,
    @SerializedName("data") val data: StrategyInfo
)
