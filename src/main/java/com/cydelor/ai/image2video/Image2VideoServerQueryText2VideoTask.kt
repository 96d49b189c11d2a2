/*
 * Fetches the status of a text-to-video task. It signs prefix plus the current time in seconds,
 * then posts taskId and, in test mode, an ifTest flag. The response, or any exception, is reported
 * through the listener's AIGC callbacks.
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

internal suspend fun Image2VideoServer.requestQueryText2VideoTask(prefix:String?,taskId: String,ifTest: Boolean,key:String?,context: Context){
    kotlin.runCatching {
        // One read feeds both the sign and the timestamp argument, keeping them equal; 5000 ms
        // yields 5.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature over the prefix and the timestamp in seconds
        val sign = CacheUtils.getSign(prefix + timestamp.toString())
        //create paramsObject for http query task
        val paramsObject = JSONObject()
        try {
            paramsObject.put("taskId", taskId)
            // When ifTest is false, the key is left out entirely rather than sent as false, so the
            // body holds only taskId.
            if (ifTest) {
                paramsObject.put("ifTest", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "queryText2VideoTask paramsObject :$paramsObject")
        val qModelBody: RequestBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // Sends key, timestamp, package name, appId and appKey along with the sign; the return
        // value reaches onSuccess unchanged.
        service.queryText2VideoTask(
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
        Log.d("Image2VideoServer", "queryText2VideoTask onResponse : $response,body:${response.body()}")
        (mCallback as AiTaskListener?)?.getAIGCResultSuccess(response)
    }.onFailure { throwable ->
        Log.d("Image2VideoServer", "queryText2VideoTask onFailure : $throwable")
        (mCallback as AiTaskListener?)?.getAIGCResultFailure(throwable)
    }
}
