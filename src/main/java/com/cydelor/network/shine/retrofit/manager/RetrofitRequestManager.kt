/*
 * Turns RequestOptions into blocking Retrofit calls: urlOf builds the url, serviceFor gets a
 * Retrofit for its root, and execute runs the call with retries. Before calling, syncRequest saves
 * the cipher and syncDownload marks the url as a download, both keyed by the url without its
 * query, which the interceptors look up the same way. syncRequest parses the body text;
 * syncDownload copies the body to a temporary file that replaces the target only once complete.
 */
package com.cydelor.network.shine.retrofit.manager

import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.config.NetworkResponseCode
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IRequest
import com.cydelor.network.shine.parser.DefaultParser
import com.cydelor.network.shine.retrofit.api.IApiService
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.Type
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Response

/**
 * Runs RequestOptions through IApiService: the url is baseUrl (or ShineOptions.baseUrl) resolved
 * with path, the body is parsed by the options' parser unless the raw string is asked for, and
 * every failure is a RequestException.
 */
internal class RetrofitRequestManager : IRequest {

    private fun urlOf(options: RequestOptions): HttpUrl {
        val base = options.baseUrl ?: ShineKit.options.baseUrl
        val url = try {
            if (options.path.isEmpty()) base.toHttpUrl()
            else (if (base.endsWith("/")) base else "$base/").toHttpUrl().resolve(options.path)
        } catch (e: IllegalArgumentException) {
            // A malformed base makes toHttpUrl throw; the null turns that into one
            // RequestException with the joined text.
            null
        }
        return url ?: throw RequestException(url = base + options.path, errMsg = "bad url", errCode = NetworkResponseCode.ERROR_CODE_UN_KNOW)
    }

    private fun serviceFor(url: HttpUrl, options: RequestOptions): IApiService {
        val root = url.newBuilder().encodedPath("/").query(null).build().toString()
        return RetrofitManager.INSTANCE.getRetrofit(
            root, options.connectionTimeout, options.readTimeout, options.writeTimeout
        ).create(IApiService::class.java)
    }

    private fun headersOf(options: RequestOptions) = options.headers?.mapValues { it.value.toString() } ?: emptyMap()

    /**
     * A factory, not a Call, because a Retrofit Call runs once, so each retry needs a new one.
     */
    private fun <R> execute(url: String, options: RequestOptions, call: () -> Call<R>): Response<R> {
        var attempt = 0
        while (true) {
            try {
                val response = call().execute()
                if (!response.isSuccessful) {
                    throw RequestException(
                        RequestException.Type.NETWORK, url, response.code(), response.code(),
                        response.message(), response.errorBody()?.string()
                    )
                }
                return response
            } catch (e: IOException) {
                // With retryCount 2, two IOExceptions retry and the third throws: at most three
                // calls.
                if (attempt++ < options.retryCount) continue
                // Socket timeouts are InterruptedIOExceptions and get the timeout code.
                val code = if (e is InterruptedIOException) NetworkResponseCode.ERROR_CODE_TIMEOUT else NetworkResponseCode.ERROR_CODE_IO
                throw RequestException(RequestException.Type.NETWORK, url, errCode = code, errMsg = e.message ?: e.toString(), throwable = e)
            }
        }
    }

    override fun <T> syncRequest(options: RequestOptions, type: Type): T {
        val url = urlOf(options)
        // Same key as cipherKey in the interceptors.
        val key = url.newBuilder().query(null).build().toString()
        RetrofitManager.INSTANCE.saveCipher(key, options.cipherCls)
        val service = serviceFor(url, options)
        val path = url.toString()
        val headers = headersOf(options)
        val query = options.queryParams ?: emptyMap()
        val mediaType = (options.contentType ?: "application/json; charset=utf-8").toMediaTypeOrNull()
        // A ready requestBody wins; otherwise body is Gson JSON under contentType, JSON by
        // default.
        val body = options.requestBody ?: options.body?.let { Gson().toJson(it).toRequestBody(mediaType) }
        val response = execute(path, options) {
            when (options.requestMethod) {
                RequestMethod.GET -> service.syncGet(path, query, headers)
                RequestMethod.DELETE -> service.syncDelete(path, query, headers)
                RequestMethod.PUT -> if (body != null) service.syncPut(path, body, headers) else service.syncPut(path, headers)
                RequestMethod.POST -> when {
                    // partBody is sent only without a plain body.
                    options.partBody != null && body == null -> service.syncPost(path, options.partBody, query, headers)
                    body != null -> service.syncPost(path, body, query, headers)
                    else -> service.syncPost(path, query, headers)
                }
            }
        }
        val text = response.body() ?: ""
        @Suppress("UNCHECKED_CAST")
        if (options.returnRawStringResponse) return text as T
        // A parser is built per request through its no-argument constructor.
        val parser = (options.parserCls ?: DefaultParser::class).java.getDeclaredConstructor().newInstance()
        return parser.parse(path, text, type)
    }

    override fun syncDownload(options: RequestOptions) {
        val url = urlOf(options)
        val path = url.toString()
        // Lets the decrypt interceptor pass file bytes through untouched.
        RetrofitManager.INSTANCE.saveDownloadType(url.newBuilder().query(null).build().toString())
        val listener = options.downloadListener
        // A null downloadSavedPath throws here, before onStart, so the listener never hears of it.
        val target = File(options.downloadSavedPath!!)
        try {
            listener?.onStart()
            val response = execute(path, options) { serviceFor(url, options).syncDownload(path, headersOf(options)) }
            val body = response.body() ?: throw RequestException(RequestException.Type.NETWORK, path, response.code(), errMsg = "empty body")
            target.parentFile?.mkdirs()
            // The target keeps any earlier file until the copy is complete.
            val temp = File(target.parentFile, "${target.name}.tmp")
            val total = body.contentLength()
            try {
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var last = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Example: total 20000 gives 40 at 8192 bytes and 81 at 16384;
                            // contentLength -1 keeps it 0. Only changes reach onProgress.
                            val progress = if (total > 0) (done * 100 / total).toInt() else 0
                            if (progress != last) {
                                last = progress
                                listener?.onProgress(progress)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // A failed copy leaves no partial file.
                temp.delete()
                throw RequestException(RequestException.Type.NETWORK, path, errCode = NetworkResponseCode.ERROR_CODE_IO, errMsg = e.message, throwable = e)
            }
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                throw RequestException(url = path, errCode = NetworkResponseCode.ERROR_CODE_FILE_NOT_FOUND, errMsg = "cannot write $target")
            }
            listener?.onFinish(target.absolutePath)
        } catch (e: RequestException) {
            listener?.onFail(e)
            throw e
        }
    }
}
