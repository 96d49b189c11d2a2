/*
 * Builds signed JSON requests for the face and AI photo endpoints and hands each response or error
 * to an AiPhotoCallback. There are two request styles. The suspend functions wrap their work in
 * runCatching, call the `service` field with the stored appVersion and appId, and notify
 * `listener`. The non-suspend methods launch on getScope() and call mService with getRequestCode()
 * and getRequestPrefix(); they either do the request inline and notify getCallback(), or delegate
 * to top-level *Async functions with this server. Every request is signed with a hash of the sign
 * key plus the current time in seconds.
 */
package com.cydelor.ai.photo

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.AiPhotoCommonService
import com.cydelor.ai.base.*
import ib.CacheUtils
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.cydelor.ai.base.FaceFusionAigcApi
import kotlinx.coroutines.launch

/**
 * Wraps AiPhotoCommonService calls. Each call signs the request, sends a JSON body, passes the
 * outcome to the listener, and also returns it as a Result.
 *
 * Each public method launches on getScope() and returns at once. Results reach the listener given
 * to setListener, never the return value.
 */
class AiPhotoServer : AiFaceServer {
    /**
     * Assigned only by the first constructor; with the second constructor it stays uninitialized,
     * and reading it would throw UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Used by the launched request methods; both constructors assign it, so it is always
     * initialized after construction.
     */
    private lateinit var mService: FaceFusionAigcApi
    /**
     * Used by the suspend request functions; both constructors assign it, from mService in the
     * first and from the given service in the second.
     */
    internal lateinit var service: AiPhotoCommonService
    /**
     * Sent as a string in each suspend request; stays empty only until a constructor body runs.
     */
    internal var appVersion: String = ""
    internal var appId: String = ""

    /**
     * Derives appVersion from getRequestCode() and appId from getRequestPrefix(), so the suspend
     * and launched paths send the same two values.
     */
    constructor(mContext: Context, mService: FaceFusionAigcApi) : super(mContext, mService) {
        this.mContext = mContext
        this.mService = mService
        this.service = mService
        appVersion = getRequestCode().toString()
        appId = getRequestPrefix()
    }

    /**
     * Takes version and id from the caller instead of the base-class getters, so the suspend
     * functions may send values that differ from what the launched methods send.
     */
    constructor(service: AiPhotoCommonService, appVersion: String, appId: String) : super(service) {
        this.mService = service
        this.service = service
        this.appVersion = appVersion
        this.appId = appId
    }

    /**
     * Any exception from signing, body building or the network call becomes a failed Result;
     * onSuccess and onFailure only run side effects and return that same Result. A success is
     * reported as onPictureDetectTask, not as a face-info callback.
     */
    suspend fun getFaceInfo(
        token: String,
        imageUrls: List<String>,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        // A null signKey is concatenated as the text "null"; with signKey "k" and timestamp 1000
        // the hashed input is "k1000".
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        val imageUrlsArray = JSONArray()
        imageUrls.forEach {
            imageUrlsArray.put(it)
        }
        // A JSONException is only printed, so the request still goes out with whatever keys were
        // added before it.
        try {
            paramsObject.put("imageUrls", imageUrlsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "getFaceInfo paramsObject :${paramsObject}")
        // The media type string parses, so the body is sent as application/json with the JSON text
        // as its content.
        val body =
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                paramsObject.toString()
            )

        // The header arguments go by position: token, timestamp in seconds, package name, version,
        // id, sign, then the true flag and the body.
        service.getFaceInfo(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "requestAiPhotoResult onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onPictureDetectTask(it)
    }.onFailure {
        Log.d(TAG, "requestAiPhotoResult onFailure : $it")
        (listener as AiPhotoCallback?)?.onAiPhotoResultFailure(it)
    }

    /**
     * The body carries only loraId. A failure is reported as onPollRetry, unlike the other suspend
     * functions.
     */
    suspend fun queryAiPhotoModels(
        token: String,
        loraId: String,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        try {
            paramsObject.put("loraId", loraId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "requestAiPhotoResult paramsObject :${paramsObject}")
        val body =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())

        service.queryAiPhotoModels(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "requestAiPhotoResult onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onGetAiPhotoResultSuccess(it)
    }.onFailure {
        Log.d(TAG, "requestAiPhotoResult onFailure : $it")
        (listener as AiPhotoCallback?)?.onPollRetry(it)
    }

    /**
     * The token argument goes in the leading header slot, while deviceToken goes into the body.
     */
    suspend fun createCustomModel(
        token: String,
        level: Int, videoUrl: String,
        deviceToken: String?,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        try {
            paramsObject.put("level", level)
            paramsObject.put("videoUrl", videoUrl)
            // org.json removes the key when the value is null, so a null deviceToken leaves the
            // field out of the body.
            paramsObject.put("deviceToken", deviceToken)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "createCustomModel paramsObject :${paramsObject}")

        val body =
            RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())

        service.createCustomModelTemplate(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "createCustomModel onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onCustomModelSuccess(it)
    }.onFailure {
        Log.d(TAG, "createCustomModel onFailure : $it")
        (listener as AiPhotoCallback?)?.onFaceKeyFailure(it)
    }

    /**
     * Builds the same imageUrls body as getFaceInfo but calls a different endpoint. A success goes
     * to onStringResponse and a failure to onCustomModelFailure.
     */
    suspend fun createPictureDetectTask(
        token: String,
        imageUrls: List<String>,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        val imageUrlsArray = JSONArray()
        imageUrls.forEach {
            imageUrlsArray.put(it)
        }
        try {
            paramsObject.put("imageUrls", imageUrlsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "createPictureDetectTask paramsObject :${paramsObject}")
        val body =
            RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                paramsObject.toString()
            )

        service.createPictureDetectTask(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "createPictureDetectTask onResponse : $it,body:${it.body()}")
        ((listener as AiPhotoCallback?)?.onStringResponse(it))

    }.onFailure {
        Log.d(TAG, "createPictureDetectTask onFailure : $it")
        (listener as AiPhotoCallback?)?.onCustomModelFailure(it)
    }
    /**
     * Signs with CacheUtils.createSign instead of CacheUtils.hash. userid fills the leading header
     * slot, and the token argument becomes deviceToken in the body.
     */
    fun createCustomModel(
        context: Context,
        userid: String?,
        signkey: String?,
        videoUrl: String?,
        level: Int,
        token: String?
    ) {
        getScope().launch {
            val curTime = System.currentTimeMillis() / 1000
            // This call is outside the try block, so any exception it throws escapes the coroutine
            // instead of reaching onFaceKeyFailure.
            val sign = CacheUtils.createSign(signkey + curTime)
            val paramsObject = JSONObject()
            //传的是"videoUrl”字段
            try {
                paramsObject.put("level", level)
                paramsObject.put("videoUrl", videoUrl)
                paramsObject.put("deviceToken", token)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val body: RequestBody =
                RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
            // Only the network call and the listener dispatch are guarded; a Throwable here is
            // reported as onFaceKeyFailure.
            try {
                val response = mService.createCustomModelTemplate(
                    userid, curTime.toString(),
                    context.packageName,
                    getRequestCode().toString(), getRequestPrefix(), sign, true, body
                )
                Log.d(TAG, "requestAiPhoto onResponse : $response,body:${response.body()}")
                (getCallback() as AiPhotoCallback?)?.onCustomModelSuccess(response)
            } catch (error: Throwable) {
                // 处理网络请求错误
                Log.d(TAG, "requestAiPhoto onFailure : $error")
                (getCallback() as AiPhotoCallback?)?.onFaceKeyFailure(error)
            }
        }
    }

    /**
     * The Async helper gets its arguments in a different order from this signature: signKey first,
     * then jobId, this server, userid and context.
     */
    fun queryCustomModels(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            queryCustomModelsAsync(signKey, jobId, this@AiPhotoServer, userid, context)
        }
    }

    /**
     * userid is nullable here, unlike the other query methods, and is passed on unchanged.
     */
    fun queryFaceKeyTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            queryFaceKeyTaskAsync(signKey, jobId, this@AiPhotoServer, userid, context)
        }
    }

    fun queryAiPhotoTask(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            queryAiPhotoTaskAsync(signKey, jobId, this@AiPhotoServer, userid, context)
        }
    }

    fun queryAiPhotoModels(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            queryAiPhotoModelsAsync(signKey, jobId, this@AiPhotoServer, userid, context)
        }
    }

    /**
     * Delegates in the same way as the other query methods; the helper is responsible for signing
     * and for notifying the callback.
     */
    fun queryPictureDetectTask(
        context: Context, userid: String, jobId: String, signKey: String
    ) {
        getScope().launch {
            queryPictureDetectTaskAsync(signKey, jobId, this@AiPhotoServer, userid, context)
        }
    }

    fun getFaceInfo(
        context: Context, userid: String, imageUrls: List<String>, signKey: String
    ) {
        getScope().launch {
            getFaceInfoAsync(signKey, imageUrls, this@AiPhotoServer, userid, context)
        }
    }

    /**
     * A null params map is passed on as is; how it is handled is up to requestFaceKeyTaskAsync.
     */
    fun requestFaceKeyTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        params: HashMap<String, String>?
    ) {
        getScope().launch {
            requestFaceKeyTaskAsync(signkey, imageUrls, params, this@AiPhotoServer, userid, context)
        }
    }

    /**
     * Forwards signkey, imageUrls, userid and context to the Async helper, which builds and sends
     * the request.
     */
    fun createPictureDetectTask(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: List<String>,
        level: Int
    ) {
        getScope().launch {
            createPictureDetectTaskAsync(signkey, imageUrls, this@AiPhotoServer, userid, context)
        }
    }

    /**
     * The whole request runs inside runCatching, so exceptions from signing or JSON building also
     * reach onRequestAiPhotoFailure.
     */
    fun createAiPhotoTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        level: Int,
        loraId: String,
        params: HashMap<String, String>,
        token: String?
    ) {
        getScope().launch {
            runCatching {
                System.currentTimeMillis()
                val curTime = System.currentTimeMillis() / 1000
                val sign = CacheUtils.createSign(signkey + curTime)

                val paramsObject = JSONObject()
                val imageUrlsArray = JSONArray()
                for (url in imageUrls) {
                    imageUrlsArray.put(url)
                }

                // The caller's params are copied first, and a JSONException stops the copy partway
                // but is only printed.
                if (params.size > 0) {
                    try {
                        params.forEach { (key, value) ->
                            paramsObject.put(key, value)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // These keys are written after params, so they replace entries with the same name.
                // For example, params {"loraId":"a"} with loraId "b" sends "b", and a null token
                // removes any "token" entry that params supplied.
                try {
                    paramsObject.put("token", token)
                    paramsObject.put("loraId", loraId)
                    paramsObject.put("imageUrls", imageUrlsArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")
                val body: RequestBody =
                    RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
                // userid fills the leading header slot, and the token value travels only in the
                // body.
                mService.createAiPhotoTask(
                    userid, curTime.toString(),
                    context.packageName,
                    getRequestCode().toString(), getRequestPrefix(), sign, true, body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhoto onResponse : $response,body:${response.body()}")
                (getCallback() as AiPhotoCallback?)?.onAiPhotoResultReceived(response)
            }.onFailure { error ->
                // 处理网络请求错误
                Log.d(TAG, "requestAiPhoto onFailure : $error")
                (getCallback() as AiPhotoCallback?)?.onRequestAiPhotoFailure(error)
            }
        }
    }

    /**
     * Sends level, imageUrls, roopImage and deviceToken. A success goes to
     * onRequestAiPhotoSuccess, and a failure uses the same onRequestAiPhotoFailure as
     * createAiPhotoTask.
     */
    fun createAiPhotoModel(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        level: Int,
        token: String?,
        roopImage: String
    ) {
        getScope().launch {
            runCatching {
                System.currentTimeMillis()
                val curTime = System.currentTimeMillis() / 1000
                val sign = CacheUtils.createSign(signkey + curTime)
                val paramsObject = JSONObject()
                val imageUrlsArray = JSONArray()
                // All four puts share one try block, so a JSONException on an earlier key skips
                // the keys after it.
                try {
                    for (url in imageUrls) {
                        imageUrlsArray.put(url)
                    }
                    paramsObject.put("level", level)
                    paramsObject.put("imageUrls", imageUrlsArray)
                    paramsObject.put("roopImage", roopImage)
                    paramsObject.put("deviceToken", token)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")
                val body: RequestBody =
                    RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString())
                mService.createAiPhotoModel(
                    userid, curTime.toString(),
                    context.packageName,
                    getRequestCode().toString(), getRequestPrefix(), sign, true, body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhoto onResponse : $response,body:${response.body()}")
                (getCallback() as AiPhotoCallback?)?.onRequestAiPhotoSuccess(response)
            }.onFailure { error ->
                // 处理网络请求错误
                Log.d(TAG, "requestAiPhoto onFailure : $error")
                (getCallback() as AiPhotoCallback?)?.onRequestAiPhotoFailure(error)
            }
        }
    }

    /**
     * The body holds only taskId. A success goes to onCancelSuccess and a failure to
     * onCreateModelListFailure.
     */
    fun cancelCustomModel(
        context: Context,
        taskId: String,
        userid: String,
        signKey: String
    ) {
        getScope().launch {
            runCatching {
                val curTime = System.currentTimeMillis() / 1000
                // Uses the same sign-key-plus-seconds input as the other launched methods, so a
                // cancel sent within the same second as another call gets the same sign.
                val sign = CacheUtils.createSign(signKey + curTime)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val body: RequestBody = RequestBody.create(
                    "application/json".toMediaTypeOrNull(), paramsObject.toString()
                )

                mService.cancelCustomModelTemplate(
                    userid, curTime.toString(),
                    context.packageName,
                    getRequestCode().toString(), getRequestPrefix(), sign, true, body
                )
            }.onSuccess { response ->
                Log.d(TAG, "cancelCustomModel onResponse : $response,body:${response.body()}")
                (getCallback() as AiPhotoCallback?)?.onCancelSuccess(response)
            }.onFailure { error ->
                // 处理网络请求错误
                Log.d(TAG, "cancelCustomModel onFailure : $error")
                (getCallback() as AiPhotoCallback?)?.onCreateModelListFailure(error)
            }
        }
    }

    /**
     * Stores the listener through setCallback, which the launched methods read back with
     * getCallback(). Passing null clears it, and later results are then dropped by the safe calls.
     */
    fun setListener(listener: AiPhotoCallback?) {
        setCallback(listener)
    }

    companion object {
        /**
         * Tag used for every Log.d line in this class.
         */
        private const val TAG = "AiPhotoServer"
    }
}
