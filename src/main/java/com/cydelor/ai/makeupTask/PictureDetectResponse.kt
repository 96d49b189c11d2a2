package com.cydelor.ai.makeupTask

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Answer of an AI cloud call: c is the code (200 success), m the message, d the data as the
 * server sent it. The makeup picture check reads them as code, msg and data (the face found).
 */
data class PictureDetectResponse(val c: Int = 0, val d: JsonElement? = null, val m: String? = null) {
    /** The size of the face found on the checked photo. */
    data class Data(val width: Int? = null, val height: Int? = null)

    val code: Int get() = c
    val msg: String? get() = m
    val data: Data?
        get() = (if (d?.isJsonArray == true) d.asJsonArray.firstOrNull() else d)
            ?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, Data::class.java) }
}
