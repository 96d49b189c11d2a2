package com.android.library.common.billinglib.gson

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    /** The object read from the JSON, or null when it is empty or doesn't parse. */
    fun <T> parseObject(json: String?, type: Class<T>): T? =
        try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
}
