/*
 * Queries the status of one custom-model task and passes the result to the server's callback. It
 * signs the secret key joined to the current time in seconds and puts the task id in a JSON body.
 * Both go to queryCustomModelTemplate along with the client id, package name, app version and app
 * id. A response goes to onCustomModelStatus, and an exception goes to onCancelFailure.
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

internal suspend fun queryCustomModelResult(
    secretKey: String,
    taskId: String,
    server: AiPhotoServer,
    clientId: String,
    context: Context
) {
    // Anything thrown while building or sending the request is caught here, so callers learn the
    // outcome only from the callback.
    runCatching {
        val timestamp = System.currentTimeMillis() / 1000
        // request signature built from the key and the timestamp in seconds
        val sign = CacheUtils.getSign(secretKey + timestamp.toString())
        val paramsObject = JSONObject()
        try {
            paramsObject.put("taskId", taskId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("AiPhotoServer", "queryCustomModels paramsObject :$paramsObject")

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
        server.service.queryCustomModelTemplate(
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
        Log.d("AiPhotoServer", "queryCustomModels onResponse : $response,body:" + response.body())
        (server.getCallback() as AiPhotoCallback?)?.onCustomModelStatus(response)
    }.onFailure { e ->
        Log.d("AiPhotoServer", "queryCustomModels onFailure : $e")
        (server.getCallback() as AiPhotoCallback?)?.onCancelFailure(e)
    }
}
