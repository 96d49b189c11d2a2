/*
 * Fetches the list of pose sequence ids: it signs the current time in seconds and calls the
 * service with headers only. The Response goes to getAllPoseSequenceIdSuccess, any exception
 * thrown to getAllPoseSequenceIdFailure.
 */
package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import ib.CacheUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun Image2VideoServer.requestAllPoseSequenceIds(
    secretKey: String?,
    host: String?,
    context: Context
) {
    runCatching {
        // The request is signed with the secret key followed by the current time in seconds.
        val timestamp = System.currentTimeMillis() / 1000
        // A null secretKey is written as the text null before hashing.
        var sign = secretKey + timestamp
        sign = CacheUtils.getMD5String(sign)
        val json = JSONObject()

        // The object has no fields here, so this logs {}.
        Log.d("Image2VideoServer", "getAllPoseSequenceId paramsObject :$json")

        // The body is built but this request is sent without it.
        json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // A non-2xx answer still arrives as a Response and reaches the success callback, so the
        // listener must check the code itself.
        service.getAllPoseSequenceIds(
            host,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true
        )
    }.onSuccess { response ->
        Log.d(
            "Image2VideoServer",
            "getAllPoseSequenceId onResponse : $response,body:${response.body()}"
        )
        (mCallback as AiTaskListener?)?.getAllPoseSequenceIdSuccess(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "getAllPoseSequenceId onFailure : $t")
        (mCallback as AiTaskListener?)?.getAllPoseSequenceIdFailure(t)
    }
}
