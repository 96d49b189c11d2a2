/*
 * Asks for an HD version of an existing Vidu video job, named by its task id, with the same
 * signing headers as the other HD request. Its answer and failures go to the same
 * requestHdTaskSuccess and requestHdTaskFailure pair, so the listener cannot tell the two HD
 * requests apart by callback.
 */
package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import ib.CacheUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun Image2VideoServer.requestVideoHdTaskVidu(
    secretKey: String?,
    taskId: String,
    level: Int,
    deviceToken: String?,
    ifTest: Boolean,
    paramMap: HashMap<String, String>?,
    host: String?,
    context: Context
) {
    runCatching {
        // The request is signed with the secret key followed by the current time in seconds.
        val timestamp = System.currentTimeMillis() / 1000
        var sign = secretKey + timestamp
        sign = CacheUtils.getMD5String(sign)
        val json = JSONObject()
        try {
            json.put("taskId", taskId)
            json.put("level", level)
            // Android's org.json drops the key when the value is null, so a null deviceToken
            // leaves no deviceToken field in the body.
            json.put("deviceToken", deviceToken)
            // Only true is sent; when false the key is left out.
            if (ifTest) {
                json.put("ifTest", true)
            }
            // Extra fields go in last, so a key such as "taskId" in paramMap replaces the one
            // given as taskId.
            paramMap?.forEach { (key, value) ->
                json.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "createVideoHdTask paramsObject :$json")
        service.createViduVideoHdTask(
            host,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        )
    }.onSuccess { response ->
        Log.d(
            "Image2VideoServer",
            "createVideoHdTaskVidu onResponse : $response,body:${response.body()}"
        )
        (mCallback as AiTaskListener?)?.requestHdTaskSuccess(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "createVideoHdTaskVidu onFailure : $t")
        (mCallback as AiTaskListener?)?.requestHdTaskFailure(t)
    }
}
