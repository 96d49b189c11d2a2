/*
 * Builds Retrofit instances on demand and caches them as one shared singleton. It also keeps
 * per-URL registries of cipher classes, one-shot header maps and download flags. Callers fill
 * these with the save methods and read them back with getCipher, getHeaders and isDownloadType. A
 * client is cached per base URL, timeout triple and current proxy, so a proxy change yields a new
 * client. The plain HashMap and ArrayList registries are touched only inside @Synchronized
 * methods.
 */
package com.cydelor.network.shine.retrofit.manager

import com.cydelor.network.shine.cipher.ICipher
import com.cydelor.network.shine.retrofit.converter.StringConverterFactory
import com.cydelor.network.shine.retrofit.interceptor.OkHttpLoggingInterceptor
import com.cydelor.network.shine.retrofit.interceptor.OkHttpRequestEncryptInterceptor
import com.cydelor.network.shine.retrofit.interceptor.OkHttpResponseDecryptInterceptor
import com.cydelor.network.shine.retrofit.interceptor.ensureSettingSystemProxy
import com.cydelor.network.shine.retrofit.interceptor.isUsingProxy
import com.cydelor.network.shine.retrofit.interceptor.proxy
import com.cydelor.network.shine.utils.SSLContextUtil
import com.cydelor.network.shine.utils.ShineLog
import com.cydelor.base.net.LocalHostConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlin.reflect.KClass

/**
 * Retrofit管理器
 */
class RetrofitManager private constructor() {

    companion object {

        /**
         * Created on first access under a synchronized lazy; the private constructor leaves this
         * as the only instance.
         */
        val INSTANCE: RetrofitManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RetrofitManager() }
    }

    private val retrofitMap: ConcurrentHashMap<String, Retrofit> by lazy { ConcurrentHashMap<String, Retrofit>() }

    /**
     * A key mapped to null still counts as present, so saveCipher will not replace it until
     * removeCipherCls runs.
     */
    private val cipherClsMap: HashMap<String, KClass<out ICipher>?> by lazy { HashMap<String, KClass<out ICipher>?>() }

    /**
     * One cipher object per class, shared by every URL registered with that class.
     */
    private val cipherMap: ConcurrentHashMap<KClass<out ICipher>, ICipher> by lazy { ConcurrentHashMap<KClass<out ICipher>, ICipher>() }

    /**
     * Header maps are consumed by getHeaders: a non-null entry is removed after its first read.
     */
    private val headersMap: HashMap<String, Map<String, Any>?> by lazy { HashMap<String, Map<String, Any>?>() }

    private val downloadTypeList: ArrayList<String> by lazy { ArrayList<String>() }

    /**
     * 获取OkHttpClient
     * @param connectTimeOut Long 连接超时时间
     * @param readTimeOut Long 读超时时间
     * @param writeTimeOut Long 写超时时间
     * @return OkHttpClient OkHttpClient对象
     */
    private fun getOkHttpClient(
        connectTimeOut: Long, readTimeOut: Long, writeTimeOut: Long
    ): OkHttpClient {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()

        // 连接超时
        builder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
        // 读超时
        builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
        // 写超时
        builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)

        // 设置拦截器
        // the named host is read from its setting at each request (the client is built once)
        builder.addInterceptor(LocalHostConfig.interceptor)
        // OkHttp runs these interceptors in the order added for requests and in reverse order for
        // responses.
        builder.addInterceptor(OkHttpLoggingInterceptor().apply {})
        builder.addInterceptor(OkHttpRequestEncryptInterceptor().apply {})
        builder.addInterceptor(OkHttpResponseDecryptInterceptor().apply {})

        // Only when a proxy is in use are the proxy and the socket factory and trust manager from
        // SSLContextUtil installed.
        if (isUsingProxy()) {
            builder.proxy(proxy)
            builder.sslSocketFactory(
                sslSocketFactory = SSLContextUtil.getSSLSocketFactory(),
                trustManager = SSLContextUtil.getTrustManager()
            )
        }
        return builder.build()
    }

    /**
     * 获取解密对象
     * @return ICipher? 解密对象[ICipher]
     */
    @Synchronized fun getCipher(url: String): ICipher? {
        // Returns null for an unregistered URL or one registered with a null class; otherwise the
        // first call creates the cipher through its no-arg constructor and later calls reuse it.
        return cipherClsMap[url]?.let { cipherCls ->
            cipherMap.getOrPut(cipherCls) { Class.forName(cipherCls.java.name).newInstance() as ICipher }.also {
                ShineLog.i(
                    log = "RetrofitManager#getCipher() \n" + "url = $url\n" + "cipherCls = $cipherCls\n" + "cipher = $it"
                )
            }
        }
    }

    /**
     * 获取Headers
     * @return Map<String, Any> Headers Map
     */
    @Synchronized fun getHeaders(url: String): Map<String, Any>? {
        // A present key with a null value returns null and keeps the entry, so it keeps blocking
        // saveHeaders.
        if (!headersMap.containsKey(url)) return null
        // Removing non-null headers after reading lets the next saveHeaders for this URL take
        // effect.
        return headersMap[url].also { if (it != null) headersMap.remove(url) }
    }

    /**
     * 获取Retrofit
     * @param baseUrl String 基类Url
     * @param connectTimeOut Long 连接超时时间
     * @param readTimeOut Long 读超时时间
     * @param writeTimeOut Long 写超时时间
     * @return Retrofit Retrofit对象
     */
    fun getRetrofit(
        baseUrl: String,
        connectTimeOut: Long = 60000L,
        readTimeOut: Long = 60000L,
        writeTimeOut: Long = 60000L
    ): Retrofit {
        // 确保使用系统代理设置
        ensureSettingSystemProxy()

        val key = "$baseUrl-$connectTimeOut-$readTimeOut-$writeTimeOut-${proxy?.toString()}"
        // Kotlin's getOrPut on a ConcurrentMap may build a client more than once under contention,
        // but only one is stored.
        return retrofitMap.getOrPut(key) {
            Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(StringConverterFactory.create())
                .client(getOkHttpClient(connectTimeOut, readTimeOut, writeTimeOut)).build()
        }
    }

    /**
     * 是否是下载类型
     * @return Boolean
     */
    @Synchronized fun isDownloadType(url: String): Boolean {
        // Linear scan of the list on each call.
        return url in downloadTypeList
    }

    /**
     * 移除解密类
     * @param url String 接口URL
     */
    @Synchronized fun removeCipherCls(url: String) {
        if (!cipherClsMap.containsKey(url)) return
        cipherClsMap.remove(url)
    }

    /**
     * 存储解密类
     * @param url String 接口URL
     * @param cipherCls KClass<out ICipher> 解密类
     */
    @Synchronized fun saveCipher(url: String, cipherCls: KClass<out ICipher>?) {
        // The first registration wins; later calls are ignored until removeCipherCls clears the
        // key.
        if (cipherClsMap.containsKey(url)) return
        cipherClsMap[url] = cipherCls
    }

    /**
     * 存储下载类型
     * @param url String 接口URL
     */
    @Synchronized fun saveDownloadType(url: String) {
        // Keeps each URL at most once in the list.
        if (url in downloadTypeList) return
        downloadTypeList.add(url)
    }

    /**
     * 存储Headers
     * @param url String 接口URL
     * @param headers Map<String, Any> Headers Map
     */
    @Synchronized fun saveHeaders(url: String, headers: Map<String, Any>?) {
        // Ignored while an entry exists; only getHeaders reading a non-null value clears it.
        if (headersMap.containsKey(url)) return
        headersMap[url] = headers
    }
}
