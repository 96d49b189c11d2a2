/*
 * Fetches the face-key result for one task and forwards it to the server's callback. A seconds
 * timestamp and a signature over the secret key plus that timestamp go with the task id in a JSON
 * body to queryFaceKeyTask. A response reaches onFaceKeyResultSuccess, and any error thrown on the
 * way reaches onPictureDetectFailure.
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

internal suspend fun queryFaceKeyResult(
    secretKey: String,
    taskId: String,
    server: AiPhotoServer,
    clientId: String?,
    context: Context
) {
    runCatching {
        // Milliseconds are cut to seconds, e.g. 9876543 becomes 9876. That same value is signed
        // and sent.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature built from the key and the timestamp in seconds
        val sign = CacheUtils.getSign(secretKey + timestamp.toString())


        val paramsObject = JSONObject()
        // A failure to add taskId is printed and does not stop the request.
        try {
            paramsObject.put("taskId", taskId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("AiPhotoServer", "requestFaceKeyResult paramsObject :$paramsObject")

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
        server.service.queryFaceKeyTask(
            clientId,
            timestamp.toString(),
            context.packageName,
            server.getAppVersion().toString(),
            server.getAppId(), sign,
            true,
            requestBody
        )
    }.onSuccess { response ->
        Log.d("AiPhotoServer", "requestFaceKeyResult onResponse : $response,body:" + response.body())
        (server.getCallback() as AiPhotoCallback?)?.onFaceKeyResultSuccess(response)
    }.onFailure { e ->
        Log.d("AiPhotoServer", "requestFaceKeyResult onFailure : $e")
        (server.getCallback() as AiPhotoCallback?)?.onPictureDetectFailure(e)
    }
}
