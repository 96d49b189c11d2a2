/*
 * Asks the AI photo service for the result of one job and reports the outcome only through the
 * server's callback. A signature is built from the secret key and the current time in seconds. The
 * job id goes into a JSON body, which is sent with the app's identity through queryAiPhotoTask. A
 * response goes to onAiPhotoResultConfirmed, and any thrown error goes to onFaceDetectFailure.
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

internal suspend fun queryAiPhotoResult(
    secretKey: String,
    jobId: String,
    server: AiPhotoServer,
    clientId: String,
    context: Context
) {
    runCatching {
        // Whole seconds, e.g. 1234567 ms becomes 1234. The same string is signed here and passed
        // to the service call.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature built from the key and the timestamp in seconds
        val sign = CacheUtils.getSign(secretKey + timestamp.toString())
        val paramsObject = JSONObject()
        // A JSON error is only printed, and the request still goes out, possibly without jobId.
        try {
            paramsObject.put("jobId", jobId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("AiPhotoServer", "requestAiPhotoResult paramsObject :$paramsObject")

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
        server.service.queryAiPhotoTask(
            clientId,
            timestamp.toString(),
            context.packageName,
            server.getAppVersion().toString(),
            server.getAppId(),
            sign,
            true,
            requestBody
        )

    }.onSuccess { response ->
        Log.d("AiPhotoServer", "requestAiPhotoResult onResponse : $response,body:" + response.body())
        (server.getCallback() as AiPhotoCallback?)?.onAiPhotoResultConfirmed(response)
    }.onFailure { e ->
        Log.d("AiPhotoServer", "requestAiPhotoResult onFailure : $e")
        (server.getCallback() as AiPhotoCallback?)?.onFaceDetectFailure(e)
    }
}
