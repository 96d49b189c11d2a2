/*
 * Sends four EmoVideo requests (create, query, cancel and picture detection) through
 * FaceFusionAigcApi and hands each result to an EmoVideoCallback. Each public method launches a
 * coroutine on scope and takes a timestamp in seconds. It derives a sign from the caller's key
 * plus that timestamp, builds a JSON body, and passes it to one service method along with the user
 * id, package name, versionCode and appId. runCatching sends the returned value to the matching
 * on...Response method and any thrown exception to on...Failure. Query and cancel take the taskId
 * returned by creation, so a task is created first.
 */
package com.cydelor.ai.emoVideo

import android.content.Context
import android.graphics.Rect
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import com.cydelor.ai.base.appId
import ib.CacheUtils
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both constructor arguments go to AiFaceServer and are also kept in the private fields below.
 */
class EmoVideoServer(mContext: Context, mService: FaceFusionAigcApi) : AiFaceServer(mContext, mService) {
    /**
     * Kept from the constructor; the request methods read packageName from their own context
     * argument instead.
     */
    private val context:Context = mContext
    /**
     * Receives every request built here; each public method calls a different method on it.
     */
    private val service: FaceFusionAigcApi = mService

    /**
     * EmoVideo创建Aigc任务
     * @param userid string, AIGC系统中用户ID
     * @param signkey string, AIGC系统分配给客户端的接口验签秘钥
     * @param imageKey string, 图片地址
     * @param audioKey String 音频地址
     * @param level int 生成等级
     * @param deviceToken 设备token
     * @param faceBox 人脸框
     * @param extBox 扩展框
     * @param ifTest 是否测试
     * @param pic 是否图片
     */
    fun createAiPhotoTask(
        context:Context,
        userid: String,
        signkey: String,
        imageKey: String,
        audioKey: String,
        level: Int = 0,
        deviceToken:String,
        faceBox:Rect,
        extBox:Rect,
        ifTest:Boolean = false,
        pic:Boolean = false
    ) {
        // Local copy captured by the coroutine below, so the package name is read from the
        // caller's context when the request runs.
        val ctx = context

        // Returns at once; the outcome reaches the caller only through callback, never as a return
        // value.
        scope.launch {

            // Any exception thrown in this block, including one from the service call, ends up in
            // onFailure instead of escaping the coroutine.
            runCatching {
                var timesFormat = System.currentTimeMillis()
                // Seconds, not milliseconds: a clock value of 12_345 ms gives a timeStamp of 12,
                // and its string form is sent below.
                val timeStamp = System.currentTimeMillis() / 1000
                // The sign is derived from signkey with the seconds timestamp appended, so it has
                // to use the same timeStamp value that is passed to the service.
                val sign = CacheUtils.getSign(signkey + timeStamp)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("imageKey", imageKey)
                    paramsObject.put("audioKey", audioKey)
                    paramsObject.put("level", level)
                    paramsObject.put("deviceToken", deviceToken)
                    // specialPic is always sent, as false unless pic is true.
                    paramsObject.put("specialPic", pic)

                    // Box order is left, top, right, bottom: Rect(10, 20, 110, 140) becomes
                    // [10,20,110,140] under face_bbox.
                    val jArray = JSONArray()
                    jArray.put(faceBox.left)
                    jArray.put(faceBox.top)
                    jArray.put(faceBox.right)
                    jArray.put(faceBox.bottom)
                    paramsObject.put("face_bbox",jArray)

                    // ext_bbox uses the same left, top, right, bottom order as face_bbox.
                    val jArray2 = JSONArray()
                    jArray2.put(extBox.left)
                    jArray2.put(extBox.top)
                    jArray2.put(extBox.right)
                    jArray2.put(extBox.bottom)
                    paramsObject.put("ext_bbox",jArray2)
                    // The key is added only when testing; with ifTest false the body has no ifTest
                    // field at all.
                    if(ifTest){
                        paramsObject.put("ifTest",true)
                    }
                } catch (e: JSONException) {
                    // A JSONException stops filling the object at that point, and the request is
                    // still sent with whatever keys were already added.
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :" + paramsObject)
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
                // All four service calls share the same argument order: user id, timestamp string,
                // package name, versionCode, appId, sign, true, then the JSON body.
                service.createEmoVideo(
                    userid,
                    timeStamp.toString(),
                    ctx.packageName,
                    versionCode.toString(),
                    appId,
                    sign,
                    true,
                    body
                )
            }.onSuccess {
                // it is the value the service call returned; its body() is logged before the
                // callback gets it.
                Log.d(TAG, "requestAiPhoto onResponse : $it,body:${it.body()}")
                (callback as EmoVideoCallback?)?.onCreateResponse(it)
            }.onFailure {
                Log.d(TAG, "requestAiPhoto onFailure : ${it}")
                (callback as EmoVideoCallback?)?.onCreateFailure(it)
            }
        }
    }

    /**
     * 查询EmoVideo AIGC任务
     * @param userid string, AIGC系统中用户ID
     * @param jobId string, 创建任务返回的taskId
     * @param signKey string, AIGC系统分配给客户端的接口验签秘钥
     * @param ifTest  boolean the use for test
     */
    fun queryAiPhotoTask(context: Context, userid: String, jobId: String, signKey: String, ifTest:Boolean) {
        // Captured for the coroutine, as in createAiPhotoTask.
        val ctx = context
        scope.launch {
            runCatching {
                val timeStamp = System.currentTimeMillis() / 1000
                // Built the same way as in creation: the key followed by the seconds timestamp.
                val sign = CacheUtils.getSign(signKey + timeStamp)

                val paramsObject = JSONObject()
                try {
                    // jobId is sent under the key taskId.
                    paramsObject.put("taskId", jobId)
                    if(ifTest){
                        paramsObject.put("ifTest",true)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhotoResult paramsObject :" + paramsObject)
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())

                // The result of this call goes to onQueryResponse, and any exception goes to
                // onQueryFailure.
                service.queryEmoVideo(
                    userid,
                    timeStamp.toString(),
                    ctx.packageName,
                    versionCode.toString(),
                    appId,
                    sign,
                    true,
                    body
                )
            }.onSuccess {
                Log.d(TAG, "requestAiPhotoResult onResponse : $it,body:${it.body()}")
                (callback as EmoVideoCallback?)?.onQueryResponse(it)
            }.onFailure {
                Log.d(TAG, "requestAiPhotoResult onFailure : ${it}")
                (callback as EmoVideoCallback?)?.onQueryFailure(it)
            }
        }
    }

    /**
     * 取消EmoVideo AIGC任务
     * @param userid string, AIGC系统中用户ID
     * @param signkey string, AIGC系统分配给客户端的接口验签秘钥
     * @param taskId string, 创建任务返回的taskId
     */
    fun cancelAiPhotoTask(context: Context, userid: String, signkey: String, taskId: String) {
        val ctx = context
        scope.launch {
            runCatching {
                // A separate seconds timestamp is read for each request, so the sign for a cancel
                // differs from the sign for the create it refers to.
                val timeStamp = System.currentTimeMillis() / 1000
                var timesFormat = System.currentTimeMillis()
                val sign = CacheUtils.getSign(signkey + timeStamp)

                val paramsObject = JSONObject()
                try {
                    // Only the task id is sent; cancel has no ifTest flag.
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :" + paramsObject)
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
                // The result goes to onCancelResponse, and any exception goes to onCancelFailure.
                service.cancelEmoVideo(
                    userid,
                    timeStamp.toString(),
                    ctx.packageName,
                    versionCode.toString(),
                    appId,
                    sign,
                    true,
                    body
                )
            }.onSuccess {
                Log.d(TAG, "cancelAiPhotoTask onResponse : $it,body:${it.body()}")
                (callback as EmoVideoCallback?)?.onCancelResponse(it)
            }.onFailure {
                Log.d(TAG, "cancelAiPhotoTask onFailure : $it")
                (callback as EmoVideoCallback?)?.onCancelFailure(it)
            }
        }
    }

    /**
     * 创建检验Picture任务
     * @param userid string, AIGC系统中用户ID
     * @param signkey string, AIGC系统分配给客户端的接口验签秘钥
     * @param imageUrls image for detect
     * @param ratio 宽率
     */
    fun createPictureDetectTask(
        context:Context,
        userid: String,
        signkey: String,
        imageUrls: List<String>,
        ratio: String
    ) {
        val ctx = context

        scope.launch {

            runCatching {
                var timesFormat = System.currentTimeMillis()
                val timeStamp = System.currentTimeMillis() / 1000
                val sign = CacheUtils.getSign(signkey + timeStamp)
                // Each URL becomes an object carrying its list position: ["a","b"] becomes
                // [{"index":0,"imgUrl":"a"},{"index":1,"imgUrl":"b"}]. An empty list gives an
                // empty array.
                val paramsObject = JSONArray()
                try {
                    for ((i, item) in imageUrls.withIndex()) {
                        val itemObject = JSONObject()
                        itemObject.put("index", i)
                        itemObject.put("imgUrl", item)
                        paramsObject.put(itemObject)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "createPictureDetectTask paramsObject :" + paramsObject)
                // These puts sit outside the try, so a JSONException thrown here goes to
                // onPictureDetectFailure instead of being printed.
                val putObject = JSONObject()
                putObject.put("imageUrls",paramsObject)
                // ratio is passed through as the string the caller gave, without being parsed.
                putObject.put("ratio",ratio)
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), putObject.toString())
                service.detectEmoImage(
                    userid,
                    timeStamp.toString(),
                    ctx.packageName,
                    versionCode.toString(),
                    appId,
                    sign,
                    true,
                    body
                )
            }.onSuccess {
                // The picture-detect result is logged and then handed to onPictureDetectResponse.
                Log.d(TAG, "createPictureDetectTask onResponse : $it,body:${it.body()}")
                (callback as EmoVideoCallback?)?.onPictureDetectResponse(it)
            }.onFailure {
                Log.d(TAG, "createPictureDetectTask onFailure : $it")
                (callback as EmoVideoCallback?)?.onPictureDetectFailure(it)
            }
        }
    }

    companion object {
        /**
         * Tag shared by every Log.d call in this class.
         */
        private const val TAG = "EmoVideoServer"
    }
}
