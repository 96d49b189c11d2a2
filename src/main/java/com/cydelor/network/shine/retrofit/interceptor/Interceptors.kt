package com.cydelor.network.shine.retrofit.interceptor

import com.cydelor.network.shine.retrofit.manager.RetrofitManager
import com.cydelor.network.shine.utils.ShineLog
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

/** The system's http proxy, read by [ensureSettingSystemProxy]; null when none is set. */
var proxy: Proxy? = null
    private set

fun ensureSettingSystemProxy() {
    val host = System.getProperty("http.proxyHost")
    val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: -1
    proxy = if (!host.isNullOrEmpty() && port > 0) Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)) else null
}

fun isUsingProxy(): Boolean = proxy != null

/** The key under which RetrofitManager keeps a request's cipher: the url without its query. */
internal fun HttpUrl.cipherKey(): String = newBuilder().query(null).build().toString()

class OkHttpLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        ShineLog.d(log = "--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        ShineLog.d(log = "<-- ${response.code} ${request.url}")
        return response
    }
}

/**
 * With a cipher saved for the url, the query (GET, DELETE) or the body (POST, PUT) is encrypted
 * and sent under the cipher's parameter name.
 */
class OkHttpRequestEncryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cipher = RetrofitManager.INSTANCE.getCipher(request.url.cipherKey()) ?: return chain.proceed(request)
        val body = request.body
        if (body == null) {
            val query = request.url.encodedQuery ?: return chain.proceed(request)
            val url = request.url.newBuilder().query(null)
                .addQueryParameter(cipher.getParamName(), cipher.encrypt(query)).build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
        if (body.contentType()?.type == "multipart") return chain.proceed(request)
        val plain = Buffer().also { body.writeTo(it) }.readUtf8()
        val json = JSONObject().put(cipher.getParamName(), cipher.encrypt(plain)).toString()
        val encrypted = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return chain.proceed(request.newBuilder().method(request.method, encrypted).build())
    }
}

/**
 * With a cipher saved for the url, the response body is decrypted; downloads stay as they are.
 */
class OkHttpResponseDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val key = request.url.cipherKey()
        val body = response.body ?: return response
        if (RetrofitManager.INSTANCE.isDownloadType(key)) return response
        val cipher = RetrofitManager.INSTANCE.getCipher(key) ?: return response
        val plain = cipher.decrypt(body.string())
        return response.newBuilder().body(plain.toResponseBody(body.contentType())).build()
    }
}
