/*
 * Gives callers a lazily configured network client for the NetShine host. Each public call first
 * runs ensureInit, which builds ShineKit options (logging switch, resolved base URL, app package
 * name and an exception listener that logs) and then forwards the request to SimpleShineKit.
 * Whether setup has run is tracked by ShineKit.isInit, so callers need no special call order.
 */
package com.cydelor.base.netshine

import com.cydelor.base.net.LocalHostConfig
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.LogConfig
import com.cydelor.common.utils.Logger2
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.SimpleShineKit
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener

object NetShine {
    /**
     * A null url or savePath is turned into an empty string before the download is handed on.
     */
    suspend fun download(url: String?, savePath: String?, listener: IDownloadListener?) {
        ensureInit()
        SimpleShineKit.download(url.orEmpty(), savePath.orEmpty(), listener)
    }

    /**
     * GET on the NetShine host; null when the call fails (onError then hears why).
     */
    suspend inline fun <reified T> get(
        path: String,
        queryParams: Map<String, String>? = null,
        noinline onError: ((RequestException) -> Unit)? = null,
        rawStringResponse: Boolean = false
    ): T? {
        ensureInit()
        return SimpleShineKit.get<T>(path, queryParams = queryParams, exception = onError, rawStringResponse = rawStringResponse)
    }

    /**
     * Public because the public inline get calls it and may only use public API; it runs
     * initShineKit only while ShineKit reports that it is not initialised.
     */
    suspend fun ensureInit() {
        if (!ShineKit.isInit) {
            initShineKit()
        }
    }

    private fun initShineKit() {
        ShineKit.init(
            ShineOptions.Builder()
                .enableLog(LogConfig.isLogEnabled())
                .baseUrl(LocalHostConfig.resolve("https://cpi.netshine.example"))
                .packageName(AppContextHolder.get().packageName)
                .logTag("ShineKit")
                .addExceptionListener {
                    Logger2.debug("ShineKit", "Exception: $it")
                }
                .build()
        )
    }
}
