package com.calnonex.res.component.request

import com.google.gson.annotations.SerializedName

/** The resource server's {c, m, d} answer. */
class BaseResponseModel<T> {
    @SerializedName("c") var code: Int = 0
    @SerializedName("m") var message: String? = null
    @SerializedName("d") var data: T? = null
}
