/*
 * Sends a signed JSON request that creates a video task from a list of image URLs, a level and an
 * optional effect type, then hands the outcome to the listener held in mCallback. Building the
 * body and making the service call both happen inside runCatching, so any exception thrown there
 * reaches requestAIGCFailure instead of propagating to the caller. On success, the returned
 * response goes to requestAIGCSuccess.
 */
package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import ib.CacheUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal suspend fun Image2VideoServer.requestGXAiVideoTask(
    signKey: String?,
    urls: List<String>,
    level: Int,
    effectType: Int?,
    taskType: String?,
    context: Context
) {
    val requestResult = runCatching {
        val startTime = System.currentTimeMillis()
        // The timestamp is in seconds, not milliseconds, and the same value is both signed and
        // sent as the timestamp argument, so the two always match; for example, 12345678 ms gives
        // 12345.
        val timeStamp = System.currentTimeMillis() / 1000
        // Request signature built from the sign key and the timestamp in seconds
        val sign = CacheUtils.computeSign(signKey + timeStamp)
        val paramsObject = JSONObject()
        try {
            val jsonArray = JSONArray()
            jsonArray.apply {
                try {
                    for (url in urls) {
                        jsonArray.put(url)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            paramsObject.put("imageUrls", jsonArray)
            paramsObject.put("level", level)
            // With org.json, putting a null value removes the key, so a null effectType leaves the
            // field out of the body entirely.
            paramsObject.put("effectType", effectType)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d("Image2VideoServer", "createAiVideoLtxTask paramsObject :" + paramsObject)
        val body = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        service.createBeatImage2VideoTask(
            taskType,
            timeStamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            body
        )
    }

    // If mCallback is null, neither success nor failure is reported to anyone.
    requestResult.onSuccess {
        Log.d("Image2VideoServer", "createAiVideoLtxTask onResponse : " + it + ",body:" + it.body())
        (mCallback as AiTaskListener?)?.requestAIGCSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "createAiVideoLtxTask onFailure : " + it)
        (mCallback as AiTaskListener?)?.requestAIGCFailure(it)
    }
}
