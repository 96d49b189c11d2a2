package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import ib.CacheUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun Image2VideoServer.requestAiPhotoResult(
    secretKey: String,
    taskId: String,
    ifTest: Boolean,
    host: String,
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
            if (ifTest) {
                json.put("ifTest", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "requestAiPhotoResult paramsObject :$json")
        api.queryImage2Video(
            host,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            RequestBody.create(
                MediaType.parse("application/json"),
                json.toString()
            )
        )
    }.onSuccess { response ->
        Log.d(
            "Image2VideoServer",
            "requestAiPhotoResult onResponse : $response,body:${response.body()}"
        )
        (getAiTaskListener() as AiTaskListener?)?.onAiPhotoResultResponse(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "requestAiPhotoResult onFailure : $t")
        (getAiTaskListener() as AiTaskListener?)?.onAiPhotoResultFailure(t)
    }
}
