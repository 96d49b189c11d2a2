/*
 * Sends signed live-portrait requests through the API service: one creates a generation task from
 * image URLs and options, and the other queries a task by id. Each call launches a coroutine on
 * the base class's scope. It signs the current Unix time in seconds with the sign key, posts a
 * JSON body, and hands the Retrofit Response or any thrown error to the current
 * LivePortraitCallback. With no callback set, the outcome is only logged.
 */
package com.cydelor.ai.liveportrait

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

class LivePortraitServer(mContext: Context, mService: FaceFusionAigcApi) :
    AiFaceServer(mContext, mService) {

    private val context: Context = mContext
    private val service: FaceFusionAigcApi = mService

    fun createLivePortraitTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        level: Int,
        token: String?,
        modelId: String,
        ifFace: Boolean
    ) {
        // The call returns at once; the request and the callback run later inside the coroutine.
        scope.launch {
            // runCatching sends any exception from signing, body building or the network call to
            // the failure path. A Response with an HTTP error status still reaches the success
            // callback, so the receiver has to check it.
            val result = kotlin.runCatching {
                System.currentTimeMillis()
                // The time is in seconds, so 12345678 ms gives 12345, and this one reading is both
                // signed and sent.
                val timestamp = System.currentTimeMillis() / 1000
                // Joins the key and the timestamp as text; a null key contributes the text "null"
                // instead of failing.
                val sign = CacheUtils.sign(signkey + timestamp)

                val jsonArray = JSONArray()
                try {
                    for (imageUrl in imageUrls) {
                        jsonArray.put(imageUrl)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // A null token leaves the token key out of the body, because JSONObject.put with a
                // null value removes the mapping.
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("ifFace", ifFace)
                    paramsObject.put("modelId", modelId)
                    paramsObject.put("imageUrls", jsonArray)
                    paramsObject.put("level", level)
                    paramsObject.put("token", token)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(
                    "LivePortraitServer",
                    "requestLivePortrait paramsObject :$paramsObject"
                )

                val requestBody =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                service.createLivePortrait(
                    userid,
                    timestamp.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    requestBody
                )
            }
            // Success here only means a Response came back; no callback runs when none is set.
            result.onSuccess {
                Log.d(
                    "LivePortraitServer",
                    "requestLivePortrait onResponse : $it,body:${it.body()}"
                )
                (mCallback as LivePortraitCallback?)?.requestAIGCSuccess(it)
            }

            result.onFailure {
                Log.d(
                    "LivePortraitServer",
                    "requestLivePortrait onFailure : $it"
                )
                (mCallback as LivePortraitCallback?)?.requestAIGCFailure(it)
            }
        }
    }

    /**
     * Uses the same signing and delivery as createLivePortraitTask, but the body holds only
     * taskId, taken from jobId, and results go to the getAIGCResult callbacks.
     */
    fun queryLivePortraitTask(context: Context, userid: String?, jobId: String, signKey: String?) {
        scope.launch {
            val result = kotlin.runCatching {
                val timestamp = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestamp)

                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", jobId)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(
                    "LivePortraitServer",
                    "requestLivePortraitResult paramsObject :" + paramsObject
                )
                val requestBody =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                service.queryLivePortrait(
                    userid,
                    timestamp.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    requestBody
                )
            }
            result.onSuccess {
                Log.d(
                    "LivePortraitServer",
                    "requestLivePortraitResult onResponse : $it,body:${it.body()}"
                )
                (mCallback as LivePortraitCallback?)?.getAIGCResultSuccess(it)
            }

            result.onFailure {
                Log.d(
                    "LivePortraitServer",
                    "requestLivePortraitResult onFailure : $it"
                )
                (mCallback as LivePortraitCallback?)?.getAIGCResultFailure(it)
            }
        }
    }

    /**
     * Replaces any earlier callback. Because mCallback is read when a request finishes, requests
     * still in flight report to the new callback.
     */
    fun setCallback(callback: LivePortraitCallback) {
        mCallback = callback
    }

    companion object

}
