/*
 * Gson-mapped response envelope holding a numeric code, an optional message and an optional
 * TemplateListResource payload under the short keys c, m and d.
 */
package com.cydelor.store.extension.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class TemplateListResponse(@SerializedName("c") var code: Int,
                                @SerializedName("m") var message: String?,
                                @SerializedName("d") var data: TemplateListResource?)
