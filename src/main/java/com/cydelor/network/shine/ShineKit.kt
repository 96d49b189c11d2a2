/*
 * Builds per-call RequestOptions from the arguments of plain, download and upload calls and runs
 * them through one shared IRequest manager. Each method fills a RequestOptions.Builder, adds
 * optional parts only when they are non-empty, builds, and then calls syncDownload when a download
 * path is set or syncRequest with a Gson TypeToken otherwise. init replaces the shared
 * ShineOptions, and instance can be reassigned; both are process-wide state. When
 * defaultCatchException is true, a failure is printed, a RequestException is also handed to the
 * callback, and the call returns normally with null or Unit; when it is false, the failure
 * propagates to the caller.
 */
package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.interf.IRequest
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.parser.IParser
import com.cydelor.network.shine.retrofit.manager.RequestManagerFactory
import java.io.File
import kotlin.reflect.KClass
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

object ShineKit : BaseRepository() {
    /**
     * Set only by init and read through isInit.
     */
    private var hasInit = false
    /**
     * Options from an empty builder stay in use until init replaces them.
     */
    var options: ShineOptions = ShineOptions.Builder().build()
    /**
     * Every call below goes through this manager, so reassigning it redirects all later calls from
     * this object.
     */
    var instance: IRequest = RequestManagerFactory.requestManager

    val isInit: Boolean
        get() = hasInit

    /**
     * A second call overwrites the first, so the last ShineOptions passed wins.
     */
    fun init(options: ShineOptions) {
        ShineKit.options = options
        hasInit = true
    }

    suspend fun download(
        url: String,
        savePath: String,
        listener: IDownloadListener? = null,
        connectionTimeout: Long = 60 * 1000,
        readTimeout: Long = 60 * 1000,
        writeTimeout: Long = 60 * 1000,
        exception: ((RequestException) -> Unit)? = null,
        defaultCatchException: Boolean = true,
        retryCount: Int = 0
    ) {
        // Downloads are always GET, use DefaultParser, have no cipher and use a default of 60 *
        // 1000 = 60000 for each timeout.
        val options = RequestOptions.Builder()
            .requestMethod(RequestMethod.GET)
            .path(url)
            .contentType("application/json; charset=utf-8")
            .parserCls(DefaultParser::class)
            .cipherCls(null)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(listener)
            .retryCount(retryCount)

        if (!savePath.isNullOrEmpty()) {
            options.downloadSavedPath(savePath)
        }

        options.returnRawStringResponse(false)

        if (defaultCatchException) {
            runCatching {
                val requestOptions = options.build()
                if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                    instance.syncDownload(requestOptions)
                } else {
                    instance.syncRequest<Any>(requestOptions, object : TypeToken<Any>() {}.type)
                }
            }.onFailure {
                // Errors that are not RequestException are only printed; the callback never sees
                // them.
                it.printStackTrace()
                (it as? RequestException)?.let { e -> exception?.invoke(e) }
                // runCatching and onFailure are inline, so this returns from download itself.
                return
            }
        } else {
            val requestOptions = options.build()
            if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                instance.syncDownload(requestOptions)
            } else {
                instance.syncRequest<Any>(requestOptions, object : TypeToken<Any>() {}.type)
            }
        }
    }

    suspend inline fun <reified T> request(
        requestMethod: RequestMethod,
        path: String,
        baseUrl: String? = null,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        body: Map<String, Any>? = null,
        partBody: List<MultipartBody.Part>? = null,
        requestBody: RequestBody? = null,
        contentType: String? = "application/json; charset=utf-8",
        parserCls: KClass<out IParser>? = null,
        cipherCls: KClass<out ICipher>? = null,
        connectionTimeout: Long = 60 * 1000,
        readTimeout: Long = 60 * 1000,
        writeTimeout: Long = 60 * 1000,
        downloadSavedPath: String? = null,
        downloadListener: IDownloadListener? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        retryCount: Int = 0,
        rawStringResponse: Boolean = false
    ): T? {
        // A null parserCls falls back to DefaultParser, while a null cipherCls is passed through
        // as null.
        val options = RequestOptions.Builder()
            .requestMethod(requestMethod)
            .path(path)
            .contentType(contentType)
            .parserCls(parserCls ?: DefaultParser::class)
            .cipherCls(cipherCls)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(downloadListener)
            .retryCount(retryCount)


        if (!baseUrl.isNullOrEmpty()) {
            options.baseUrl(baseUrl)
        }
        if (!headers.isNullOrEmpty()) {
            options.headers(headers)
        }
        if (!queryParams.isNullOrEmpty()) {
            options.queryParams(queryParams)
        }
        // If a map, parts and a RequestBody are all given, all three requestBody calls run in this
        // order: map, then parts, then RequestBody.
        if (!body.isNullOrEmpty()) {
            options.requestBody(body)
        }
        if (!partBody.isNullOrEmpty()) {
            options.requestBody(partBody)
        }
        if (requestBody != null) {
            options.requestBody(requestBody)
        }
        if (!downloadSavedPath.isNullOrEmpty()) {
            options.downloadSavedPath(downloadSavedPath)
        }

        // Set on every call, so a builder default never applies here.
        options.returnRawStringResponse(rawStringResponse)

        if (defaultCatchException) {
            // On any failure this branch yields null, so a null result can mean either an error or
            // an empty parsed value.
            return runCatching {
                val requestOptions = options.build()
                if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                    instance.syncDownload(requestOptions)
                    // A download has no parsed body, so a placeholder object is returned
                    Any() as? T
                } else {
                    // The anonymous TypeToken subclass keeps the full generic type, such as
                    // List<User>, because the reified T is filled in at each call site.
                    instance.syncRequest(requestOptions, object : TypeToken<T>() {}.type)
                }
            }.getOrElse {
                it.printStackTrace()
                (it as? RequestException)?.let { e -> exception?.invoke(e) }
                null
            }
        } else {
            val requestOptions = options.build()
            // Without the catch, exceptions from build, syncDownload or syncRequest reach the
            // caller unchanged.
            return if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                instance.syncDownload(requestOptions)
                Any() as? T
            } else {
                instance.syncRequest(requestOptions, object : TypeToken<T>() {}.type)
            }
        }
    }

    suspend inline fun <reified T> upload(
        filePath: List<String>,
        path: String,
        baseUrl: String? = null,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        body: Map<String, Any>? = null,
        contentType: String? = "application/json; charset=utf-8",
        parserCls: KClass<out IParser>? = null,
        cipherCls: KClass<out ICipher>? = null,
        connectionTimeout: Long = 60 * 1000,
        readTimeout: Long = 60 * 1000,
        writeTimeout: Long = 60 * 1000,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        retryCount: Int = 0,
        rawStringResponse: Boolean = false
    ): T? {
        // Uploads are always POST and never carry a download listener.
        val options = RequestOptions.Builder()
            .requestMethod(RequestMethod.POST)
            .path(path)
            .contentType(contentType)
            .parserCls(parserCls ?: DefaultParser::class)
            .cipherCls(cipherCls)
            .connectionTimeout(connectionTimeout)
            .readTimeout(readTimeout)
            .writeTimeout(writeTimeout)
            .downloadListener(null)
            .retryCount(retryCount)

        if (!baseUrl.isNullOrEmpty()) {
            options.baseUrl(baseUrl)
        }
        if (!headers.isNullOrEmpty()) {
            options.headers(headers)
        }
        if (!queryParams.isNullOrEmpty()) {
            options.queryParams(queryParams)
        }
        // With files, the body's fields and the files go as one multipart form ("file" parts).
        if (filePath.isNotEmpty()) {
            // For example, body {"id": 1} with filePath ["/tmp/a.png"] gives a form field id="1"
            // (the value's toString) plus a part named "file" with filename a.png and type
            // application/octet-stream.
            options.requestBody(body.orEmpty().map { MultipartBody.Part.createFormData(it.key, it.value.toString()) } +
                filePath.map { File(it).let { file -> MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull())) } })
        } else if (!body.isNullOrEmpty()) {
            options.requestBody(body)
        }

        // Applied after the body so that every upload states its raw-string choice explicitly.
        options.returnRawStringResponse(rawStringResponse)

        if (defaultCatchException) {
            // Failure handling matches request: stack trace printed, RequestException forwarded
            // and null returned.
            return runCatching {
                val requestOptions = options.build()
                if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                    instance.syncDownload(requestOptions)
                    Any() as T
                } else {
                    instance.syncRequest(requestOptions, object : TypeToken<T>() {}.type)
                }
            }.getOrElse {
                it.printStackTrace()
                (it as? RequestException)?.let { e -> exception?.invoke(e) }
                null
            }
        } else {
            // With defaultCatchException false, the caller must handle any thrown exception
            // itself.
            val requestOptions = options.build()
            return if (!requestOptions.downloadSavedPath.isNullOrEmpty()) {
                instance.syncDownload(requestOptions)
                Any() as T
            } else {
                instance.syncRequest(requestOptions, object : TypeToken<T>() {}.type)
            }
        }
    }
}
