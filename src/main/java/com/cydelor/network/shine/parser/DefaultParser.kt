package com.cydelor.network.shine.parser

import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.model.DefaultResponseModel
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Reads the server's {"c", "m", "d"} wrapper and returns d; a code other than 200 or a body that
 * does not parse is a RequestException.
 */
class DefaultParser : AbstractParser() {
    override fun <T> parse(url: String, data: String, type: Type): T {
        val wrapperType = TypeToken.getParameterized(DefaultResponseModel::class.java, type).type
        val model: DefaultResponseModel<T> = try {
            gson.fromJson(data, wrapperType)
        } catch (e: JsonParseException) {
            throw RequestException(RequestException.Type.NATIVE, url, errMsg = "parse error: ${e.message}", errBody = data, throwable = e)
        } ?: throw RequestException(RequestException.Type.NATIVE, url, errMsg = "empty response", errBody = data)
        if (!model.isSuccessful()) {
            throw RequestException(RequestException.Type.NETWORK, url, 200, model.c, model.m, data)
        }
        return model.d
    }
}
