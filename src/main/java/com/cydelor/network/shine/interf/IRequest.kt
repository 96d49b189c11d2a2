/*
 * Defines a request backend: implementers supply the blocking syncRequest and syncDownload, and
 * the suspend request and download wrap them. When no exception handler is given, a wrapper lets
 * the RequestException propagate to its caller. When a handler is given, the error is printed,
 * passed to the handler and not rethrown.
 */
package com.cydelor.network.shine.interf

import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import java.lang.reflect.Type

interface IRequest {
    @Throws(RequestException::class)
    fun <T> syncRequest(options: RequestOptions, type: Type): T

    @Throws(RequestException::class)
    fun syncDownload(options: RequestOptions)

    @Throws(RequestException::class)
    suspend fun <T> request(options: RequestOptions, type: Type, exception: ((RequestException) -> Unit)? = null): T? {
        if (exception == null) {
            return syncRequest(options, type)
        } else {
            return try {
                syncRequest<T>(options, type)
            } catch (t: Throwable) {
                t.printStackTrace()
                exception.invoke(t as RequestException)
                // Returning null tells a caller that supplied a handler that the request failed;
                // it cannot be told apart from a null T returned by syncRequest.
                null
            }
        }

    }

    @Throws(RequestException::class)
    suspend fun download(options: RequestOptions, exception: ((RequestException) -> Unit)? = null) {
        if (exception == null) {
            syncDownload(options)
        } else {
            try {
                syncDownload(options)
            } catch (t: Throwable) {
                t.printStackTrace()
                exception.invoke(t as RequestException)
            }
        }
    }
}
