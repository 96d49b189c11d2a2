package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName

/** The cloud music list answer of the content server. */
data class ResourceRepo(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("body") val body: Body? = null
) {
    data class Body(@SerializedName("list") val list: List<MusicCateBean> = emptyList())
}
