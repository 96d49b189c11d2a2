/*
 * Builds a JSON body of image URLs, level and device token plus an optional pixVerseId, duration,
 * prompt, enhance flag, test flag and extra pairs. It signs the body from the app secret and a
 * seconds timestamp and sends it with service.createImage2VideoV3. A returned response goes to
 * requestAIGCSuccess and any thrown exception goes to requestAIGCFailure on mCallback, when it is
 * set.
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

internal suspend fun Image2VideoServer.requestAiPhotoTaskV3(
    context: Context,
    appSecret: String?,
    token: String?,
    imageUrls: List<String>,
    level: Int,
    deviceToken: String?,
    pixVerseId: String,
    duration: Int?,
    prompt: String?,
    enhance: Boolean?,
    ifTest: Boolean,
    extra: java.util.HashMap<String, String>?,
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
            paramsObject.put("deviceToken", deviceToken)

            //下面参数是可以不传的
            if (pixVerseId.isNotEmpty()) {
                paramsObject.put("pixVerseId", pixVerseId)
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
            // ifTest is sent only when true, and false leaves the key out rather than sending
            // false.
            if (ifTest) {
                paramsObject.put("ifTest", true)
            }
            // These are written after all fixed fields, so an extra entry with the same key
            // overwrites them, always as a string value.
            extra?.forEach { (key, value) ->
                paramsObject.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "requestAiPhoto paramsObject :" + paramsObject)
        val requestBody =
            paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // The header carries the same seconds value that went into the sign, taken from one
        // variable rather than a second clock read.
        return@runCatching service.createImage2VideoV3(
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
        Log.d("Image2VideoServer", "image2VideoCreateV3 onResponse : $it,body:${it.body()}")
        (mCallback as AiTaskListener?)?.requestAIGCSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "image2VideoCreateV3 onFailure : $it")
        (mCallback as AiTaskListener?)?.requestAIGCFailure(it)
    }
}
