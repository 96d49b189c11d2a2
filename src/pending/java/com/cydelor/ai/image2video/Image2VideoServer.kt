package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.AiService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils
import com.cydelor.ai.base.Image2VideoApi
import kotlinx.coroutines.launch

/**
 * Entry points for image-to-video, text-to-video, picture-detect and HD-enhance jobs. Each method
 * launches a coroutine on getScope() and returns at once, so the caller gets no result. Outcomes
 * reach the listener, and this server is passed to every request helper.
 */
open class Image2VideoServer : AiFaceServer<Image2VideoApi> {
    private lateinit var mContext: Context
    private lateinit var mService: Image2VideoApi
    private lateinit var service: AiService
    private var appId: Int = 0
    private var appKey: String = ""

    constructor(mContext: Context, mService: Image2VideoApi) : super(mContext, mService) {
        this.mContext = mContext
        this.mService = mService
    }

    constructor(service: AiService, appId: Int, appKey: String) : super() {
        this.service = service
        this.appId = appId
        this.appKey = appKey
    }
    private suspend fun requestCancelText2VideoTask(
        origin: String,
        taskId: String,
        accessToken: String,
        baseContext: Context
    ) {
        // Any exception thrown in this block, including one from the service call, reaches
        // onFailure rather than the caller.
        runCatching {
            // Seconds, not milliseconds: the same value is signed and sent as the timestamp
            // header, so both must come from this one read, e.g. 1234567 ms gives "1234".
            val currentTIme = System.currentTimeMillis() / 1000
            // The signed text is origin followed by the seconds value, e.g. origin "abc" at 1234 s
            // signs "abc1234".
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            // A JSONException here only logs, so the request is still sent with whatever fields
            // were added before it.
            try {
                paramsObject.put("taskId", taskId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "cancelText2VideoTask paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.cancelText2VideoTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelText2VideoTask onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onCancelText2VideoTaskSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelText2VideoTask onFailure : $t")
            (c() as AiTaskListener?)?.onCancelText2VideoTaskFailure(t)
        }
    }

    private suspend fun requestCancelVideoHdTask(
        origin: String,
        taskId: String,
        accessToken: String,
        baseContext: Context
    ) {
        // Same flow as the text-to-video cancel, but against the HD cancel endpoint and callbacks.
        runCatching {
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            try {
                paramsObject.put("taskId", taskId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "cancelVideoHdTask paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.cancelVideoHdTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelVideoHdTask onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onCancelVideoHdTaskSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelVideoHdTask onFailure : $t")
            (c() as AiTaskListener?)?.onCancelVideoHdTaskFailure(t)
        }
    }

    /**
     * Builds the image-to-video create request; the result or error goes only to the listener
     * callbacks, never returned.
     */
    private suspend fun requestAiPhoto(
        origin: String,
        poseSequenceId: String,
        imageKey: String,
        level: Int,
        deviceToken: String,
        videoRatio: String,
        specialPic: Boolean,
        audioKey: String?,
        ifTest: Boolean,
        accessToken: String,
        baseContext: Context
    ) {
        runCatching {
            val startStamp = System.currentTimeMillis()
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            // A failing put stops the remaining puts, so fields after it are left out of the body.
            try {
                paramsObject.put("poseSequenceId", poseSequenceId)
                paramsObject.put("imageKey", imageKey)
                paramsObject.put("level", level)
                paramsObject.put("deviceToken", deviceToken)
                paramsObject.put("videoRatio", videoRatio)
                paramsObject.put("specialPic", specialPic)
                // audioKey is omitted entirely when null or empty, never sent as an empty value.
                if (!audioKey.isNullOrEmpty())
                  paramsObject.put("audioKey", audioKey)
                // ifTest is only ever sent as true; false is expressed by leaving the key out.
                if (ifTest)
                  paramsObject.put("ifTest", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.createImage2Video(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "requestAiPhoto onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onRequestAiPhotoSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "requestAiPhoto onFailure : $t")
            (c() as AiTaskListener?)?.onRequestAiPhotoFailure(t)
        }
    }
    companion object {
        private const val TAG = "Image2VideoServer"
    }

    fun createAiVideoLtxTask(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: MutableList<String>,
        @ImUserLevel userLevel: Int,
        effectType: Int?
    ) {
        // The coroutine starts after this method returns, so the task may not be sent yet when the
        // caller continues.
        getScope().launch {
            requestAiVideoLtxTask(
                signkey,
                imageUrls,
                userLevel,
                effectType,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun queryAiVideoLtxTask(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            requestQueryAiVideoLtxTask(
                signKey,
                jobId,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun createGXAiVideoTask(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: MutableList<String>,
        userLevel: Int,
        effectType: Int?
    ) {
        getScope().launch {
            requestGXAiVideoTask(
                signkey,
                imageUrls,
                userLevel,
                effectType,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun queryGXAiVideoTask(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String
    ) {
        getScope().launch {
            requestQueryGXAiVideoTask(
                signKey,
                jobId,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun cancelGXAiVideoTask(context: Context, userid: String, signkey: String, taskId : String) {

        getScope().launch {
            // runCatching turns any throw from signing, body building or the service call into
            // onCancelFailure, so nothing thrown here escapes the coroutine.
            runCatching {

                // The timestamp is in seconds, not milliseconds. The same value is both signed and
                // sent as the timestamp argument, so both must come from this one reading. For
                // example, 123456789 ms gives 123456, and the signed string is signkey + "123456".
                val currentTimeMillis = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + currentTimeMillis)

                val paramsObject = JSONObject()
                // If put fails, the request is still sent, with an empty "{}" body.
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, "cancelGXAiVideoP2VTask paramsObject :$paramsObject")

                val body = RequestBody.create(
                    MediaType.parse("application/json"),
                    paramsObject.toString()
                )

                // onSuccess means only that this call returned. A non-2xx status still goes to
                // onCancelResponse, and the listener must judge it. The listener must be an
                // AiTaskListener or null; null skips the callback.
                mService.cancelBeatImage2VideoTask(
                    userid,
                    currentTimeMillis.toString(),
                    context.packageName,
                    getAppId().toString(),
                    getAppKey(),
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "cancelGXAiVideoP2VTask onResponse : $response" + ",body:" + response.body())
                (getListener() as AiTaskListener?)?.onCancelResponse(response)
            }.onFailure { t ->
                Log.d(TAG, "cancelGXAiVideoP2VTask onFailure : $t")
                (getListener() as AiTaskListener?)?.onCancelFailure(t)
            }
        }

    }


    fun createPictureDetectTask(
        context: Context,
        userid: String,
        signkey: String,
        imageUrl: String,
        userLevel: Int = 0
    ) {
        getScope().launch {
            requestPictureDetectTask(
                signkey,
                imageUrl,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }


    fun createAiPhotoTask(
        context: Context,
        userid: String,
        signkey: String,
        imageUrl: String,
        @ImUserLevel userLevel: Int = 0,
        poseSequenceId: String,
        deviceToken: String,
        videoRatio: String,
        ifTest: Boolean = false,
        enhance: Boolean = false,
        prompt: String? = null,
    ) {
        getScope().launch {
            // The helper takes poseSequenceId before imageUrl, unlike this method's own order.
            // These arguments are positional, so keep them in the helper's order.
            requestAiPhotoTask(
                signkey,
                poseSequenceId,
                imageUrl,
                userLevel,
                deviceToken,
                videoRatio,
                enhance,
                prompt,
                ifTest,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    /** 新的图生视频接口*/
    fun createAiPhotoTaskV2(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: MutableList<String>,
        @ImUserLevel userLevel: Int,
        poseSequenceId: String?,
        effectType: Int?,
        deviceToken: String,
        ifTest: Boolean,
        duration: Int?,
        prompt: String?,
        enhance: Boolean?,
        extParams: HashMap<String, String>?
    ) {
        getScope().launch {
            // deviceToken, effectType and poseSequenceId follow userLevel here, not this method's
            // parameter order. Keep the positional order when adding arguments.
            requestAiPhotoTaskV2(
                signkey,
                imageUrls,
                userLevel,
                deviceToken,
                effectType,
                poseSequenceId,
                duration,
                prompt,
                enhance,
                ifTest,
                extParams,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    /** 图生视频pixverse接口*/
    fun createAiPhotoTaskV3(
        context: Context,
        userid: String,
        signkey: String,
        imageUrls: MutableList<String>,
        @ImUserLevel userLevel: Int,
        pixVerseId: String,
        deviceToken: String,
        ifTest: Boolean,
        duration: Int?,
        prompt: String?,
        enhance: Boolean?,
        extParams: HashMap<String, String>?
    ) {
        getScope().launch {
            // pixVerseId goes after deviceToken, in the place poseSequenceId and effectType take
            // in createAiPhotoTaskV2.
            requestAiPhotoTaskV3(
                signkey,
                imageUrls,
                userLevel,
                deviceToken,
                pixVerseId,
                duration,
                prompt,
                enhance,
                ifTest,
                extParams,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun queryAiPhotoTask(
        context: Context,
        userid: String,
        jobId: String,
        signKey: String,
        ifTest: Boolean
    ) {
        getScope().launch {
            requestQueryAiPhotoTask(
                signKey,
                jobId,
                ifTest,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun cancelAiPhotoTask(context: Context, userid: String, signkey: String, taskId : String) {

        getScope().launch {
            runCatching {

                // The timestamp is in seconds and is shared by the signature and the timestamp
                // argument, as in cancelGXAiVideoTask.
                val currentTimeMillis = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + currentTimeMillis)

                val paramsObject = JSONObject()
                try {
                    // If put fails, the cancel request is sent with an empty "{}" body.
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")

                val body = RequestBody.create(
                    MediaType.parse("application/json"),
                    paramsObject.toString()
                )

                // Any response, whatever its status, goes to onCancelResponse. Only a thrown error
                // goes to onCancelFailure.
                mService.cancelImage2Video(
                    userid,
                    currentTimeMillis.toString(),
                    context.packageName,
                    getAppId().toString(),
                    getAppKey(),
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "cancelAiPhotoTask onResponse : $response" + ",body:" + response.body())
                (getListener() as AiTaskListener?)?.onCancelResponse(response)
            }.onFailure { t ->
                Log.d(TAG, "cancelAiPhotoTask onFailure : $t")
                (getListener() as AiTaskListener?)?.onCancelFailure(t)
            }
        }

    }

    /** image 2 video  HD video*/
    fun createVideoHdTaskVidu(
        context: Context,
        userid: String,
        signkey: String,
        taskId: String,
        @ImUserLevel userLevel: Int,
        deviceToken: String,
        ifTest: Boolean,
        extParams: HashMap<String, String>?
    ) {
        getScope().launch {
            requestVideoHdTaskVidu(
                signkey,
                taskId,
                userLevel,
                deviceToken,
                ifTest,
                extParams,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    /**vidu极速版任务*/
    fun createText2VideoTaskVidu(
        context: Context,
        userid: String,
        signkey: String,
        prompt: String,
        styleName: String,
        @ImUserLevel userLevel: Int,
        ratio: String,
        ifTest: Boolean,
        duration: Int,
        deviceToken: String,
        enhance: Boolean,
        extParams: HashMap<String, String>?
    ) {
        getScope().launch {
            // The helper takes duration and deviceToken before userLevel and prompt. The order
            // differs from this method's parameters, so match it by position.
            requestText2VideoTaskVidu(
                signkey,
                duration,
                deviceToken,
                userLevel,
                prompt,
                ifTest,
                styleName,
                ratio,
                enhance,
                extParams,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    /**查询vidu极速版任务状态*/
    fun queryText2VideoTask(
        context: Context, userid: String, jobId: String, signKey: String, ifTest: Boolean
    ) {
        getScope().launch {
            requestQueryText2VideoTask(
                signKey, jobId, ifTest, this@Image2VideoServer, userid, context
            )
        }
    }

    /**取消vidu极速版任务状态*/
    fun cancelText2VideoTask(
        context: Context, userid: String, signkey: String, taskId: String
    ) {
        getScope().launch {
            // Unlike cancelAiPhotoTask and cancelGXAiVideoTask, signing, building the body and
            // calling the listener are left to the helper.
            requestCancelText2VideoTask(
                signkey, taskId, this@Image2VideoServer, userid, context
            )
        }
    }

    /**创建画质增强任务*/
    fun createVideoHdTask(
        context: Context,
        userid: String,
        signkey: String,
        videoLocalPath: String,
        videoUrl: String,
        @ImUserLevel userLevel: Int,
        width: Int,
        height: Int,
        duration: Int,
        deviceToken: String,
        ifTest: Boolean,
        extParams: HashMap<String, String>?
    ) {
        getScope().launch {
            // videoLocalPath comes first, ahead of signkey, unlike the other create helpers.
            requestVideoHdTask(
                videoLocalPath,
                signkey,
                videoUrl,
                width,
                height,
                duration,
                userLevel,
                deviceToken,
                ifTest,
                extParams,
                this@Image2VideoServer,
                userid,
                context
            )
        }
    }

    fun queryVideoHdTask(
        context: Context, userid: String, jobId: String, signKey: String, ifTest: Boolean
    ) {
        getScope().launch {
            requestQueryVideoHdTask(
                signKey, jobId, ifTest, this@Image2VideoServer, userid, context
            )
        }
    }

    fun cancelVideoHdTask(
        context: Context, userid: String, signkey: String, taskId: String
    ) {
        getScope().launch {
            // Signing and listener callbacks for this cancel are handled inside the helper, not in
            // this class.
            requestCancelVideoHdTask(
                signkey, taskId, this@Image2VideoServer, userid, context
            )
        }
    }

}
