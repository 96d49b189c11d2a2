/*
 * Runs one AI photo model-creation job as a BaseTask, driven by AiPhotoServer callbacks and a
 * Handler message loop. start checks the images and face key, registers the task as the server
 * listener and asks the server to create a model. uploadFaceImageSuccess sends the same request
 * once it has matched remote URLs to local images. When the create reply carries a job id, the
 * task moves to state 4 and queues two Handler messages: MSG_PROGRESS animates the progress bar
 * toward maxProgress, and MSG_POLL queries the job status until it succeeds, fails or passes the
 * two-hour timeout. Every error goes through handleError, which either queues a short poll retry
 * or reports the error and calls finish to clear shared state.
 */
package com.cydelor.ai.photo

import android.content.Context
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.*
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import ib.CacheUtils
import listener.*
import retrofit2.Response

/**
 * This is also the AiPhotoCallback the server reports to. Most overrides near the end are empty,
 * so only the upload, model-request, status-poll and poll-retry callbacks change the task.
 */
class AiPhotoTaskListener(mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    /**
     * Set only by configure, and used by start, queryResult and finish, so configure must run
     * before start or the lateinit access throws.
     */
    private lateinit var mService: AiPhotoServer

    private val appContext: Context = mContext
    /**
     * Progress ceiling for the animated bar: 90 by default, raised to 95 by configure. It also
     * divides pollDelayMs to pace each progress step.
     */
    private var maxProgress = 90
    /**
     * Two hours, 2 * 60 * 60 * 1000 = 7,200,000 ms, measured from startTimeMs each time a poll
     * message fires.
     */
    private val timeoutMs = 2 * 60 * 60 * 1000L
    private var startTimeMs: Long = 0
    /**
     * Holds one entry per input image, in imagePaths order. The second value stays null until an
     * uploaded URL is assigned to it.
     */
    private val uploadedImages = mutableListOf<Pair<String, String?>>()  // localPath, remoteUrl
    private var uploadStep: Int = 0
    private var pollCount: Int = 0
    /**
     * Both the delay before each poll and the estimate reported to the listener. It is zero until
     * a job is accepted or a poll retry sets it to 10000 ms.
     */
    private var pollDelayMs: Long = 0
    private var savedProgress = 0f
    /**
     * When true, progress and poll messages are stored as pending runnables instead of running at
     * once.
     */
    private var deferred: Boolean = false
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null
    private var faceKey: String? = null
    private var uploading = false
    /**
     * Receives the new state and this task whenever finish, cancel, an upload or an accepted job
     * changes the state.
     */
    var onStateChanged: ((Int, AiPhotoTaskListener) -> Unit)? = null

    /**
     * Stores the server and the request values that start and queryResult send, and raises
     * maxProgress to 95. It does not register the listener; start does that.
     */
    fun configure(
        service: AiPhotoServer,
        templateId: String?,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String
    ) {
        this.mService = service
        this.templateId = templateId
        this.userId = userid
        this.userLevel = userLevel
        this.maxProgress = 95
        this.signKey = signKey
        this.token = token
    }

    override fun finish() {
        // State 8 marks a task already torn down, so a second finish from a late callback or error
        // neither clears nor notifies again.
        if (state == 8) {
            return
        }
        // Dropping every queued message stops both the progress animation and polling before the
        // server listener is cleared.
        handler.removeCallbacksAndMessages(null)
        pendingPollTask = null
        pendingProgressTask = null
        mService.setListener(null)
        resultUrl = null
        state = 8
        onStateChanged?.invoke(state, this)
        uploadedImages.clear()
        uploadedFiles.clear()
        startTimeMs = 0
        pollCount = 0
        uploadStep = 0
    }

    override fun cancel() {
        // Stops queued progress and poll messages but leaves the server listener attached. The
        // state only rises to 7, so a task already at 8 is not moved back.
        handler.removeCallbacksAndMessages(null)
        if (state < 7) {
            state = 7
            onStateChanged?.invoke(state, this)
        }
    }

    /**
     * Keeps the poll delay and the estimate shown to the listener equal, since both come from one
     * value.
     */
    private fun updateEstimateMs(value: Long) {
        pollDelayMs = value
        listener?.onEstimate(pollDelayMs)
    }

    private fun queryResult() {
        // Polling needs the user and template. Without them this poll does nothing, and no further
        // poll is queued, because only the status callbacks reschedule it.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(templateId)) {
            return
        }
        token?.let {
            // Sends the job id taken from the accepted create reply.
            mService.queryAiPhotoModels(appContext, templateId!!, jobId!!, it)
        }
    }

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Only a task at state 0 or below can start; any higher state means a run is under way or
        // has ended.
        if (state > 0) return
        var images = aiFaceRequestParam.imagePaths
        val faceKey = aiFaceRequestParam.faceKey
        if (images.isNullOrEmpty() || faceKey.isNullOrEmpty()) {
            // Both images and a face key are required. The error path reports 31802 and finishes
            // the task.
            handleError(31802, "invalid parameter")
            return
        }

        this.faceKey = faceKey
        this.uploading = false
        imagePaths.clear()
        imagePaths.addAll(images)
        uploadedImages.clear()
        // Seeds one pending pair per local path so that upload results can be matched in order.
        for (path in imagePaths) uploadedImages.add(Pair(path, null))
        // The listener is registered before the request so that its reply reaches this task's
        // callbacks.
        mService.setListener(this)
        uploadedFiles.clear()
        mService.createAiPhotoModel(
            appContext,
            templateId,
            signKey,
            imagePaths,
            userLevel,
            token,
            faceKey ?: ""
        )
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_PROGRESS -> {
                // While deferred, only the latest progress step is kept; each new message replaces
                // the earlier runnable.
                if (deferred) {
                    pendingProgressTask = Runnable { advanceProgress() }
                } else {
                    advanceProgress()
                }
            }

            MSG_POLL -> {
                // Example: polling 7,200,001 ms after the job was accepted exceeds timeoutMs. The
                // task is cancelled, then reported with 32900, which finishes it.
                if (System.currentTimeMillis() - startTimeMs > timeoutMs) {
                    cancel()
                    handleError(32900, "timeout")
                    return
                }
                if (deferred) {
                    pendingPollTask = Runnable { queryResult() }
                } else {
                    queryResult()
                }
            }
        }
    }

    /**
     * Adds 0.2 per step and queues itself again. With pollDelayMs 10000 and maxProgress 95,
     * integer division gives 10000 / 95 = 105, then 105 / 5 = 21 ms, so 475 steps reach 95 in
     * about 10 seconds.
     */
    private fun advanceProgress() {
        progress += 0.2f
        listener?.onProgress(progress)
        if (progress < maxProgress) {
            // Stops rescheduling once progress reaches maxProgress; only a success status then
            // sets it to 100.
            handler.sendEmptyMessageDelayed(MSG_PROGRESS, pollDelayMs / maxProgress / 5)
        }
    }

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            if (body.code == 200 && body.urls.isNotEmpty()) {
                // Each returned URL goes to the first image still lacking one, so URLs are matched
                // in list order. Extra URLs are dropped, and unmatched images keep null.
                for (url in body.urls) {
                    for (i in uploadedImages.indices) {
                        if (TextUtils.isEmpty(uploadedImages[i].second)) {
                            val localPath = uploadedImages[i].first
                            uploadedImages[i] = Pair(localPath, url)
                            // Caches the URL under its local path together with the current time.
                            CacheUtils.save(
                                appContext,
                                localPath,
                                CacheData(url, localPath, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }
                // State 3 marks the upload as done before the model request is sent.
                state = 3
                onStateChanged?.invoke(state, this)
                listener?.let {
                    val filePaths =
                        buildList { for (file in uploadedFiles) add(file.absolutePath) }
                    // remoteUrls keeps nulls for images that got no URL, so its indices line up
                    // with imagePaths.
                    val remoteUrls = buildList { for (pair in uploadedImages) add(pair.second) }
                    it.onImagesUploaded(imagePaths, filePaths, remoteUrls)
                }
                mService.createAiPhotoModel(
                    appContext,
                    templateId,
                    signKey,
                    imagePaths,
                    userLevel,
                    token,
                    faceKey ?: ""
                )
            } else {
                val cause = if (body.urls == null) {
                    "code=" + body.code + ", body.d(url)=null, msg=" + body.msg
                } else {
                    "code=" + body.code + ", msg=" + body.msg
                }
                listener?.onUploadFailed("AIface_loadingPage_upload_failed", cause)
                Log.e(TAG, "AiPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                // The server's code is added to 120000; for example, a body code of 403 gives
                // 120403.
                handleError(120000 + body.code, cause)
            }
        } else {
            val cause: String
            val reason: Int
            if (response == null) {
                cause = "response=null"
                reason = 0
            } else if (response.body() == null) {
                cause = "body=null, code=" + response.code() + ", msg=" + response.message()
                reason = response.code()
            } else {
                cause = "code=" + response.code() + ", msg=" + response.message()
                reason = response.code()
            }
            listener?.onUploadFailed("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "AiPhotoTask::Error! fun->uploadFaceImageSuccess, case=$cause")
            // A missing body reports 110000 plus the HTTP status, or exactly 110000 when the
            // response itself was null.
            handleError(110000 + reason, cause)
        }
    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(TAG, "AiPhotoTask::Error! fun->requestAiPhotoFailure, throwable = $throwable")
        // Passes 100000 as the base code for upload transport failures.
        val errorInfo = toErrorInfo(
            100000,
            throwable
        )
        handleError(errorInfo.code, errorInfo.message)
    }

    override fun onRequestAiPhotoSuccess(response: Response<CreateModelResult>?) {
        // Ignores create replies once the task has reached state 4 or higher, that is, already
        // accepted, cancelled or finished.
        if (state >= 4) {
            return
        }
        val result = response?.body()
        if (result != null) {
            val d = result.data
            if (result.code == 200 && d != null && d.loraId != null) {
                // The timeout in handleMessage counts from here, not from start.
                startTimeMs = System.currentTimeMillis()
                jobId = d.loraId
                // With no user id, the job id is kept, but no polling is queued and the state
                // stays the same.
                if (userId == null) return

                ready = true
                state = 4
                onStateChanged?.invoke(state, this)
                listener?.onStart(this)
                // A progress chain is started only when no delay exists yet. Otherwise only the
                // poll is queued.
                if (pollDelayMs == 0L) {
                    updateEstimateMs(10000)
                    handler.sendEmptyMessageDelayed(MSG_PROGRESS, pollDelayMs)
                    handler.sendEmptyMessageDelayed(MSG_POLL, pollDelayMs)
                } else {
                    handler.sendEmptyMessageDelayed(MSG_POLL, pollDelayMs)
                }
            } else {
                var cause: String
                if (d == null) {
                    cause = "code=" + result.code + ", d=null, msg=" + result.msg
                } else if (d.loraId == null) {
                    cause = "code=" + result.code + ", jobId=null, msg=" + result.msg
                } else {
                    cause =
                        "code=" + result.code + ", jobId=" + d.loraId + ", msg=" + result.msg
                }
                Log.e(TAG, "AiPhotoTask::Error! fun->requestAiPhotoSuccess, cause=$cause")
                // A rejected request reports 220000 plus the server code; for example, code 200
                // with no job id gives 220200.
                handleError(220000 + result.code, cause)
            }
        } else {
            val cause: String
            var reason = 0
            if (response == null) {
                cause = "response=null"
            } else if (response.body() == null) {
                reason = response.code()
                cause = "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                reason = response.code()
                cause = "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "AiPhotoTask::Error! fun->requestAiPhotoSuccess, case=$cause")
            // A missing body reports 210000 plus the HTTP status, or 210000 for a null response.
            handleError(210000 + reason, cause)
        }
    }

    override fun onRequestAiPhotoFailure(throwable: Throwable?) {
        Log.e(TAG, "AiPhotoTask::Error! fun->requestAiPhotoFailure, throwable = $throwable")
        // Transport failures of the create request use base 200000.
        val errorInfo = toErrorInfo(
            200000,
            throwable
        )
        handleError(errorInfo.code, errorInfo.message)
    }

    override fun onGetAiPhotoResultSuccess(response: Response<CreateModelResultList>?) {
        val body = response?.body()
        if (body != null) {
            // Only the first list entry is read as the job's status.
            if (body.code == 200 && body.data != null && body.data.size > 0) {
                // A valid poll resets the retry budget that handleError uses for code 5000.
                retryCount = 0
                val s =
                    "c=200, status=" + body.data[0].jobStatus + ", msg=" + body.msg
                when (body.data[0].jobStatus) {
                    "success" -> {
                        // The animation stops before progress jumps to 100, so a queued step can't
                        // report a value after it.
                        handler.removeMessages(MSG_PROGRESS)
                        savedProgress = progress
                        Log.d(
                            TAG,
                            "AiPhotoTask::getAiPhotoResultSuccess loraId = " + body.data[0].loraId
                        )
                        listener?.onModelCreated(body.data[0].loraId)
                        progress = 100f
                        listener?.onProgress(progress)
                        listener?.onFinish()
                        // finish clears all messages, so no further poll is sent after success.
                        finish()
                        return
                    }

                    "fail" -> {
                        Log.e(TAG, "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$s")
                        handler.removeCallbacksAndMessages(null)
                        // A failed job reports 323000 with the server's reason text; the third
                        // listed status below reports 323100 instead.
                        handleError(323000, body.data[0].jobReason)
                        return
                    }

                    "其他错误" -> {
                        Log.e(TAG, "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$s")
                        handler.removeCallbacksAndMessages(null)
                        handleError(
                            323100,
                            body.data[0].jobReason
                        )
                        return
                    }

                    else -> Log.d(TAG, "AiPhotoTask::getAiPhotoResultSuccess, result = $s")
                }
                // Any other status, such as a running job, queues exactly one next poll after
                // pollDelayMs. Removing pending polls first prevents duplicates.
                handler.removeMessages(MSG_POLL)
                handler.sendEmptyMessageDelayed(MSG_POLL, pollDelayMs)
            } else {
                val cause: String
                if (body.data == null) {
                    cause = "code=" + body.code + ", d=null, msg=" + body.msg
                } else {
                    cause = "code=" + body.code + ", msg=" + body.msg
                }
                Log.e(TAG, "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                // A non-200 code or an empty list reports 320000 plus the body code.
                handleError(320000 + body.code, cause)
            }
        } else {
            val cause: String
            var reason = 0
            if (response == null) {
                cause = "response=null"
            } else if (response.body() == null) {
                reason = response.code()
                cause = "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                reason = response.code()
                cause = "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
            // A missing body uses 5000, the only code handleError may retry instead of ending the
            // task.
            handleError(5000, cause)
        }
    }

    override fun onPollRetry(throwable: Throwable?) {
        // Restores the 10000 ms estimate and queues both a progress step and a poll after that
        // delay.
        updateEstimateMs(10000)
        handler.sendEmptyMessageDelayed(MSG_PROGRESS, pollDelayMs)
        handler.sendEmptyMessageDelayed(MSG_POLL, pollDelayMs)
    }

    override fun onPollFailure(throwable: Throwable?) {
    }

    /**
     * Any code other than 5000 stops messages, reports onError and finishes. For code 5000, the
     * poll is retried after 1 s while retryCount is under 2 and canRetry allows it, so at most two
     * retries happen before the error is reported.
     */
    private fun handleError(code: Int, msg: String?) {
        val params = HashMap<String, String>()
        // The reporting code is the error code plus 3000000; for example, 5000 becomes 3005000.
        params["reason"] = (code + 3000000).toString()
        params["errorMsg"] = "$msg"
        if (code != 5000) {
            handler.removeMessages(MSG_PROGRESS)
            handler.removeMessages(MSG_POLL)
            listener?.onError(code, msg)
            finish()
        } else if (retryCount < 2 && canRetry()) {
            // retry the poll a limited number of times before giving up
            handler.removeMessages(MSG_POLL)
            handler.sendEmptyMessageDelayed(MSG_POLL, 1000)
            retryCount++
        } else {
            handler.removeMessages(MSG_PROGRESS)
            handler.removeMessages(MSG_POLL)
            listener?.onError(code, msg)
            finish()
        }
    }

    override fun onCancelSuccess(response: Response<CancelResponse>?) {}

    override fun onCancelFailure(throwable: Throwable?) {}

    /**
     * The face-key, custom-model and picture-detect callbacks do nothing here, so those server
     * replies leave the task unchanged.
     */
    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {}

    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {}

    override fun onFaceKeyFailure(throwable: Throwable?) {}

    override fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {}

    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {}

    override fun onCustomModelFailure(throwable: Throwable?) {}

    override fun onPictureDetectTask(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {}
    override fun onFaceDetectFailure(throwable: Throwable?) {
    }

    override fun getTaskType(): Int {
        // Returns the fixed task type 7.
        return 7
    }

    override fun onPictureDetectFailure(throwable: Throwable?) {
    }

    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onStringFailure(throwable: Throwable?) {
    }

    /**
     * The result, create-model-failure and string callbacks are also empty. Only the paths above
     * move this task's state.
     */
    override fun onAiPhotoResultReceived(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultConfirmed(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultFailure(throwable: Throwable?) {
    }

    override fun onCreateModelFailure(throwable: Throwable?) {
    }

    override fun onCreateModelListFailure(throwable: Throwable?) {
    }

    /**
     * This is not an override and has no body. Visible progress here comes only from
     * advanceProgress and the success status.
     */
    fun onJobProgress(jobId: String, progress: Float) {
    }

    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
    }

    /**
     * MSG_PROGRESS and MSG_POLL are the only message types handleMessage acts on; any other value
     * is ignored.
     */
    companion object {
        private const val TAG = "AiPhotoTask"
        private const val MSG_PROGRESS = 100
        private const val MSG_POLL = 101
    }
}
