package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName

/**
 * Answer of the home banner list: JSON keys c, m and d, d being the banners.
 */
data class BannerResponse(
    @SerializedName("c") var code: Int = 0,
    @SerializedName("m") var message: String? = null,
    @SerializedName("d") var data: MutableList<BannerItem>? = null,
)
