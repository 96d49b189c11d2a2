/*
 * Polls the status of a GX video task through queryBeatImage2VideoTask. The request carries a
 * timestamp in seconds, a sign over prefix plus that timestamp, and a JSON body with only taskId.
 * The response, or any exception thrown, is routed to the listener's AIGC success or failure
 * callback.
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

internal suspend fun Image2VideoServer.requestQueryGXAiVideoTask(prefix:String?,taskId: String,key:String?,context: Context){
    kotlin.runCatching {
        // Dividing by 1000 truncates to whole seconds, so 98765 ms becomes 98; the same value is
        // both signed and sent.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature over the prefix and the timestamp in seconds
        val sign = CacheUtils.getSign(prefix + timestamp.toString())
        //create paramsObject for http query task
        val paramsObject = JSONObject()
        try {
            paramsObject.put("taskId", taskId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "queryGXAiVideoTask paramsObject :$paramsObject")
        val qModelBody: RequestBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // Exceptions thrown here or earlier in the block go to onFailure; the listener is not
        // called when mCallback is null.
        service.queryBeatImage2VideoTask(
            key,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            qModelBody
        )

    }.onSuccess { response ->
        Log.d("Image2VideoServer", "queryGXAiVideoTask onResponse : $response,body:${response.body()}")
        (mCallback as AiTaskListener?)?.getAIGCResultSuccess(response)
    }.onFailure { throwable ->
        Log.d("Image2VideoServer", "queryGXAiVideoTask onFailure : $throwable")
        (mCallback as AiTaskListener?)?.getAIGCResultFailure(throwable)
    }
}
