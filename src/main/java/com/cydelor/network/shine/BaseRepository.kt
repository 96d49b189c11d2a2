package com.cydelor.network.shine

import com.google.gson.reflect.TypeToken
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IRequest

/**
 * Base Network Request
 */
open class BaseRepository {

    @Throws(RequestException::class)
    suspend inline fun <reified T> request(request: IRequest, options: RequestOptions): T? {
        // A null or empty downloadSavedPath means a parsed request, and any other value means a
        // file download.
        return if (options.downloadSavedPath.isNullOrEmpty()) {
            // Because T is reified, the anonymous TypeToken keeps the full generic type, such as
            // List<Foo>.
            val type = object : TypeToken<T>() {}.type
            // Use custom type token object...
            request.syncRequest(options, type)
        } else {
            // A download has no parsed result; a placeholder object is returned when T is Any, null
            // for any other T
            request.syncDownload(options)
            return Any() as? T
        }
    }
}
