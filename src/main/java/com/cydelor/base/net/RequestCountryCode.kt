/*
 * Fetches the country code with a blocking ShineKit GET to common/country/getCountryCode. It then
 * passes the code, the language and the context to ServerRequestManagerRequestCountryCode on the
 * main thread. A SimpleShineRequest describes the call, and its fields are copied into a
 * RequestOptions.Builder, skipping null or empty ones. The built options then drive either a
 * download or a typed request.
 */
package com.cydelor.base.net

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.cydelor.base.netshine.NetShine
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.SimpleShineRequest
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.parser.DefaultParser
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestCountryCode(context: Context, lang: String) {
    // Runs before ShineKit.instance is read below.
    NetShine.ensureInit()

    // baseUrl, headers and queryParams are null here, so their builder steps further down are
    // skipped.
    val request = SimpleShineRequest(
        requestMethod = RequestMethod.GET,
        baseUrl = null,
        path = "common/country/getCountryCode",
        headers = null,
        queryParams = null,
        defaultCatchException = true,
        exception = ServerRequestManagerRequestCountryCodeFailed,
        rawStringResponse = false
    )
    // Failures go to the request's exception callback, ServerRequestManagerRequestCountryCodeFailed
    // here. A null callback drops them.
    val onError: (RequestException) -> Unit = { request.exception?.invoke(it) }

    // Falls back to DefaultParser when the request names no parser class.
    val builder = RequestOptions.Builder()
        .requestMethod(request.requestMethod)
        .path(request.path)
        .contentType(request.contentType)
        .parserCls(request.parserCls ?: DefaultParser::class)
        .cipherCls(request.cipherCls)
        .connectionTimeout(request.connectionTimeout)
        .readTimeout(request.readTimeout)
        .writeTimeout(request.writeTimeout)
        .downloadListener(request.downloadListener)
        .retryCount(request.retryCount)
    val baseUrl = request.baseUrl
    if (!baseUrl.isNullOrEmpty()) {
        builder.baseUrl(baseUrl)
    }
    val headers = request.headers
    if (!headers.isNullOrEmpty()) {
        builder.headers(headers)
    }
    val queryParams = request.queryParams
    if (!queryParams.isNullOrEmpty()) {
        builder.queryParams(queryParams)
    }
    val body = request.body
    if (!body.isNullOrEmpty()) {
        builder.requestBody(body)
    }
    val partBody = request.partBody
    if (!partBody.isNullOrEmpty()) {
        builder.requestBody(partBody)
    }
    // A non-null request body object goes to requestBody after body and partBody, so it is the
    // last one given to the builder.
    val requestBody = request.requestBody
    if (requestBody != null) {
        builder.requestBody(requestBody)
    }
    val downloadSavedPath = request.downloadSavedPath
    if (!downloadSavedPath.isNullOrEmpty()) {
        builder.downloadSavedPath(downloadSavedPath)
    }
    builder.returnRawStringResponse(request.rawStringResponse)

    // defaultCatchException is true, so this branch runs. Any throwable is printed and leaves the
    // code null, and only a RequestException also reaches onError.
    val countryCode: String? = if (request.defaultCatchException) {
        runCatching {
            val instance = ShineKit.instance
            val options = builder.build()
            if (!options.downloadSavedPath.isNullOrEmpty()) {
                instance.syncDownload(options)
                Any() as String
            } else {
                // The String type token tells syncRequest what to parse the response into.
                val type: Type = object : TypeToken<String>() {}.type
                instance.syncRequest(options, type) as String?
            }
        }.onFailure {
            it.printStackTrace()
            (it as? RequestException)?.let(onError)
        }.getOrNull()
    } else {
        val instance = ShineKit.instance
        val options = builder.build()
        if (!options.downloadSavedPath.isNullOrEmpty()) {
            instance.syncDownload(options)
            Any() as String
        } else {
            val type: Type = object : TypeToken<String>() {}.type
            instance.syncRequest(options, type) as String?
        }
    }

    // The result is delivered on the main dispatcher, and a null code is passed on as an empty
    // string.
    withContext(Dispatchers.Main) {
        ServerRequestManagerRequestCountryCode(countryCode ?: "", lang, context)()
    }
}
