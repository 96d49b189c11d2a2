/*
 * Polls the picture-detect result for one task and reports it through the server's callback. The
 * request is signed from the secret key and the current time in seconds. The task id is sent as
 * JSON to queryPictureDetectTask together with the client and app identity. A response goes to
 * onPictureDetectSuccess, and any exception raised while building or sending it goes to
 * onPollFailure.
 */
package com.cydelor.ai.photo

import android.content.Context
import android.util.Log
import ib.CacheUtils
import com.cydelor.ai.base.getCallback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend internal fun queryPictureDetectResult(
    secretKey: String,
    taskId: String,
    server: AiPhotoServer,
    clientId: String,
    context: Context
) {
    runCatching {
        // Integer division drops the milliseconds, e.g. 5555999 ms gives 5555. The signature and
        // the timestamp argument both use it.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature built from the key and the timestamp in seconds
        val sign = CacheUtils.getSign(secretKey + timestamp.toString())

        val paramsObject = JSONObject()
        try {
            paramsObject.put("taskId", taskId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("AiPhotoServer", "queryPictureDetectTask paramsObject :$paramsObject")

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
        server.service.queryPictureDetectTask(
            clientId,
            timestamp.toString(),
            context.packageName,
            server.getAppVersion().toString(),
            server.getAppId(), sign,
            true,
            requestBody
        )
    }.onSuccess { response ->
        Log.d("AiPhotoServer", "queryPictureDetectTask onResponse : $response,body:" + response.body())
        (server.getCallback() as AiPhotoCallback?)?.onPictureDetectSuccess(response)
    }.onFailure { e ->
        Log.d("AiPhotoServer", "queryPictureDetectTask onFailure : $e")
        (server.getCallback() as AiPhotoCallback?)?.onPollFailure(e)
    }
}
