/*
 * Sends a minimal image-to-video task request that holds only image URLs, level and effect type.
 * The request is signed from the app secret and a seconds timestamp and sent through
 * service.createImage2VideoTask. The response or any thrown exception is reported to mCallback as
 * an AiTaskListener when it is set.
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

internal suspend fun Image2VideoServer.requestAiVideoLtxTask(
    context: Context,
    appSecret: String?,
    token: String?,
    imageUrls: List<String>,
    level: Int,
    effectType: Int?,
) {
    runCatching {
        val requestStartTime = System.currentTimeMillis()
        val timestamp = (System.currentTimeMillis() / 1000)
        val sign = CacheUtils.computeSign(appSecret + timestamp)

        val paramsObject = JSONObject()
        try {
            val jsonArrayImages = JSONArray()
            try {
                for (url in imageUrls) {
                    jsonArrayImages.put(url)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            paramsObject.put("imageUrls", jsonArrayImages)
            paramsObject.put("level", level)
            // Unlike the optional fields in other requests, this is put without a null check.
            // org.json drops the key when the value is null, so a null effectType is simply
            // absent.
            paramsObject.put("effectType", effectType)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "createAiVideoLtxTask paramsObject :" + paramsObject)
        val requestBody =
            paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        return@runCatching service.createImage2VideoTask(
            token,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            requestBody
        )
    }.onSuccess {
        // Reached for any response returned by the service call, whatever its status. Only a
        // thrown exception leads to onFailure.
        Log.d("Image2VideoServer", "createAiVideoLtxTask onResponse : $it,body:${it.body()}")
        (mCallback as AiTaskListener?)?.requestAIGCSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "createAiVideoLtxTask onFailure : $it")
        (mCallback as AiTaskListener?)?.requestAIGCFailure(it)
    }

}
