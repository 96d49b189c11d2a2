/*
 * Fetches the banner list as a raw string, has ServerRequestManager decode it and persists the raw
 * body via TemplateSourceManager; an empty body or a thrown request exception goes to onError on
 * the main thread.
 */
package com.cydelor.base.net

import android.content.Context
import com.cydelor.base.bean.BannerResponse
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.netshine.NetShine
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ServerRequestManagerLoadHomeBannerDataViaServer(
    private val requestParams: HashMap<String, String>,
    private val manager: ServerRequestManager,
    private val onError: ((String) -> Unit)?,
    private val onSuccess: ((BannerResponse) -> Unit)?,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching {
            NetShine.get<String>(
                path = "common/category/{appName}/getBannerList".replace("{appName}", "vibe"),
                queryParams = requestParams,
                onError = {},
                rawStringResponse = true,
            )
        }.onSuccess { responseBody ->
            Logger2.debug("loadHomeBannerDataViaServer", "responseBody:$responseBody")
            // Null and "" are both treated as errors; since onSuccess is inline, this return
            // leaves invoke itself.
            if (responseBody.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    onError?.invoke("responseBody is empty")
                }
                return
            }
            manager.decodeResponseFor(
                BannerResponse::class.java,
                responseBody,
                onError,
                onSuccess,
            ) {
                // Saves the raw response string, not the decoded object.
                TemplateSourceManager.getInstance().saveBannerResponse(context, responseBody)
            }
        }.onFailure {
            withContext(Dispatchers.Main) {
                onError?.invoke(it.toString())
            }
        }
    }
}
