/*
 * Parses a JSON string into the given class with a new Gson, logging any exception and returning
 * null.
 */
package com.cydelor.plutussdk.config

import com.google.gson.Gson
import com.cydelor.common.utils.Logger2

/**
 * JSON解析，失败时返回 null
 */
fun <T> parseJson(jsonStr: String,clz:Class<T>): T? {
    return try {
        Gson().fromJson(jsonStr, clz)
    } catch (e: Exception) {
        Logger2.e("parseAdDataFromJson","parse json error: $e")
        null
    }
}
