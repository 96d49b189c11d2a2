/*
 * Turns caller requests for image-to-video, text-to-video, HD-enhance and picture-detect jobs into
 * signed JSON calls on a FaceFusionAigcApi service. Public methods start a coroutine on scope and
 * pass their arguments on to a suspend request helper. The caller's userid is forwarded as the
 * access token and signkey as the origin of the signature. The private helpers here stamp the
 * request with the current time in seconds, sign origin plus that time, and post a small JSON body
 * along with appId, appKey and the package name. They report the response or the thrown error
 * through mCallback cast to AiTaskListener, and service, appId and appKey are shared by every
 * call, so a constructor must set them first.
 */
package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils
import kotlinx.coroutines.launch

/**
 * Entry points for image-to-video, text-to-video, picture-detect and HD-enhance jobs. Each method
 * launches a coroutine on scope and returns at once, so the caller gets no result. Outcomes
 * reach the listener, and this server is passed to every request helper.
 */
open class Image2VideoServer : AiFaceServer {
    /**
     * Set only by the first constructor; after the second constructor these lateinit fields stay
     * unset, and reading either one throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    private lateinit var mService: FaceFusionAigcApi
    /**
     * The service every request in this class calls; both constructors set it, and the first one
     * stores the same instance as mService.
     */
    internal lateinit var service: FaceFusionAigcApi
    /**
     * Defaults come from the inherited values id and FaceFusionVersion, and only the second
     * constructor replaces them. Both are sent with each request, appId as its decimal string.
     */
    internal var appId: Int = id
    internal var appKey: String = FaceFusionVersion

    /**
     * Keeps the inherited appId and appKey defaults and stores one service under both mService and
     * service.
     */
    constructor(mContext: Context, mService: FaceFusionAigcApi) : super(mContext, mService) {
        this.mContext = mContext
        this.mService = mService
        this.service = mService
    }

    /**
     * Takes explicit app credentials and leaves mContext and mService unset.
     */
    constructor(service: FaceFusionAigcApi, appId: Int, appKey: String) : super(service) {
        this.service = service
        this.appId = appId
        this.appKey = appKey
    }
    /**
     * Cancels a text-to-video job by id and reports through cancelAIGCSuccess or
     * cancelAIGCFailure. mCallback must be null or an AiTaskListener; when it is null the outcome
     * is only logged.
     */
    private suspend fun requestCancelText2VideoTask(
        origin: String?,
        taskId: String,
        accessToken: String?,
        baseContext: Context
    ) {
        // Any exception thrown while building or sending the request becomes a failure. A returned
        // response counts as success whatever its body holds, and that body is only logged here.
        runCatching {
            // Seconds, not milliseconds: the same value is signed and sent as the timestamp
            // argument, so the two match. With origin k and a time of 1700000 seconds the signed
            // string is k1700000. A null origin signs null1700000, because Kotlin's plus on a
            // nullable string turns null into the text null.
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            // If a put throws, the error is only printed, and the body goes out with the keys
            // added before it.
            try {
                paramsObject.put("taskId", taskId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "cancelText2VideoTask paramsObject :$paramsObject")

            val body =
                paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
            // Positional arguments: access token, timestamp string, package name, appId as text,
            // appKey, signature, a fixed true flag, then the JSON body.
            service.cancelText2VideoTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelText2VideoTask onResponse : $body1,body:${body1.body()}")
            (mCallback as AiTaskListener?)?.cancelAIGCSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelText2VideoTask onFailure : $t")
            (mCallback as AiTaskListener?)?.cancelAIGCFailure(t)
        }
    }

    /**
     * Same flow as requestCancelText2VideoTask, but against cancelVideoHdTask. It reports through
     * cancelHdTaskSuccess and cancelHdTaskFailure, so HD cancels reach the listener apart from the
     * other cancels.
     */
    private suspend fun requestCancelVideoHdTask(
        origin: String?,
        taskId: String,
        accessToken: String?,
        baseContext: Context
    ) {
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
                paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
            service.cancelVideoHdTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelVideoHdTask onResponse : $body1,body:${body1.body()}")
            (mCallback as AiTaskListener?)?.cancelHdTaskSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelVideoHdTask onFailure : $t")
            (mCallback as AiTaskListener?)?.cancelHdTaskFailure(t)
        }
    }

    /**
     * Creates an image-to-video job through createImage2Video and reports through
     * requestAIGCSuccess or requestAIGCFailure. The signing and body flow match the cancel
     * helpers.
     */
    private suspend fun requestAiPhoto(
        origin: String?,
        poseSequenceId: String,
        imageKey: String,
        level: Int,
        deviceToken: String?,
        videoRatio: String,
        specialPic: Boolean,
        audioKey: String?,
        ifTest: Boolean,
        accessToken: String?,
        baseContext: Context
    ) {
        runCatching {
            val startStamp = System.currentTimeMillis()
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            try {
                paramsObject.put("poseSequenceId", poseSequenceId)
                paramsObject.put("imageKey", imageKey)
                paramsObject.put("level", level)
                paramsObject.put("deviceToken", deviceToken)
                paramsObject.put("videoRatio", videoRatio)
                paramsObject.put("specialPic", specialPic)
                // audioKey is left out of the body when it is null or empty rather than sent
                // blank.
                if (!audioKey.isNullOrEmpty())
                  paramsObject.put("audioKey", audioKey)
                // ifTest is sent only when true; false adds no key at all.
                if (ifTest)
                  paramsObject.put("ifTest", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")

            val body =
                paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
            service.createImage2Video(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "requestAiPhoto onResponse : $body1,body:${body1.body()}")
            (mCallback as AiTaskListener?)?.requestAIGCSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "requestAiPhoto onFailure : $t")
            (mCallback as AiTaskListener?)?.requestAIGCFailure(t)
        }
    }
    companion object {
        /**
         * Log tag for every Log.d call in this class.
         */
        private const val TAG = "Image2VideoServer"
    }

    fun createAiVideoLtxTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        @ImUserLevel userLevel: Int,
        effectType: Int?
    ) {
        // The launched job is not returned, so callers can neither await nor cancel it here;
        // results arrive only through the listener.
        scope.launch {
            requestAiVideoLtxTask(
                context,
                signkey,
                userid,
                imageUrls,
                userLevel,
                effectType
            )
        }
    }

    /**
     * Looks up an LTX job by jobId; the helper takes signKey first and context last.
     */
    fun queryAiVideoLtxTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            requestQueryAiVideoLtxTask(
                signKey,
                jobId,
                userid,
                context
            )
        }
    }

    /**
     * Unlike createAiVideoLtxTask, this passes context last and userid after effectType.
     */
    fun createGXAiVideoTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        userLevel: Int,
        effectType: Int?
    ) {
        scope.launch {
            requestGXAiVideoTask(
                signkey,
                imageUrls,
                userLevel,
                effectType,
                userid,
                context
            )
        }
    }

    /**
     * Polls a GX job by jobId with the same argument order as queryAiVideoLtxTask.
     */
    fun queryGXAiVideoTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            requestQueryGXAiVideoTask(
                signKey,
                jobId,
                userid,
                context
            )
        }
    }

    /**
     * Cancels a GX task through cancelBeatImage2VideoTask and signs with CacheUtils.sign rather
     * than generateSign. It reports through the same cancelAIGC callbacks as cancelAiPhotoTask and
     * cancelText2VideoTask, so a listener can't tell from the callback which kind of job was
     * cancelled.
     */
    fun cancelGXAiVideoTask(context: Context, userid: String?, signkey: String?, taskId : String) {

        scope.launch {
            runCatching {

                val currentTimeMillis = System.currentTimeMillis() / 1000
                // The seconds timestamp is signed together with signkey; a null signkey
                // contributes the text null.
                val sign = CacheUtils.sign(signkey + currentTimeMillis)

                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, "cancelGXAiVideoP2VTask paramsObject :$paramsObject")

                val body = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

                // userid fills the access-token slot, as in every other request here.
                service.cancelBeatImage2VideoTask(
                    userid,
                    currentTimeMillis.toString(),
                    context.packageName,
                    appId.toString(),
                    appKey,
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "cancelGXAiVideoP2VTask onResponse : $response" + ",body:" + response.body())
                (mCallback as AiTaskListener?)?.cancelAIGCSuccess(response)
            }.onFailure { t ->
                Log.d(TAG, "cancelGXAiVideoP2VTask onFailure : $t")
                (mCallback as AiTaskListener?)?.cancelAIGCFailure(t)
            }
        }

    }


    fun createPictureDetectTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrl: String,
        userLevel: Int = 0
    ) {
        scope.launch {
            requestPictureDetectTask(
                signkey,
                imageUrl,
                userid,
                context
            )
        }
    }


    fun createAiPhotoTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrl: String,
        @ImUserLevel userLevel: Int = 0,
        poseSequenceId: String,
        deviceToken: String?,
        videoRatio: String,
        ifTest: Boolean = false,
        enhance: Boolean = false,
        prompt: String? = null,
    ) {
        // Arguments map by position onto requestAiPhoto: userLevel becomes level, enhance becomes
        // specialPic and prompt becomes audioKey. So a null or empty prompt leaves audioKey out of
        // the body.
        scope.launch {
            requestAiPhoto(
                signkey,
                poseSequenceId,
                imageUrl,
                userLevel,
                deviceToken,
                videoRatio,
                enhance,
                prompt,
                ifTest,
                userid,
                context
            )
        }
    }

    /** 新的图生视频接口*/
    fun createAiPhotoTaskV2(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        @ImUserLevel userLevel: Int,
        poseSequenceId: String?,
        effectType: Int?,
        deviceToken: String?,
        ifTest: Boolean,
        duration: Int?,
        prompt: String?,
        enhance: Boolean?,
        extParams: HashMap<String, String>?
    ) {
        // The helper's order differs from this method's parameters: deviceToken, effectType and
        // poseSequenceId come before ifTest, duration, prompt, enhance and extParams.
        scope.launch {
            requestAiPhotoTaskV2(
                context,
                signkey,
                userid,
                imageUrls,
                userLevel,
                deviceToken,
                effectType,
                poseSequenceId,
                ifTest,
                duration,
                prompt,
                enhance,
                extParams
            )
        }
    }

    /** 图生视频pixverse接口*/
    fun createAiPhotoTaskV3(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        @ImUserLevel userLevel: Int,
        pixVerseId: String,
        deviceToken: String?,
        ifTest: Boolean,
        duration: Int?,
        prompt: String?,
        enhance: Boolean?,
        extParams: HashMap<String, String>?
    ) {
        // In the helper's positional order, pixVerseId follows deviceToken and ifTest moves to
        // after enhance.
        scope.launch {
            requestAiPhotoTaskV3(
                context,
                signkey,
                userid,
                imageUrls,
                userLevel,
                deviceToken,
                pixVerseId,
                duration,
                prompt,
                enhance,
                ifTest,
                extParams
            )
        }
    }

    /**
     * In the helper call, ifTest goes between jobId and userid.
     */
    fun queryAiPhotoTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?,
        ifTest: Boolean
    ) {
        scope.launch {
            requestQueryAiPhotoTask(
                signKey,
                jobId,
                ifTest,
                userid,
                context
            )
        }
    }

    /**
     * Same request shape as cancelGXAiVideoTask, but posted to cancelImage2Video.
     */
    fun cancelAiPhotoTask(context: Context, userid: String?, signkey: String?, taskId : String) {

        scope.launch {
            runCatching {

                val currentTimeMillis = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + currentTimeMillis)

                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", taskId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")

                val body = paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

                service.cancelImage2Video(
                    userid,
                    currentTimeMillis.toString(),
                    context.packageName,
                    appId.toString(),
                    appKey,
                    sign,
                    true,
                    body
                )
            }.onSuccess { response ->
                Log.d(TAG, "cancelAiPhotoTask onResponse : $response" + ",body:" + response.body())
                (mCallback as AiTaskListener?)?.cancelAIGCSuccess(response)
            }.onFailure { t ->
                Log.d(TAG, "cancelAiPhotoTask onFailure : $t")
                (mCallback as AiTaskListener?)?.cancelAIGCFailure(t)
            }
        }

    }

    /** image 2 video  HD video*/
    fun createVideoHdTaskVidu(
        context: Context,
        userid: String?,
        signkey: String?,
        taskId: String,
        @ImUserLevel userLevel: Int,
        deviceToken: String?,
        ifTest: Boolean,
        extParams: HashMap<String, String>?
    ) {
        // Starts an HD job from an existing taskId rather than from a video path or URL.
        scope.launch {
            requestVideoHdTaskVidu(
                signkey,
                taskId,
                userLevel,
                deviceToken,
                ifTest,
                extParams,
                userid,
                context
            )
        }
    }

    /**vidu极速版任务*/
    fun createText2VideoTaskVidu(
        context: Context,
        userid: String?,
        signkey: String?,
        prompt: String,
        styleName: String,
        @ImUserLevel userLevel: Int,
        ratio: String,
        ifTest: Boolean,
        duration: Int,
        deviceToken: String?,
        enhance: Boolean,
        extParams: HashMap<String, String>?
    ) {
        // Results of the launched job reach the listener only, like every other entry point here.
        scope.launch {
            // The helper takes userLevel and deviceToken before duration and prompt. The order
            // differs from this method's parameters, so match it by position.
            requestText2VideoTaskVidu(
                signkey,
                userLevel,
                deviceToken,
                duration,
                prompt,
                enhance,
                styleName,
                ratio,
                ifTest,
                extParams,
                userid,
                context
            )
        }
    }

    /**查询vidu极速版任务状态*/
    fun queryText2VideoTask(
        context: Context, userid: String?, jobId: String, signKey: String?, ifTest: Boolean
    ) {
        // Polls a text-to-video job; ifTest sits between jobId and userid, as in queryAiPhotoTask.
        scope.launch {
            requestQueryText2VideoTask(
                signKey, jobId, ifTest, userid, context
            )
        }
    }

    /**取消vidu极速版任务状态*/
    fun cancelText2VideoTask(
        context: Context, userid: String?, signkey: String?, taskId: String
    ) {
        // Routes to requestCancelText2VideoTask, whose outcome arrives through cancelAIGCSuccess
        // or cancelAIGCFailure.
        scope.launch {
            requestCancelText2VideoTask(
                signkey, taskId, userid, context
            )
        }
    }

    /**创建画质增强任务*/
    fun createVideoHdTask(
        context: Context,
        userid: String?,
        signkey: String?,
        videoLocalPath: String,
        videoUrl: String,
        @ImUserLevel userLevel: Int,
        width: Int,
        height: Int,
        duration: Int,
        deviceToken: String?,
        ifTest: Boolean,
        extParams: HashMap<String, String>?
    ) {
        // In the helper's order videoLocalPath comes first and duration precedes width and height,
        // unlike this method's parameters.
        scope.launch {
            requestVideoHdTask(
                videoLocalPath,
                signkey,
                videoUrl,
                duration,
                width,
                height,
                userLevel,
                deviceToken,
                ifTest,
                extParams,
                userid,
                context
            )
        }
    }

    fun queryVideoHdTask(
        context: Context, userid: String?, jobId: String, signKey: String?, ifTest: Boolean
    ) {
        // Polls an HD job by jobId; the result comes only through the listener.
        scope.launch {
            requestQueryVideoHdTask(
                signKey, jobId, ifTest, userid, context
            )
        }
    }

    fun cancelVideoHdTask(
        context: Context, userid: String?, signkey: String?, taskId: String
    ) {
        // Routes to requestCancelVideoHdTask, whose callbacks are cancelHdTaskSuccess and
        // cancelHdTaskFailure.
        scope.launch {
            requestCancelVideoHdTask(
                signkey, taskId, userid, context
            )
        }
    }

}
