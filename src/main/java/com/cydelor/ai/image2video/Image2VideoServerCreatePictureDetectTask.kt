/*
 * Sends a signed JSON request asking the service to check one image URL, then reports the response
 * to requestPictureDetectSuccess or any thrown exception to requestPictureDetectFailure on the
 * listener in mCallback. Signing works as in the other task requests on Image2VideoServer: the
 * sign key is joined with the timestamp in seconds and hashed by CacheUtils.computeSign. The
 * package name, app id, app key and sign then go with the body.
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

internal suspend fun Image2VideoServer.requestPictureDetectTask(
    signKey: String?,
    imageUrl: String,
    taskType: String?,
    context: Context
) {
    val requestResult = runCatching {
        val startTime = System.currentTimeMillis()
        val timeStamp = System.currentTimeMillis() / 1000
        // Request signature built from the sign key and the timestamp in seconds
        val sign = CacheUtils.computeSign(signKey + timeStamp)
        val paramsObject = JSONObject()
        try {
            paramsObject.put("imageUrl", imageUrl)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d("Image2VideoServer", "createPictureDetectTask paramsObject :" + paramsObject)
        val inputObject = JSONObject()
        inputObject.put("input", paramsObject)
        val body = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // If this call or anything above it throws, runCatching turns the exception into a failure
        // result, so it is reported through the listener rather than thrown to the caller.
        service.detectImage2VideoPicture(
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
        Log.d("Image2VideoServer", "createPictureDetectTask onResponse : " + it + ",body:" + it.body())
        (mCallback as AiTaskListener?)?.requestPictureDetectSuccess(it)
    }.onFailure {
        Log.d("Image2VideoServer", "createPictureDetectTask onFailure : " + it)
        (mCallback as AiTaskListener?)?.requestPictureDetectFailure(it)
    }
}
