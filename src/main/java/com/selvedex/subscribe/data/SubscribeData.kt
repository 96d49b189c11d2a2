/*
 * One subscribe entry keyed by the pageFrom and pageTo strings, with optional image and video URLs
 * and its own Sku list, held as a mutable ArrayList.
 */
package com.selvedex.subscribe.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class SubscribeData(
    @SerializedName("pageFrom") val pageFrom: String?,
    @SerializedName("pageTo") val pageTo: String?,
    @SerializedName("imageUrl") val imageUrl: String?,
    @SerializedName("videoUrl") val videoUrl: String?,
    @SerializedName("subscribeSkuList") val subscribeSkuList: ArrayList<Sku>?
) : Serializable
