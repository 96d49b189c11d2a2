/*
 * Retrofit callback that reads a template-list response as a UTF-8 string, has
 * ServerRequestManager decode it and saves the raw string via
 * ServerRequestManagerLoadTemplateListDataViaServerOnResponse; non-200 replies and transport
 * failures reach onError as text.
 */
package com.cydelor.base.net

import android.content.Context
import com.cydelor.base.bean.TemplateResponse
import com.cydelor.common.utils.Logger2
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ServerRequestManagerLoadTemplateListDataViaServerCallback(
    private val onError: ((String) -> Unit)?,
    private val context: Context,
    private val onSuccess: ((TemplateResponse) -> Unit)?,
    private val manager: ServerRequestManager,
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Only exactly 200 proceeds; another 2xx code such as 204 falls to the else branch and is
        // reported as "code = 204, ...".
        if (response.isSuccessful && (response.code() == 200)) {
            val responseBody = response.body()
            // A 200 with a null body calls neither onSuccess nor onError.
            if (responseBody != null) {
                // bytes() reads the whole body into memory at once.
                val result = String(responseBody.bytes(), Charsets.UTF_8)
                Logger2.debug("loadTemplateListDataViaServer", "responseBody: $result")
                manager.decodeResponseFor(
                    TemplateResponse::class.java,
                    result,
                    onError,
                    onSuccess,
                    ServerRequestManagerLoadTemplateListDataViaServerOnResponse(context, result),
                )
            }
        } else {
            onError?.invoke("code = ${response.code()}, " + " msg = ${response.message()}")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        onError?.invoke(t.toString())
    }
}
