/*
 * Turns each Retrofit answer into exactly one call of onSuccess or onFail.
 */
package callback

import com.lanrovo.trafficsource.net.NetWorkResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Retrofit callback for {code, msg, data} answers: code 200 gives onSuccess(data), anything
 * else onFail.
 */
abstract class SocialMediaCallback<T> : Callback<NetWorkResult<T>> {
    abstract fun onSuccess(resp: T)

    abstract fun onFail(code: Int, msg: String?, t: Throwable?)

    override fun onResponse(call: Call<NetWorkResult<T>>, response: Response<NetWorkResult<T>>) {
        val body = response.body()
        val data = body?.data
        // A 200 code with null data still goes to onFail. When there is no body, as with an error
        // status, the HTTP code and message are passed instead.
        if (response.isSuccessful && body?.code == 200 && data != null) onSuccess(data)
        else onFail(body?.code ?: response.code(), body?.msg ?: response.message(), null)
    }

    override fun onFailure(call: Call<NetWorkResult<T>>, t: Throwable) {
        // Transport failures carry -1 as their code, with the throwable as the cause.
        onFail(-1, t.message, t)
    }
}
