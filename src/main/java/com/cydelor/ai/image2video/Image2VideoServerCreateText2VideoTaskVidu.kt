/*
 * Builds and sends a signed request that creates a text-to-video task from a prompt plus level,
 * duration, style, ratio and enhance settings. It then reports the response or any exception to
 * the listener in mCallback through requestAIGCSuccess or requestAIGCFailure. Fixed fields are
 * written first and caller-supplied extras last, and the body is this flat JSON object.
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

internal suspend fun Image2VideoServer.requestText2VideoTaskVidu(
    signKey: String?,
    level: Int,
    deviceToken: String?,
    duration: Int,
    prompt: String,
    enhance: Boolean,
    style: String,
    ratio: String,
    ifTest: Boolean,
    extras: HashMap<String, String>?,
    taskType: String?,
    context: Context
) {
    val requestResult = runCatching {
        val timeStamp = System.currentTimeMillis() / 1000
        // Request signature built from the sign key and the timestamp in seconds
        val sign = CacheUtils.computeSign(signKey + timeStamp)
        val paramsObject = JSONObject()
        try {
            paramsObject.put("level", level)
            // A null deviceToken removes the key under org.json rules, so it is left out of the
            // body rather than sent as null.
            paramsObject.put("deviceToken", deviceToken)
            paramsObject.put("duration", duration)
            paramsObject.put("prompt", prompt)
            paramsObject.put("enhance", enhance)
            paramsObject.put("style", style)
            paramsObject.put("ratio", ratio)
            // ifTest is only sent when true; a false value leaves the field absent from the body.
            if (ifTest) {
                paramsObject.put("ifTest", true)
            }
            // Extras are merged after the fixed fields, so an extra with a key such as prompt or
            // level replaces the value written above, and every extra is sent as a string.
            extras?.forEach { entry ->
                paramsObject.put(entry.key, entry.value)
            }
        } catch (e: JSONException) {
            // A JSONException stops any remaining fields from being added, but the request is
            // still sent with the fields written so far.
            e.printStackTrace()
        }

        Log.d("Image2VideoServer", "createText2VideoTask paramsObject :" + paramsObject)
        val body = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        service.createText2VideoTask(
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

    requestResult.onSuccess {
        Log.d("Image2VideoServer", "createText2VideoTask onResponse : " + it + ",body:" + it.body())
        (mCallback as AiTaskListener?)?.requestAIGCSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "createText2VideoTask onFailure : " + it)
        (mCallback as AiTaskListener?)?.requestAIGCFailure(it)
    }
}
