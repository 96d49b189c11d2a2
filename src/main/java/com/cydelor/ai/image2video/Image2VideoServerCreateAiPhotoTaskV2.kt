/*
 * Builds a JSON request for an image-to-video task from image URLs and optional settings, signs it
 * with the app secret and a seconds timestamp, and sends it through service.createImage2VideoV2.
 * Any exception while building or sending ends in onFailure. A returned response of any status
 * goes to onSuccess. Both results are reported to mCallback as an AiTaskListener when it is set.
 * The timestamp sent as a header is the same value mixed into the sign, so the two match.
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

internal suspend fun Image2VideoServer.requestAiPhotoTaskV2(
    context: Context,
    appSecret: String?,
    token: String?,
    imageUrls: List<String>,
    level: Int,
    deviceToken: String?,
    effectType: Int?,
    poseSequenceId: String?,
    ifTest: Boolean,
    duration: Int?,
    prompt: String?,
    enhance: Boolean?,
    extra: java.util.HashMap<String, String>?,
) {
    runCatching {
        val requestStartTime = System.currentTimeMillis()
        // Milliseconds are truncated to whole seconds, so 12345678 ms becomes 12345. A null
        // appSecret is concatenated as the text null.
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
            paramsObject.put("deviceToken", deviceToken)

            //下面参数是可以不传的
            if (effectType != null) {
                paramsObject.put("effectType", effectType)
            }
            // An empty poseSequenceId is treated like null and left out of the body.
            if (!poseSequenceId.isNullOrEmpty()) {
                paramsObject.put("poseSequenceId", poseSequenceId)
            }
            if (duration != null) {
                paramsObject.put("duration", duration)
            }
            if (!prompt.isNullOrEmpty()) {
                paramsObject.put("prompt", prompt)
            }
            if (enhance != null) {
                paramsObject.put("enhance", enhance)
            }
            if (ifTest) {
                paramsObject.put("ifTest", true)
            }
            // Extra pairs are written last, so a key that repeats a field above replaces it, and
            // always as a string: an extra level of 5 sends "5" instead of the number.
            extra?.forEach { (key, value) ->
                paramsObject.put(key,value)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "requestAiPhoto paramsObject :" + paramsObject)
        val requestBody =
            paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        return@runCatching service.createImage2VideoV2(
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
        Log.d("Image2VideoServer", "requestAiPhoto onResponse : $it,body:${it.body()}")
        (mCallback as AiTaskListener?)?.requestAIGCSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "requestAiPhoto onFailure : $it")
        (mCallback as AiTaskListener?)?.requestAIGCFailure(it)
    }

}
