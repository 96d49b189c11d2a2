package com.android.library.common.billinglib

import okhttp3.Interceptor

/**
 * The billing server's address (ending in "/"), the query fields every call carries and the
 * interceptors added to its client.
 */
class DioInfo(
    val host: String,
    val defaultRequestParams: Map<String, String> = emptyMap(),
    private val interceptors: List<Interceptor>? = null
) {
    fun getInterceptors(): List<Interceptor>? = interceptors
}
