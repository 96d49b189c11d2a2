/*
 * A read-only set of per-request settings that can only be made through Builder, since the
 * constructor is private. build passes each builder field into the matching property in order. By
 * default a request is a GET to an empty path, with 60-second connect, read and write timeouts, a
 * retry count of 0 and a parsed rather than raw response.
 */
package com.cydelor.network.shine.config

import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.parser.IParser
import kotlin.reflect.KClass
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Settings of one request, built by [Builder]; a null baseUrl means ShineOptions.baseUrl.
 */
class RequestOptions private constructor(
    val requestMethod: RequestMethod,
    val baseUrl: String?,
    val path: String,
    val headers: Map<String, Any>?,
    val queryParams: Map<String, String>?,
    val body: Map<String, Any>?,
    val partBody: List<MultipartBody.Part>?,
    val requestBody: RequestBody?,
    val contentType: String?,
    val parserCls: KClass<out IParser>?,
    val cipherCls: KClass<out ICipher>?,
    val connectionTimeout: Long,
    val readTimeout: Long,
    val writeTimeout: Long,
    val downloadSavedPath: String?,
    val downloadListener: IDownloadListener?,
    val retryCount: Int,
    val returnRawStringResponse: Boolean
) {
    /**
     * Each setter returns the builder itself through apply, so calls chain. A setter called twice
     * keeps its last value.
     */
    class Builder {
        private var requestMethod = RequestMethod.GET
        private var baseUrl: String? = null
        private var path = ""
        private var headers: Map<String, Any>? = null
        private var queryParams: Map<String, String>? = null
        private var body: Map<String, Any>? = null
        private var partBody: List<MultipartBody.Part>? = null
        private var requestBody: RequestBody? = null
        private var contentType: String? = null
        private var parserCls: KClass<out IParser>? = null
        private var cipherCls: KClass<out ICipher>? = null
        /**
         * Timeouts are in milliseconds, so 60_000L is 60 seconds. Any value the setters receive is
         * stored without a check.
         */
        private var connectionTimeout = 60_000L
        private var readTimeout = 60_000L
        private var writeTimeout = 60_000L
        private var downloadSavedPath: String? = null
        private var downloadListener: IDownloadListener? = null
        private var retryCount = 0
        private var rawStringResponse = false

        fun requestMethod(method: RequestMethod) = apply { requestMethod = method }
        /**
         * Takes only a non-null url, so once set, this builder cannot go back to the null that
         * means the ShineOptions default.
         */
        fun baseUrl(url: String) = apply { baseUrl = url }
        fun path(path: String) = apply { this.path = path }
        fun headers(headers: Map<String, Any>) = apply { this.headers = headers }
        fun queryParams(params: Map<String, String>) = apply { queryParams = params }
        /**
         * The three requestBody overloads fill three separate fields, so a map, multipart parts
         * and a raw RequestBody can all be set at once. build passes all three on, and nothing
         * here chooses between them.
         */
        fun requestBody(body: Map<String, Any>) = apply { this.body = body }
        fun requestBody(parts: List<MultipartBody.Part>) = apply { partBody = parts }
        fun requestBody(body: RequestBody) = apply { requestBody = body }
        /**
         * Unlike baseUrl and path, these three setters accept null, so an earlier choice can be
         * cleared.
         */
        fun contentType(type: String?) = apply { contentType = type }
        fun parserCls(cls: KClass<out IParser>?) = apply { parserCls = cls }
        fun cipherCls(cls: KClass<out ICipher>?) = apply { cipherCls = cls }
        fun connectionTimeout(ms: Long) = apply { connectionTimeout = ms }
        fun readTimeout(ms: Long) = apply { readTimeout = ms }
        fun writeTimeout(ms: Long) = apply { writeTimeout = ms }
        fun downloadSavedPath(path: String) = apply { downloadSavedPath = path }
        fun downloadListener(listener: IDownloadListener?) = apply { downloadListener = listener }
        /**
         * Stored unchecked, including zero or negative counts.
         */
        fun retryCount(count: Int) = apply { retryCount = count }
        fun returnRawStringResponse(raw: Boolean) = apply { rawStringResponse = raw }
        /**
         * Each call makes a new RequestOptions from the current fields, so later setter calls do
         * not change options that were already built.
         */
        fun build() = RequestOptions(
            requestMethod, baseUrl, path, headers, queryParams, body, partBody, requestBody, contentType, parserCls, cipherCls, connectionTimeout, readTimeout, writeTimeout, downloadSavedPath, downloadListener, retryCount, rawStringResponse
        )
    }
}
