/*
 * Maps the style list answer. The keys c, m and d become code, message and data, and data wraps
 * the list of styles.
 */
package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName

/** The AI portrait style list answer. */
data class MagicAiResponse(
    @SerializedName("c") override var code: Int,
    @SerializedName("m") override var message: String?,
    @SerializedName("d") var data: Data?
) : Response() {
    data class Data(@SerializedName("styleGroupList") var styleGroupList: List<MagicAiTemplate>?)
}
