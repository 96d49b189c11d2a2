/*
 * Sends AI generation and customization jobs to a remote service, polls or cancels them, and
 * reports each outcome to a registered listener. Every request method returns at once and does its
 * work in a coroutine on the inherited scope. Each call builds a JSON body and signs the caller's
 * key joined with the current Unix-second timestamp. It then calls one FaceFusionAigcApi endpoint
 * with the same header arguments: user id, timestamp, package name, id, FaceFusionVersion, sign
 * and true. runCatching captures the outcome, and it is passed to the AIGCCallback stored through
 * setAigcListener.
 */
package com.cydelor.ai.aigc

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.google.gson.Gson
import com.cydelor.ai.aigc.customize.CustomizeParam
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

open class AIGCServer(private val mContext: Context, private val mService: FaceFusionAigcApi) :
    AiFaceServer(mContext, mService) {

    companion object {
        /**
         * Pixel width of the default display, shared by every instance; it stays 0 until
         * requestAIGC first measures it, and setting it back to 0 forces a new measurement.
         */
        internal var screenWidth = 0;
    }

    /** The task told of this server's answers, under the names the makeup server sets and reads it by. */
    fun setAigcListener(listener: Any?) = setCallback(listener)

    /**
     * Returns the stored listener without a cast; the request methods cast it to AIGCCallback only
     * when they report, so the listener must be null or an AIGCCallback.
     */
    fun getAigcListener(): Any? = mCallback

    /**
     * jobId : 任务id
     */
    fun requestAIGCResult(context: Context, userid: String?, jobId: String, signKey: String?) {
        // The result arrives later through getAIGCResultSuccess or getAIGCResultFailure, never as
        // a return value.
        scope.launch {
            var data = runCatching {
                //参数
                val t = System.currentTimeMillis() / 1000L
                // Kotlin string concatenation turns a null signKey into the text "null", so key
                // "k" at t = 100 signs "k100", and a null key signs "null100".
                val sign = CacheUtils.sign(signKey + t)
                var paramsObject = JSONObject()
                // A failed put is only logged, so the request would still go out with a body
                // missing jobId.
                try {
                    paramsObject.put("jobId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("AIGCServer", "requestAIGCResult paramsObject :$paramsObject")
                var paramsBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // Anything this call throws becomes the failure result below instead of escaping
                // the coroutine.
                mService.queryAiStyleTask(
                    userid,
                    t.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    paramsBody
                )
            }
            // A Result is either success or failure, so exactly one of this branch and the next
            // one runs.
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                Log.d("AIGCServer", "requestAIGCResult onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.getAIGCResultSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "requestAIGCResult onFailure : $this")
                (mCallback as AIGCCallback?)?.getAIGCResultFailure(this)
            }
        }
    }

    /**
     * AI customize
     */
    fun requestAiCustomizeResult(context: Context, userid: String?, jobId: String, signKey: String?) {
        scope.launch {
            var data = runCatching {
                //参数
                val t = System.currentTimeMillis() / 1000L
                val sign = CacheUtils.sign(signKey + t)
                var paramsObject = JSONObject()
                try {
                    paramsObject.put("jobId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("AIGCServer", "requestAIGCResult paramsObject :$paramsObject")
                var paramsBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // Queries the customize task but reports through the same getAIGCResult callbacks
                // and log tags as requestAIGCResult, so the listener cannot tell the two apart by
                // method alone.
                mService.queryAiCustomizeTask(
                    userid,
                    t.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    paramsBody
                )
            }
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                Log.d("AIGCServer", "requestAIGCResult onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.getAIGCResultSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "requestAIGCResult onFailure : $this")
                (mCallback as AIGCCallback?)?.getAIGCResultFailure(this)
            }
        }
    }

    /**
     * Body shape: {"styleParams":{"style":"aiGenerate","params":"<json
     * text>","requestUrls":[...]},"level":..,"token":..,"width":..}; isStyleImage picks which
     * create endpoint receives it.
     */
    open fun requestAIGC(
        context: Context,
        userid: String?,
        signkey: String?,
        params: HashMap<String, String>,
        imageUrls: List<String>,
        level: Int = 0,
        token: String?,
        isStyleImage: Boolean = true
    ) {
        scope.launch {
            var data = runCatching {
                //参数
                System.currentTimeMillis()
                val t = System.currentTimeMillis() / 1000L
                val sign = CacheUtils.sign(signkey + t)
                val styleParams = JSONObject()
                styleParams.put("style", "aiGenerate")
                //params
                if(params.size > 0){
                    val paramJson = JSONObject()
                    try {
                        for (key in params.keys) {
                            paramJson.put(key, params[key])
                        }
                        // Params go in as a JSON string, not a nested object: {a=1} is sent as
                        // "{\"a\":\"1\"}".
                        styleParams.put("params", paramJson.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                //imageUrls
                val requestUrlsArray = JSONArray()
                // Each entry is numbered by its position: two URLs give
                // [{"index":0,"imgUrl":u0},{"index":1,"imgUrl":u1}], and an empty list still sends
                // an empty array.
                for ((index, value) in imageUrls.withIndex()) {
                    val requestUrlsObject = JSONObject()
                    try {
                        requestUrlsObject.put("index", index)
                        requestUrlsObject.put("imgUrl", value)
                        requestUrlsArray.put(requestUrlsObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                styleParams.put("requestUrls", requestUrlsArray)
                var paramsObject = JSONObject()
                try {
                    paramsObject.put("styleParams", styleParams)
                    paramsObject.put("level", level)
                    // org.json's put removes a name given a null value, so a null token leaves
                    // "token" out of the body.
                    paramsObject.put("token", token)
                    // screen width, looked up once and cached
                    if (screenWidth == 0) {
                        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        val outMetrics = DisplayMetrics()
                        wm.getDefaultDisplay().getMetrics(outMetrics)
                        screenWidth = outMetrics.widthPixels
                    }
                    // Sits inside the same try as styleParams, level and token, so a JSONException
                    // there skips every later key, width included.
                    paramsObject.put("width", screenWidth)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("AIGCServer", "requestAIGC paramsObject :$paramsObject")
                var paramsBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // The default true sends the body to createAiStyleImageTask; false sends it to
                // createAiStyleTask.
                if(isStyleImage) {
                    mService.createAiStyleImageTask(
                        userid,
                        t.toString(),
                        context.packageName,
                        id.toString(),
                        FaceFusionVersion,
                        sign,
                        true,
                        paramsBody
                    )
                }else{
                    mService.createAiStyleTask(
                        userid,
                        t.toString(),
                        context.packageName,
                        id.toString(),
                        FaceFusionVersion,
                        sign,
                        true,
                        paramsBody
                    )
                }
            }
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                // Both create endpoints report through requestAIGCSuccess and requestAIGCFailure,
                // so the listener cannot tell which one was used.
                Log.d("AIGCServer", "requestAIGC onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.requestAIGCSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "requestAIGC onFailure : $this")
                (mCallback as AIGCCallback?)?.requestAIGCFailure(this)
            }
        }
    }

    /**
     * customizeParam AI customize Param
     */
    fun requestAIGCCustomize(
        context: Context,
        userid: String?,
        signKey: String?,
        customizeParam: CustomizeParam
    ) {
        scope.launch {
            var data = runCatching {
                //参数
                val t = System.currentTimeMillis() / 1000L
                val sign = CacheUtils.sign(signKey + t)

                // Gson writes the body straight from customizeParam's fields; none of the level,
                // token or width keys that requestAIGC adds are included here.
                val paramsObject = Gson().toJson(customizeParam)
                Log.d("AIGCServer", "requestAIGCCustomize paramsObject :$paramsObject")
                val paramsBody = paramsObject.toRequestBody("application/json".toMediaTypeOrNull())
                mService.createAiCustomizeTask(
                    userid,
                    t.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    paramsBody
                )
            }
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                // Reuses requestAIGC's callbacks and log tag, so a customize creation looks the
                // same to the listener as a style creation.
                Log.d("AIGCServer", "requestAIGC onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.requestAIGCSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "requestAIGC onFailure : $this")
                (mCallback as AIGCCallback?)?.requestAIGCFailure(this)
            }
        }
    }

    /**
     * 取消 AIGC
     */
    fun cancelAIGC(context: Context, jobId: String, userid: String?, signKey: String?) {
        // Cancels by jobId alone; the outcome goes to cancelAIGCSuccess or cancelAIGCFailure.
        scope.launch {
            var data = runCatching {
                //参数
                val t = System.currentTimeMillis() / 1000L
                val sign = CacheUtils.sign(signKey + t)
                var paramsObject = JSONObject()
                try {
                    paramsObject.put("jobId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Unlike the other methods, this one does not log the request body before sending
                // it.
                var paramsBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.cancelAiStyleTask(
                    userid,
                    t.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    paramsBody
                )
            }
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                Log.d("AIGCServer", "cancelAIGC onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.cancelAIGCSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "cancelAIGC onFailure : $this")
                (mCallback as AIGCCallback?)?.cancelAIGCFailure(this)
            }
        }
    }

    /**
     * 取消 AIGC
     */
    fun cancelAiCustomize(
        context: Context,
        jobId: String,
        reason: String,
        userid: String?,
        signKey: String?
    ) {
        // Same flow as cancelAIGC, but it calls the customize cancel endpoint and also sends a
        // reason.
        scope.launch {
            var data = runCatching {
                //参数
                val t = System.currentTimeMillis() / 1000L
                val sign = CacheUtils.sign(signKey + t)
                var paramsObject = JSONObject()
                try {
                    paramsObject.put("jobId", jobId)
                    // Shares the try with jobId, so if jobId fails to go in, the reason is skipped
                    // too.
                    paramsObject.put("reason", reason)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                var paramsBody = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.cancelAiCustomizeTask(
                    userid,
                    t.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    paramsBody
                )
            }
            // Reports through the same cancelAIGC callbacks and log tags as cancelAIGC, so the
            // listener sees both kinds of cancel alike.
            if(data.isSuccess){
                var resultData = data.getOrThrow()
                Log.d("AIGCServer", "cancelAIGC onResponse : $resultData,body:${resultData.body()}")
                (mCallback as AIGCCallback?)?.cancelAIGCSuccess(resultData)
            }
            data.exceptionOrNull()?.apply {
                Log.d("AIGCServer", "cancelAIGC onFailure : $this")
                (mCallback as AIGCCallback?)?.cancelAIGCFailure(this)
            }
        }
    }
}
