/*
 * Builds a GET to serverUrl with the package name as the package query parameter and sends it
 * through one shared OkHttp client. It reports the outcome through a SocialMediaCallback. Each of
 * these ends in onFail: a missing or unparsable URL, a network error, a non-2xx or bodiless reply,
 * a body whose code isn't 200 or has no data, and a parse error.
 */
package api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanrovo.trafficsource.net.NetWorkResult
import com.lanrovo.trafficsource.net.SocialMediaInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Asks the attribution server whether this app's install came through a social media channel.
 * The server is a setting (serverUrl); with none set, every request fails at once.
 */
class SocialMediaApi private constructor() {
    private val client = OkHttpClient()

    /**
     * Volatile, so a value set from another thread is seen by the next request.
     */
    @Volatile
    var serverUrl: String? = null

    fun requestChannel(packageName: String, callback: SocialMediaCallback<SocialMediaInfo>) {
        // An unset or malformed serverUrl makes this null, which fails below with code -1.
        val url = serverUrl?.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("package", packageName)?.build()
        if (url == null) {
            callback.onFail(-1, "no social media server set", null)
            return
        }
        // The callbacks run on OkHttp's worker threads, not the main thread.
        client.newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFail(-1, e.message, e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string()
                    if (!it.isSuccessful || body == null) {
                        callback.onFail(it.code, it.message, null)
                        return
                    }
                    try {
                        val type = object : TypeToken<NetWorkResult<SocialMediaInfo>>() {}.type
                        val result: NetWorkResult<SocialMediaInfo>? = Gson().fromJson(body, type)
                        val info = result?.data
                        // This code is the body's own, not the HTTP status: an HTTP 200 reply
                        // carrying code 500 fails with 500.
                        if (result?.code == 200 && info != null) {
                            callback.onSuccess(info)
                        } else {
                            callback.onFail(result?.code ?: -1, result?.msg, null)
                        }
                    } catch (e: Exception) {
                        callback.onFail(-1, e.message, e)
                    }
                }
            }
        })
    }

    companion object {
        private val INSTANCE = SocialMediaApi()

        @JvmStatic
        fun getInstance(): SocialMediaApi = INSTANCE
    }
}
