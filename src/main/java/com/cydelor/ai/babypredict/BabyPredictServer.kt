/*
 * Builds signed JSON requests for a baby-prediction service and sends them through
 * FaceFusionAigcApi on the inherited coroutine scope. requestBabyPredict submits image URLs and
 * options to createBabyPredict, and requestBabyPredictResult sends a taskId to queryBabyPredict.
 * Both take a timestamp in seconds, sign the signing key plus that timestamp, and pass the package
 * name, id and FaceFusionVersion alongside the body. Outcomes reach the shared mCallback cast to
 * BabyPredictCallback, so it must be set before a call completes or the result is dropped.
 */
package com.cydelor.ai.babypredict

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import ib.CacheUtils
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BabyPredictServer(private val mContext: Context, private val mService: FaceFusionAigcApi) :
    AiFaceServer(mContext, mService) {

    companion object

    /**
     * Returns at once, because the request runs asynchronously and reports through
     * onPredictResponse or onPredictFailure.
     */
    fun requestBabyPredict(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        effectType: Int,
        gender: String?,
        prompt: String,
        level: Int
    ) {
        scope.launch {
            runCatching {
                System.currentTimeMillis()
                // Whole seconds since the epoch, so 5999 ms gives 5; this value is both signed and
                // sent, so the two must match.
                val timestamp = System.currentTimeMillis() / 1000//秒
                // A null signkey is concatenated as the text "null", so a signature is still
                // computed.
                val sign = CacheUtils.getSign(signkey + timestamp)
                val paramsObject = JSONObject()
                val jsonArray = JSONArray()
                try {
                    for (url in imageUrls) {
                        jsonArray.put(url)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                paramsObject.put("imageUrls", jsonArray)
                paramsObject.put("effectType", effectType)
                // gender is left out entirely when it is null or empty.
                if (!TextUtils.isEmpty(gender)) paramsObject.put("gender", gender)
                // The prompt argument is sent under the skinColor key.
                paramsObject.put("skinColor", prompt)
                paramsObject.put("level", level)
                Log.d("AIGCServer", "requestBabyPredict paramsObject :$paramsObject")
                val requestBody = RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    paramsObject.toString()
                )
                // 调服务器
                mService.createBabyPredict(
                    userid,
                    timestamp.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    requestBody
                )
            }.onSuccess {
                // Any Response lands here, including non-2xx HTTP codes; only thrown errors, such
                // as network failures, go to onFailure.
                Log.d("AIGCServer", "requestBabyPredict onResponse : $it,body:${it.body()}")
                (mCallback as BabyPredictCallback?)?.onPredictResponse(it)
            }.onFailure {
                Log.d("AIGCServer", "requestBabyPredict onFailure : $it")
                (mCallback as BabyPredictCallback?)?.onPredictFailure(it)
            }
        }
    }

    /**
     * Queries a task created by requestBabyPredict using its taskId; the answer arrives through
     * onResultResponse or onResultFailure.
     */
    fun requestBabyPredictResult(context: Context, userid: String?, taskId: String, signKey: String) {
        scope.launch {
            runCatching{
                val timestamp = System.currentTimeMillis() / 1000//秒
                val sign = CacheUtils.getSign(signKey + timestamp)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("AIGCServer", "requestBabyPredictResult paramsObject :$paramsObject")
                val requestBody = RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    paramsObject.toString()
                )
                // 调服务器
                mService.queryBabyPredict(
                    userid,
                    timestamp.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    requestBody
                )
            }.onSuccess {
                // As in requestBabyPredict, the callback must check the response code and body
                // itself.
                Log.d("AIGCServer", "requestBabyPredictResult onResponse : $it,body:${it.body()}")
                (mCallback as BabyPredictCallback?)?.onResultResponse(it)
            }.onFailure { 
                Log.d("AIGCServer", "requestBabyPredictResult onFailure : $it")
                (mCallback as BabyPredictCallback?)?.onResultFailure(it)
            }
        }
    }
}
