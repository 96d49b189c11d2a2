/*
 * Pairs the SKU list with its strategy config; both are nullable, so either may be absent.
 */
package com.selvedex.subscribe.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class StrategyInfo(
    @SerializedName("skuList") val skuList: List<Sku>?,
    @SerializedName("strategyConfig") val strategyConfig: StrategyConfig?
) : Serializable
