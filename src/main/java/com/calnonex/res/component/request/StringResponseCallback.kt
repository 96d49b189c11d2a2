/*
 * Converts a BaseResponseModel<String> reply into a URL for the success callback. It succeeds only
 * when both the HTTP status and the body's code are 200. Any other outcome, including an
 * IllegalStateException, reaches failure as request error.
 */
package com.calnonex.res.component.request

import android.text.TextUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StringResponseCallback(private val failure:((String)->Unit)?,
                             private val success:(String?) ->Unit): Callback<BaseResponseModel<String>?> {
    override fun onFailure(call: Call<BaseResponseModel<String>?>, t: Throwable) {
        failure?.invoke(t.toString())
    }

    override fun onResponse(call: Call<BaseResponseModel<String>?>, response: Response<BaseResponseModel<String>?>
    ) {
        if (response.isSuccessful && response.code() == 200) {
            try {
                val body = response.body()
                if (body != null && body.code == 200) {
                    val data = if(!TextUtils.isEmpty(body.data)) body.data else null
                    var url = data
                    if(url?.startsWith("http://")==true){
                        url=url.replaceFirst("http://","https://")
                    }
                    success.invoke(url)
                } else {
                    // 处理错误响应
                    failure?.invoke("request error")
                }
            }catch (e:IllegalStateException){
                failure?.invoke("request error")
            }
        } else {
            failure?.invoke("request error")
        }
    }

}
