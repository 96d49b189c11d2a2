/*
 * Sends the two BabyPredict HTTP calls: one submits image URLs and options to start a prediction,
 * and the other queries a prediction by task id. Both launch on the inherited callScope and sign
 * the sign key joined with the current Unix time in seconds. They post a JSON body and pass the
 * Retrofit response or the thrown error to the inherited callback, cast to BabyPredictCallback.
 * Results arrive asynchronously, and when the callback is null the outcome is dropped.
 */
package com.cydelor.ai.babypredictV2

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import com.cydelor.ai.base.appId
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

class BabyPredictServerV2(mContext: Context, mService: FaceFusionAigcApi) : AiFaceServer(mContext, mService) {

    /**
     * These fields hold the constructor arguments; both request methods use service, but their own
     * context parameter shadows this field.
     */
    private val context: Context

    private val service: FaceFusionAigcApi

    init {
        this.context = mContext
        this.service = mService
    }

    fun requestBabyPredict(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: List<String>,
        token: String,
        gender: String,
        skinType: String,
        level: Int
    ) {
        callScope.launch {
            runCatching {
                // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000; the
                // same value is both signed and sent as the time argument, so the two stay
                // consistent.
                val time = System.currentTimeMillis() / 1000
                val sign: String = CacheUtils.sign(signkey + time)
                val paramsObject = JSONObject()
                val jsonArray = JSONArray()
                try {
                    for (imageUrl in imageUrls) {
                        jsonArray.put(imageUrl)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                paramsObject.put("imageUrls", jsonArray)
                paramsObject.put("token", token)
                // An empty gender is left out of the JSON rather than sent as an empty string.
                if (!TextUtils.isEmpty(gender)) {
                    paramsObject.put("gender", gender)
                }
                // skinType is sent under the key tag.
                paramsObject.put("tag", skinType)
                paramsObject.put("level", level)
                Log.d(TAG, "requestBabyPredict paramsObject :$paramsObject")

                val mediaType = "application/json".toMediaTypeOrNull()
                // With a charset-less media type, OkHttp encodes the JSON string as UTF-8.
                val body = RequestBody.create(mediaType, paramsObject.toString())

                // The call yields a Retrofit Response, so HTTP error statuses still reach
                // onSuccess; only exceptions thrown inside this block, including from signing or
                // JSON building, go to onFailure.
                service.createBabyPredictV2(
                    userid,
                    time.toString(),
                    context.packageName,
                    appId.toString(),
                    accessKey,
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestBabyPredict onResponse : ${response},body:${response.body()}")
                (callback as BabyPredictCallback?)?.onPredictResponse(response)
            }.onFailure { t ->
                Log.d(TAG, "requestBabyPredict onFailure : $t")
                (callback as BabyPredictCallback?)?.onPredictFailure(t)
            }
        }
    }

    /**
     * Follows the same signing and dispatch steps as requestBabyPredict, but the body carries only
     * the taskId.
     */
    fun requestBabyPredictResult(context: Context, userid: String, taskId: String, signKey: String) {
        callScope.launch {
            runCatching {
                val time = System.currentTimeMillis() / 1000
                val sign: String = CacheUtils.sign(signKey + time)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestBabyPredictResult paramsObject :$paramsObject")

                val mediaType = "application/json".toMediaTypeOrNull()
                val body = RequestBody.create(mediaType, paramsObject.toString())

                service.queryBabyPredictV2(
                    userid,
                    time.toString(),
                    context.packageName,
                    appId.toString(),
                    accessKey,
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestBabyPredictResult onResponse : ${response},body:${response.body()}")
                (callback as BabyPredictCallback?)?.onPredictResultResponse(response)
            }.onFailure { t ->
                Log.d(TAG, "requestBabyPredictResult onFailure : $t")
                (callback as BabyPredictCallback?)?.onPredictResultFailure(t)
            }
        }
    }

    companion object {
        private const val TAG = "AIGCServer"
    }
}
