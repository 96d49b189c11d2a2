/*
 * Polls the state of a video job by task id: signs the current time in seconds, posts a body of
 * the task id and an optional test flag, and hands the Response to getAIGCResultSuccess or a
 * thrown exception to getAIGCResultFailure.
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

suspend fun Image2VideoServer.requestQueryAiPhotoTask(
    secretKey: String?,
    taskId: String,
    ifTest: Boolean,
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
            // Only true is sent; false leaves the key out.
            if (ifTest) {
                json.put("ifTest", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "requestAiPhotoResult paramsObject :$json")
        // A non-2xx answer is still a Response, so it reaches getAIGCResultSuccess; the listener
        // must check the code.
        service.queryImage2Video(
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
            "requestAiPhotoResult onResponse : $response,body:${response.body()}"
        )
        (mCallback as AiTaskListener?)?.getAIGCResultSuccess(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "requestAiPhotoResult onFailure : $t")
        (mCallback as AiTaskListener?)?.getAIGCResultFailure(t)
    }
}
