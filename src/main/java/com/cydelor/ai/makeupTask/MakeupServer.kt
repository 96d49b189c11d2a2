/*
 * Sends two kinds of signed JSON requests through the injected FaceFusionAigcApi: a
 * style-generation task and a face-detection task, both for a list of image URLs. Each request
 * starts a coroutine on the scope from AIGCServer, builds the JSON body, signs it with
 * CacheUtils.encode of the sign key plus a timestamp in seconds, and reports the outcome through
 * callbacks. Generation results go to the listener held by the base class, cast to AIGCCallback,
 * while detection results go to the MakeupListener kept here. setListener hands the same object to
 * both, so it should be called before either request.
 */
package com.cydelor.ai.makeupTask

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.cydelor.ai.aigc.AIGCCallback
import com.cydelor.ai.aigc.AIGCServer
import com.cydelor.ai.base.FaceFusionAigcApi
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

class MakeupServer(mContext: Context, mService: FaceFusionAigcApi) : AIGCServer(mContext, mService) {
    /**
     * Read only by createPictureDetectTask's callbacks. When it is null, detection results are
     * dropped without notice.
     */
    private var listener: MakeupListener? = null
    private val context2 = mContext
    private val aigcApi = mService


    fun setListener(listener: MakeupListener?) {
        this.listener = listener  // 直接赋值 this.listener
        super.setAigcListener(listener)  // 直接执行 super.setAigcListener(listener)
    }

    override fun requestAIGC(
        context: Context,
        userid: String?,
        signkey: String?,
        params: HashMap<String, String>,
        imageUrls: List<String>,
        level: Int,
        token: String?,
        enabled: Boolean
    ) {

        // Everything thrown inside runCatching, including errors from the network call, reaches
        // onFailure instead of escaping the coroutine.
        getScope().launch {
            runCatching {
                // Whole seconds, for example 5500 ms gives 5. The same value is both signed and
                // sent as the timestamp argument, so the two always match.
                val timestemp = System.currentTimeMillis() / 1000
                val sign = CacheUtils.encode(signkey + timestemp)
                val paramsObject = JSONObject()
                paramsObject.put("style", "aiGenerate")
                // The map is nested as a JSON string, not as an object. An empty map leaves the
                // "params" key out entirely.
                if (params.size > 0) {
                    var jsonObject = JSONObject()
                    try {
                        // 遍历 HashMap
                        for ((key, value) in params) {
                            jsonObject.put(key, value)
                        }
                        paramsObject.put("params", jsonObject.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                var jsonArray = JSONArray()
                // Each URL is wrapped with its position. Two URLs give
                // [{"index":0,"imgUrl":...},{"index":1,"imgUrl":...}]. An empty list still sends
                // an empty "requestUrls" array.
                for (index in imageUrls.indices) {
                    val jsonObject = JSONObject()
                    try {
                        val imgUrl = imageUrls[index]
                        // 将 index 和 imgUrl 添加到每个 JSONObject 中
                        jsonObject.put("index", index)
                        jsonObject.put("imgUrl", imgUrl)

                        // 将这个 JSONObject 添加到 JSONArray 中
                        jsonArray.put(jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                paramsObject.put("requestUrls", jsonArray)
                val tempObj = JSONObject()
                try {
                    tempObj.put("styleParams", paramsObject)
                    tempObj.put("level", level)
                    // JSONObject.put with a null value removes the key, so a null token is simply
                    // absent from the body.
                    tempObj.put("token", token)
                    // The width is cached in the shared AIGCServer.screenWidth and measured only
                    // while it is still 0. Later calls reuse the first display's width.
                    if (AIGCServer.screenWidth == 0) {
                        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        val displayMetrics = DisplayMetrics()
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
                        AIGCServer.screenWidth = displayMetrics.widthPixels
                    }
                    tempObj.put("width", AIGCServer.screenWidth)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("MakeupServer", "requestAIGC paramsObject :" + tempObj)
                val body =
                    RequestBody.create("application/json".toMediaTypeOrNull(), tempObj.toString())
                var packName = context.packageName
                // Whatever this returns becomes the success value handed to onRequestResponse.
                // Only a thrown exception reaches onRequestFailure, so that callback has to judge
                // the response itself.
                aigcApi.createAiStyleImageTask(
                    userid,
                    timestemp.toString(),
                    packName,
                    getAppVersion().toString(),
                    getChannel(),
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(
                    "MakeupServer",
                    "requestAIGC onResponse : " + response + ",body:" + response.body()
                )
                (getAigcListener() as AIGCCallback?)?.onRequestResponse(response)
            }.onFailure { e ->
                Log.d("MakeupServer", "requestAIGC onFailure : " + e)
                (getAigcListener() as AIGCCallback?)?.onRequestFailure(e)
            }
        }
    }

    /**
     * Asks the server for face information on the given images. Unlike requestAIGC, the body is
     * just {"imageUrls":[...]} holding plain URL strings without indexes, and results go to this
     * class's listener rather than the base-class callback.
     */
    fun createPictureDetectTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>
    ) {
        getScope().launch {
            runCatching {
                val timestemp = System.currentTimeMillis() / 1000
                // Uses the same signing scheme as requestAIGC: the key concatenated with the
                // seconds timestamp.
                val sign = CacheUtils.encode(signkey + timestemp)
                val paramsObject = JSONObject()
                val jsonArray = JSONArray()
                try {
                    for (imageUrl in imageUrls) {
                        jsonArray.put(imageUrl)
                    }
                    paramsObject.put("imageUrls", jsonArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("MakeupServer", "getFaceInfo paramsObject :" + paramsObject)
                val body =
                    RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
                var packName = context.packageName
                aigcApi.getFaceInfo(
                    userid,
                    timestemp.toString(),
                    packName,
                    getAppVersion().toString(),
                    getChannel(),
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(
                    "MakeupServer",
                    "createPictureDetectTask onResponse : " + response + ",body:" + response.body()
                )
                // Only reached when getFaceInfo returns without throwing. The response is passed
                // on unchecked.
                listener?.onDetectResponse(response)
            }.onFailure { e ->
                Log.d("MakeupServer", "createPictureDetectTask onFailure : " + e)
                listener?.onDetectFailure(e)
            }
        }
    }
}
