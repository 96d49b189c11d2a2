/*
 * Checks the progress of an HD video task. It signs prefix plus the current timestamp in seconds
 * and posts the task id with an optional ifTest flag. It reports through the listener's HD task
 * callbacks rather than the AIGC ones that the other task queries use.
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

internal suspend fun Image2VideoServer.requestQueryVideoHdTask(prefix:String?,videoHdTaskId: String,ifTest: Boolean,key:String?,context: Context){
    kotlin.runCatching {
        // Whole seconds are used, so 2999 ms gives 2; the signed string and the timestamp that is
        // sent both come from this single value.
        val timestamp = System.currentTimeMillis() / 1000
        // request signature over the prefix and the timestamp in seconds
        val sign = CacheUtils.getSign(prefix + timestamp.toString())
        //create paramsObject for http query task
        var paramsObject = JSONObject()
        try {
            // The HD task id goes under the same taskId key the other queries use; ifTest is added
            // only when it is true.
            paramsObject.put("taskId", videoHdTaskId)
            if (ifTest) {
                paramsObject.put("ifTest", true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "queryVideoHdTask paramsObject :$paramsObject")
        val qModelBody: RequestBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // An exception thrown here goes to getHdTaskResultFailure; no callback runs if mCallback
        // is null.
        service.queryVideoHdTask(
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
        Log.d("Image2VideoServer", "queryVideoHdTask onResponse : $response,body:${response.body()}")
        (mCallback as AiTaskListener?)?.getHdTaskResultSuccess(response)
    }.onFailure { throwable ->
        Log.d("Image2VideoServer", "queryVideoHdTask onFailure : $throwable")
        (mCallback as AiTaskListener?)?.getHdTaskResultFailure(throwable)
    }
}
