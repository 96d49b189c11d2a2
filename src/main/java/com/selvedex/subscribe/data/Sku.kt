/*
 * Gson-mapped subscription product entry, kept by @Keep and Serializable.
 */
package com.selvedex.subscribe.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class Sku(
    @SerializedName("skuId") val skuId: String?,
    @SerializedName("mainTitle") val mainTitle: String?,
    @SerializedName("subtitle") val subtitle: String?,
    @SerializedName("ifDefault") val ifDefault: Int?,
    @SerializedName("subscribeType") val subscribeType: String?
) : Serializable {
    /**
     * True only when ifDefault is exactly 1; null, 0 or any other value means not default.
     */
    val isDefault: Boolean get() = ifDefault == 1
}
