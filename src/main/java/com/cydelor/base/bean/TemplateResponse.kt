/*
 * Maps the short JSON keys c, m and d onto Response's code, message and a template payload.
 */
package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName

data class TemplateResponse(
    @SerializedName("c")
    override var code: Int,
    @SerializedName("m")
    override var message: String?,
    @SerializedName("d")
    var data: TemplateResource?
) : Response()
