/*
 * Wraps ShineKit network calls in suspend functions that return a parsed value or null, so callers
 * need not assemble RequestOptions themselves. Each public function packs its parameters into a
 * SimpleShineRequest and copies every non-null, non-empty field onto a fresh
 * RequestOptions.Builder. It then builds the options and picks ShineKit.instance.syncDownload or
 * syncRequest, depending on whether the built options carry a download path. The
 * defaultCatchException flag decides whether a failure becomes a null result or is thrown to the
 * caller. In the null case a RequestException is also routed to a handler. The object holds no
 * fields, so calls share nothing beyond what ShineKit.instance holds.
 */
package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import com.cydelor.network.shine.parser.DefaultParser
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Every entry point copies its arguments into a SimpleShineRequest, then into
 * RequestOptions.Builder, and runs the result on ShineKit.instance. The functions differ only
 * in which SimpleShineRequest fields they fill.
 */
object SimpleShineKit {

    /**
     * Generic entry point that takes a SimpleShineRequest built by the caller, so fields the named
     * helpers below do not expose (timeouts, cipher, parser class, download listener) can be set
     * here. Because the function is inline with a reified T, the response type is fixed at each
     * call site and handed to syncRequest as a java.lang.reflect.Type.
     */
    suspend inline fun <reified T> request(simpleShineRequest: SimpleShineRequest): T? {
        return RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                // A null parserCls falls back to DefaultParser, so the builder always receives a
                // parser class from this call.
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                retryCount(simpleShineRequest.retryCount)
                // Null and empty strings are treated alike here: in both cases the builder's
                // baseUrl setter is not called at all.
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                // Headers and query parameters follow the same rule, so passing an empty map
                // behaves exactly like passing null.
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                // The three body sources are applied in a fixed order: map body, then multipart
                // parts, then raw RequestBody, each through a requestBody overload. If a caller
                // fills more than one, the builder receives all of them in that order. Only the
                // raw RequestBody is forwarded without an emptiness check.
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                // Null and empty save paths are not forwarded. The download-or-request decision
                // below reads the path back from the built options, not from simpleShineRequest.
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                // Unlike the nullable fields, rawStringResponse is always forwarded, so a false
                // value is also written to the builder explicitly.
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                // When true, every Throwable from building the options or running the call is
                // caught, its stack trace is printed and null is returned. A RequestException is
                // also passed to the handler obtained from requestExceptionHandler. When false,
                // the same work runs unguarded and any exception reaches the caller.
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        // build() runs inside runCatching, so in the guarded mode a failure while
                        // assembling the options also turns into null.
                        val options = builder.build()
                        // A non-empty download path selects syncDownload. Its return value is not
                        // used, and the function's result is made up locally instead.
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            // The safe cast keeps the fresh Any only when T is Any or Any?; for
                            // any other T it gives null. Example: request<String> with a save path
                            // runs syncDownload, then Any() as? String yields null.
                            Any() as? T
                        } else {
                            // The anonymous TypeToken subclass records T with its type arguments
                            // at the inlined call site. For example, request<List<Item>> passes
                            // the parameterized List<Item> rather than the erased List.
                            instance.syncRequest<T>(
                                options,
                                object : TypeToken<T>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        // Failures that are not a RequestException skip the handler and produce
                        // only this null, so a null result alone does not tell the caller which
                        // kind of failure happened.
                        null
                    }
                } else {
                    // Same dispatch as the guarded branch, but an exception from build(),
                    // syncDownload or syncRequest propagates out of the suspend call.
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any() as? T
                    } else {
                        instance.syncRequest<T>(
                            options,
                            object : TypeToken<T>() {}.type
                        )
                    }
                }
            }
    }

    /**
     * Downloads a URL to a local file. The function is neither inline nor reified, so it always
     * uses Any as the response type. It returns Unit, discarding whatever the let block below
     * produces.
     */
    suspend fun download(
        url: String,
        savePath: String,
        listener: IDownloadListener? = null,
        defaultCatchException: Boolean = true,
        exception: ((RequestException) -> Unit)? = null
    ) {
        // The whole url is given as baseUrl with path set to an empty string. The nullable
        // listener is converted by the downloadCallback extension before it is stored.
        val simpleShineRequest = SimpleShineRequest(
            RequestMethod.GET,
            baseUrl = url,
            path = "",
            downloadSavedPath = savePath,
            downloadListener = listener.downloadCallback(),
            defaultCatchException = defaultCatchException,
            exception = exception
        )
        RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                retryCount(simpleShineRequest.retryCount)
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        val options = builder.build()
                        // Either branch's value is thrown away by download. Only the side effects
                        // of syncDownload or syncRequest<Any> matter here.
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            // No cast is needed because the branch type is already Any.
                            Any()
                        } else {
                            instance.syncRequest<Any>(
                                options,
                                object : TypeToken<Any>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        // The function returns Unit, so in this mode the caller learns of a
                        // failure only through the handler from requestExceptionHandler, and only
                        // when the failure is a RequestException.
                        null
                    }
                } else {
                    // Unguarded: exceptions from build(), syncDownload or syncRequest reach
                    // whoever called download.
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any()
                    } else {
                        instance.syncRequest<Any>(
                            options,
                            object : TypeToken<Any>() {}.type
                        )
                    }
                }
            }
    }

    /**
     * 用于简单请求GET接口，有body的GET请求使用request接口
     * path: 请求接口
     * queryParams: 请求参数，自定义的请求参数需要加到queryParams里
     * defaultCatchException: 是否默认捕获异常，默认为true
     * exception: 标准异常捕获抛出回调
     * baseUrl: BaseUrl，一般使用初始化所配置的BaseUrl即可，特殊情况可使用此参数
     * rawStringResponse: 是否返回String字符串数据，默认false
     */
    suspend inline fun <reified T> get(
        path: String,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl: String? = null,
        rawStringResponse: Boolean = false
    ): T? {
        // Only path, headers, query parameters, base URL, raw-string flag and error options are
        // set. Every other field keeps its SimpleShineRequest default, and get passes no body of
        // any kind.
        val simpleShineRequest = SimpleShineRequest(
            RequestMethod.GET,
            path = path,
            headers = headers,
            queryParams = queryParams,
            exception = exception,
            defaultCatchException = defaultCatchException,
            baseUrl = baseUrl,
            rawStringResponse = rawStringResponse
        )
        // This is the same field-by-field copy that request performs. Fields that get never sets
        // still pass through with their default values.
        return RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                retryCount(simpleShineRequest.retryCount)
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                // Same switch as in request: the guarded mode returns null on any Throwable, and
                // the unguarded mode lets it escape.
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        val options = builder.build()
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            // get sets no downloadSavedPath of its own, so this branch depends
                            // only on what the built options report.
                            Any() as T?
                        } else {
                            instance.syncRequest<T>(
                                options,
                                object : TypeToken<T>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        null
                    }
                } else {
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any() as T?
                    } else {
                        // The reified T is captured in a TypeToken here too, so a call such as
                        // get<Map<String, Any>> keeps its type arguments.
                        instance.syncRequest<T>(
                            options,
                            object : TypeToken<T>() {}.type
                        )
                    }
                }
            }
    }


    /**
     * 用于简单请求POST接口，SimpleShineRequest封装了大部分请求参数
     * path: 请求接口
     * queryParams: 请求参数，自定义的请求参数需要加到queryParams里
     * body: object形式body信息
     * requestBody: RequestBody形式body信息
     * defaultCatchException: 是否默认捕获异常，默认为true
     * exception: 标准异常捕获抛出回调
     * baseUrl: BaseUrl，一般使用初始化所配置的BaseUrl即可，特殊情况可使用此参数
     * rawStringResponse: 是否接口返回String，默认false
     */
    suspend inline fun <reified T> post(
        path: String,
        headers: Map<String, Any>? = null,
        body: Map<String, Any>? = null,
        requestBody: RequestBody? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl: String? = null,
        rawStringResponse: Boolean = false
    ): T? {
        // POST accepts both a map body and a RequestBody. Both are stored, and both reach the
        // builder's requestBody overloads, map first.
        val simpleShineRequest = SimpleShineRequest(
            RequestMethod.POST,
            path = path,
            headers = headers,
            queryParams = queryParams,
            body = body,
            requestBody = requestBody,
            exception = exception,
            defaultCatchException = defaultCatchException,
            baseUrl = baseUrl,
            rawStringResponse = rawStringResponse
        )
        return RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                retryCount(simpleShineRequest.retryCount)
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                // Example: body = mapOf("id" to 1) with requestBody = null forwards only the map.
                // body = emptyMap() with a RequestBody forwards only the RequestBody, because the
                // empty map fails isNotEmpty.
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                // A RequestBody is forwarded even when its content is empty, since no size check
                // is made on it.
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                // Errors are handled here exactly as in get: null plus the handler in the guarded
                // mode, rethrow otherwise.
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        val options = builder.build()
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            Any() as T?
                        } else {
                            instance.syncRequest<T>(
                                options,
                                object : TypeToken<T>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        null
                    }
                } else {
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any() as T?
                    } else {
                        instance.syncRequest<T>(
                            options,
                            object : TypeToken<T>() {}.type
                        )
                    }
                }
            }
    }

    /**
     * Upload variant that takes a list of strings instead of multipart parts and sends them as the
     * keys of the map body.
     */
    suspend inline fun <reified T> upload(
        path: String,
        body: List<String>,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl: String? = null,
        rawStringResponse: Boolean = false
    ): T? {
        // associateWith maps each string to an empty string, for example listOf("a.png", "b.png")
        // becomes {"a.png": "", "b.png": ""}. Duplicate strings collapse into one key. An empty
        // list yields an empty map, which the body check below then skips.
        val simpleShineRequest = SimpleShineRequest(
            RequestMethod.POST,
            path = path,
            headers = headers,
            queryParams = queryParams,
            body = body.associateWith { "" },
            exception = exception,
            defaultCatchException = defaultCatchException,
            baseUrl = baseUrl,
            rawStringResponse = rawStringResponse
        )
        return RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                retryCount(simpleShineRequest.retryCount)
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                // The map built from the list goes through the same requestBody(Map) overload that
                // post uses for its map body.
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                // A failed upload in the guarded mode returns null, and the handler is called only
                // for a RequestException.
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        val options = builder.build()
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            Any() as T?
                        } else {
                            instance.syncRequest<T>(
                                options,
                                object : TypeToken<T>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        null
                    }
                } else {
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any() as T?
                    } else {
                        instance.syncRequest<T>(
                            options,
                            object : TypeToken<T>() {}.type
                        )
                    }
                }
            }
    }

    /**
     * Multipart upload. It is the only helper here that lets the caller set retryCount; elsewhere
     * the SimpleShineRequest default applies.
     */
    suspend inline fun <reified T> upload(
        path: String,
        partBody: List<MultipartBody.Part>,
        headers: Map<String, Any>? = null,
        queryParams: Map<String, String>? = null,
        retryCount: Int = 0,
        defaultCatchException: Boolean = true,
        noinline exception: ((RequestException) -> Unit)? = null,
        baseUrl: String? = null,
        rawStringResponse: Boolean = false
    ): T? {
        // The parts list is stored as partBody; body and requestBody stay at their defaults.
        val simpleShineRequest = SimpleShineRequest(
            RequestMethod.POST,
            path = path,
            headers = headers,
            queryParams = queryParams,
            partBody = partBody,
            exception = exception,
            defaultCatchException = defaultCatchException,
            baseUrl = baseUrl,
            rawStringResponse = rawStringResponse,
            retryCount = retryCount
        )

        return RequestOptions.Builder()
            .apply {
                requestMethod(simpleShineRequest.requestMethod)
                path(simpleShineRequest.path)
                contentType(simpleShineRequest.contentType)
                parserCls(simpleShineRequest.parserCls ?: DefaultParser::class)
                cipherCls(simpleShineRequest.cipherCls)
                connectionTimeout(simpleShineRequest.connectionTimeout)
                readTimeout(simpleShineRequest.readTimeout)
                writeTimeout(simpleShineRequest.writeTimeout)
                downloadListener(simpleShineRequest.downloadListener)
                // The caller's retryCount reaches the builder unchanged; no range check is made
                // here.
                retryCount(simpleShineRequest.retryCount)
                simpleShineRequest.baseUrl?.let {
                    if (it.isNotEmpty()) {
                        baseUrl(it)
                    }
                }
                simpleShineRequest.headers?.let {
                    if (it.isNotEmpty()) {
                        headers(it)
                    }
                }
                simpleShineRequest.queryParams?.let {
                    if (it.isNotEmpty()) {
                        queryParams(it)
                    }
                }
                simpleShineRequest.body?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                // An empty parts list is not forwarded, so an upload with no parts passes nothing
                // to the builder from this source.
                simpleShineRequest.partBody?.let {
                    if (it.isNotEmpty()) {
                        requestBody(it)
                    }
                }
                simpleShineRequest.requestBody?.let {
                    requestBody(it)
                }
                simpleShineRequest.downloadSavedPath?.let {
                    if (it.isNotEmpty()) {
                        downloadSavedPath(it)
                    }
                }
                returnRawStringResponse(simpleShineRequest.rawStringResponse)
            }
            .let { builder ->
                val exceptionHandler = requestExceptionHandler(simpleShineRequest)
                // With defaultCatchException false, a failing upload throws, so the caller needs
                // its own try/catch.
                if (simpleShineRequest.defaultCatchException) {
                    runCatching {
                        val instance = ShineKit.instance
                        val options = builder.build()
                        if (!options.downloadSavedPath.isNullOrEmpty()) {
                            instance.syncDownload(options)
                            Any() as T?
                        } else {
                            instance.syncRequest<T>(
                                options,
                                object : TypeToken<T>() {}.type
                            )
                        }
                    }.getOrElse { e ->
                        e.printStackTrace()
                        (e as? RequestException)?.let(exceptionHandler)
                        // Any caught failure, including a cast failure, ends in this null result.
                        null
                    }
                } else {
                    val instance = ShineKit.instance
                    val options = builder.build()
                    if (!options.downloadSavedPath.isNullOrEmpty()) {
                        instance.syncDownload(options)
                        Any() as T?
                    } else {
                        instance.syncRequest<T>(
                            options,
                            object : TypeToken<T>() {}.type
                        )
                    }
                }
            }
    }
}
