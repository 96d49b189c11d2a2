package com.cydelor.ai.photo

import com.google.gson.annotations.SerializedName

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the model job (a list of them
 * for a query).
 */
data class CreateModelResultList(
    val c: Int = 0,
    @SerializedName("d") val data: List<CreateModelResultData>? = null,
    val m: String? = null,
) {
    val d: List<CreateModelResultData>?
        get() = data
}
