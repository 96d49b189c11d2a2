/*
 * Describes one HTTP call as a set of mutable properties and runs it through the shared ShineKit
 * client. request() copies the properties into a RequestOptions.Builder and builds the options. It
 * then takes one of two paths: a file download when a save path is set, otherwise a typed request.
 * Errors are either caught or passed to the caller, depending on defaultCatchException.
 */
package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.interf.IRequest
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.parser.IParser
import kotlin.reflect.KClass
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Defaults are a JSON content type, 60000 ms for each timeout, no retries and caught exceptions,
 * so a caller often sets only requestMethod and path.
 */
class SimpleShineRequest(
    var requestMethod: RequestMethod,
    var baseUrl: String? = null,
    var path: String,
    var headers: Map<String, Any>? = null,
    var queryParams: Map<String, String>? = null,
    var body: Map<String, Any>? = null,
    var partBody: List<MultipartBody.Part>? = null,
    var requestBody: RequestBody? = null,
    var contentType: String = "application/json; charset=utf-8",
    var parserCls: KClass<out IParser>? = null,
    var cipherCls: KClass<out ICipher>? = null,
    var connectionTimeout: Long = 60000L,
    var readTimeout: Long = 60000L,
    var writeTimeout: Long = 60000L,
    var downloadSavedPath: String? = null,
    var downloadListener: IDownloadListener? = null,

    var defaultCatchException: Boolean = true,
    var exception: ((RequestException) -> Unit)? = null,
    var retryCount: Int = 0,
    var rawStringResponse: Boolean = false
                         ) {

    /**
     * It is inline and reified so that T stays known at runtime for the TypeToken. It must be
     * called from a coroutine.
     */
    suspend inline fun <reified T> request(): T? {
        val builder = RequestOptions.Builder()
            .requestMethod(requestMethod)
            .apply {
                path(path)
                contentType(contentType)
                // When no parser class is set, DefaultParser is passed.
                parserCls(parserCls ?: DefaultParser::class)
                cipherCls(cipherCls)
                connectionTimeout(connectionTimeout)
                readTimeout(readTimeout)
                writeTimeout(writeTimeout)
                downloadListener(downloadListener)
                retryCount(retryCount)
                // Empty or null optional values are skipped, so the matching builder setters are
                // only ever called with real content.
                if (!baseUrl.isNullOrEmpty() == true) {
                    baseUrl(baseUrl!!)
                }
                if (!headers.isNullOrEmpty()) {
                    headers(headers!!)
                }
                if (!queryParams.isNullOrEmpty()) {
                    this.queryParams(queryParams!!)
                }
                // The map body, the multipart parts and the raw RequestBody are all passed through
                // requestBody overloads, in that order, when several are set.
                if (!body.isNullOrEmpty()) {
                    requestBody(body!!)
                }
                if (!partBody.isNullOrEmpty()) {
                    requestBody(partBody!!)
                }
                requestBody?.let { body ->
                    requestBody(body)
                }
                if (!downloadSavedPath.isNullOrEmpty()) {
                    downloadSavedPath(downloadSavedPath!!)
                }
                returnRawStringResponse(rawStringResponse)
            }
        // With catching on, any Throwable is printed and the call returns null. With catching off,
        // the error reaches the caller.
        return if (defaultCatchException) {
            try {
                val instance: IRequest = ShineKit.instance
                val options = builder.build()
                // a download request yields a placeholder object instead of a parsed response
                if (!options.downloadSavedPath.isNullOrEmpty()) {
                    instance.syncDownload(options)
                    // The safe cast yields an object only when T accepts Any. For example,
                    // request<String>() on a download returns null.
                    Any() as? T
                } else {
                    // The anonymous TypeToken subclass keeps the full generic type, such as
                    // List<User>, for parsing.
                    instance.syncRequest(options, object : TypeToken<T>() {}.type)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // Only a RequestException reaches the exception callback; other errors are just
                // printed.
                val requestException = e as? RequestException
                requestException?.let { exception?.invoke(it) }
                null
            }
        } else {
            val instance: IRequest = ShineKit.instance
            val options = builder.build()
            if (!options.downloadSavedPath.isNullOrEmpty()) {
                instance.syncDownload(options)
                Any() as? T
            } else {
                instance.syncRequest(options, object : TypeToken<T>() {}.type)
            }
        }
    }


    companion object {
        const val TAG = "SimpleShineRequest"
    }
}
