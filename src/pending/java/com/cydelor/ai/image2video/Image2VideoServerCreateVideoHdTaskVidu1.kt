package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import ib.CacheUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun Image2VideoServer.requestVideoHdTaskVidu(
    secretKey: String,
    taskId: String,
    level: Int,
    deviceToken: String,
    ifTest: Boolean,
    paramMap: HashMap<String, String>?,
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
            json.put("level", level)
            json.put("deviceToken", deviceToken)
            if (ifTest) {
                json.put("ifTest", true)
            }
            paramMap?.forEach { (key, value) ->
                json.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "createVideoHdTask paramsObject :$json")
        api.createVideoHdTaskVidu(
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
            "createVideoHdTaskVidu onResponse : $response,body:${response.body()}"
        )
        (getAiTaskListener() as AiTaskListener?)?.onVideoHdTaskResponse(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "createVideoHdTaskVidu onFailure : $t")
        (getAiTaskListener() as AiTaskListener?)?.onVideoHdTaskFailure(t)
    }
}
