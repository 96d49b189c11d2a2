package com.cydelor.base.bean

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** The home banner list answer; its data is kept as sent, for the banner views to read. */
data class BannerResponse(
    @SerializedName("c") override var code: Int,
    @SerializedName("m") override var message: String?,
    @SerializedName("d") var data: JsonElement?
) : Response()
