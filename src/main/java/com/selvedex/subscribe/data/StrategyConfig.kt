/*
 * Gson-mapped strategy block holding a name, an integer group type and the subscribe entries;
 * every field may be null.
 */
package com.selvedex.subscribe.data

import androidx.annotation.Keep
import java.io.Serializable

import com.google.gson.annotations.SerializedName

@Keep
data class StrategyConfig(
    @SerializedName("strategyName") val strategyName: String?,
    @SerializedName("groupType") val groupType: Int?,
    @SerializedName("subscribeList") val subscribeList: List<SubscribeData>?
) : Serializable
