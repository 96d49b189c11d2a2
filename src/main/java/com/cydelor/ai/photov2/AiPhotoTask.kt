/*
 * Drives one AI photo job through a remote service: it sends the images with the template and
 * credentials, records the URLs returned by uploads, then takes a model id (loraId) and polls the
 * job status until it succeeds, fails or passes two hours. start registers the task as the
 * service's AiPhotoCallback, so network results come back through the on… and upload overrides,
 * which advance the numeric state and notify taskListener and the optional stateListener. Polling
 * and a simulated progress bar run on the base handler as messages 101 and 100. init must run
 * before start, and success or a reported failure ends in reset.
 */
package com.cydelor.ai.photov2

import android.content.Context
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.*
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultData
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import ib.CacheUtils
import listener.*
import retrofit2.Response
import java.util.HashMap

class AiPhotoTask(private val context: Context) : BaseTask(context), AiPhotoCallback {

    /**
     * Set only by init; using the task before init throws UninitializedPropertyAccessException.
     */
    private lateinit var service: AiPhotoServer

    private var failCount = 0
    private var doneCount = 0
    private var progress = 0f
    /**
     * Zero until the first create-model response, which is how onCreateModelResponse tells its
     * first arrival from later ones; afterwards 1000 ms, or 10000 ms after a failed query.
     */
    private var pollInterval = 0L
    private var startTime = 0L
    private var stateListener: ((Int, AiPhotoTask) -> Unit)? = null
    /**
     * start clears it; while it is true, handleMessage parks work in pendingQuery and pendingTick
     * instead of running it.
     */
    private var paused = false
    private var pendingQuery: Runnable? = null
    private var pendingTick: Runnable? = null
    /**
     * Upper bound for the simulated progress ticks; init raises it to 95.
     */
    private var progressLimit: Int = 90
    /**
     * Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms, measured from startTime.
     */
    private val timeoutMillis = 2 * 60 * 60 * 1000L
    /**
     * One entry per input path, pairing the local source with its uploaded URL, which stays null
     * until an upload response fills it.
     */
    private val imagePairs = mutableListOf<Pair<String, String?>>()
    private var taskId: String? = null
    private var faceKeyTaskId: String? = null
    private var isRunning = false

    override fun getTaskType(): Int = 7

    fun init(
        service: AiPhotoServer,
        templateId: String?,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String,
    ) {
        this.service = service
        // Template, user level and credentials go into BaseTask fields that the requestAiPhoto
        // calls read later.
        templateIdValue = templateId
        userId = userid
        templateLevel = userLevel
        progressLimit = 95
        signKeyValue = signKey
        tokenValue = token
    }

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Any positive state makes this a no-op, so a task that is running or already ended
        // ignores a second start.
        if (state > 0) return
        // The !! operators throw NullPointerException when the param lacks taskId or imagePaths,
        // before any request is sent.
        taskId = aiFaceRequestParam.taskId!!
        setLoraIdByParam(aiFaceRequestParam.loraId)
        paused = false
        imagePaths.clear()
        imagePaths.addAll(aiFaceRequestParam.imagePaths!!)
        imagePairs.clear()
        // Every image starts with no uploaded URL so uploadFaceImageSuccess can fill the slots in
        // order.
        imagePaths.forEach { imagePairs.add(it to null) }
        // Registering before the request routes the service's responses back into this object.
        service.setCallback(this)
        fileList.clear()
        service.requestAiPhoto(
            context,
            userId,
            taskId,
            imagePaths,
            templateLevel,
            templateIdValue,
            signKeyValue!!,
            tokenValue
        )
    }

    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            // Success needs code 200 and a non-empty URL list; anything else is reported as an
            // upload failure.
            if (body.getC() == 200 && body.getD() != null && body.getD().isNotEmpty()) {
                // URLs are matched to images in response order: for paths [a, b] and URLs [u1] the
                // pairs become (a, u1) and (b, null), and URLs beyond the number of images are
                // dropped.
                body.getD().forEach { url ->
                    // Fill the first image that has no uploaded url yet
                    for (i in 0..imagePairs.size - 1) {
                        if (TextUtils.isEmpty(imagePairs[i].second)) {
                            val source = imagePairs[i].first
                            imagePairs[i] = source to url
                            // The mapping is cached under the source path together with the URL
                            // and the current time.
                            CacheUtils.putCache(
                                context,
                                source,
                                BaseModel.CacheData(url, source, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }
                state = 3
                stateListener?.invoke(state, this)
                // The listener gets the original paths, the paths in fileList and the uploaded
                // URLs, with null where no URL arrived.
                val sourceList = imagePaths
                val compressList = fileList.map { it.absolutePath }
                val uploadList = imagePairs.map { it.second }
                taskListener?.onImagesUploaded(sourceList, compressList, uploadList)
                service.requestAiPhoto(
                    context,
                    userId,
                    taskId,
                    imagePaths,
                    templateLevel,
                    templateIdValue,
                    signKeyValue!!,
                    tokenValue
                )
            } else {
                val cause = if (body.getD() == null) {
                    "code=${body.getC()}, body.d(url)=null, msg=${body.getM()}"
                } else {
                    "code=${body.getC()}, msg=${body.getM()}"
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                // Body-level upload errors are offset by 120000, so a body code of 500 becomes
                // 120500.
                handleError(body.getC() + 120000, cause)
            }
            return
        }

        // Reached when there is no response or no body; HTTP-level errors use the 110000 offset,
        // with 0 as the status when the response itself is null.
        val cause: String
        val statusCode: Int
        when {
            response == null -> {
                statusCode = 0
                cause = "response=null"
            }

            response.body() == null -> {
                statusCode = response.code()
                cause = "body=null, code=${response.code()}, msg=${response.message()}"
            }

            else -> {
                statusCode = response.code()
                cause = "code=${response.code()}, msg=${response.message()}"
            }
        }

        taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
        Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->uploadFaceImageSuccess, case=$cause")
        handleError(statusCode + 110000, cause)
    }

    override fun uploadFaceImageFailure(e: Throwable?) {
        Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->requestAiPhotoFailure, throwable = $e")
        // Exceptions from the upload map into the 100000 range through parseError.
        val errorInfo = parseError(100000, e)
        handleError(errorInfo.code, errorInfo.message)
    }

    override fun onQueryResult(response: Response<CreateModelResultList>?) {
        val body = response?.body()
        if (body != null) {
            val list = body.getD()
            // A successful query resets the counter that handleError uses for code 5000, and only
            // the first job in the list is examined.
            if (body.getC() == 200 && list != null && list.size > 0) {
                retryCount = 0
                val cause = "c=200, status=${list[0].getJobStatus()}, msg=${body.getM()}"
                handleJobStatus(list[0], cause)
            } else {
                val cause = if (list == null) {
                    "code=${body.getC()}, d=null, msg=${body.getM()}"
                } else {
                    "code=${body.getC()}, msg=${body.getM()}"
                }
                Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                // Query body errors use the 320000 offset.
                handleError(body.getC() + 320000, cause)
            }
            return
        }

        val cause = when {
            response == null -> "response=null"
            response.body() == null -> "body=null, code=${response.code()}, msg=${response.message()}"
            else -> "code=${response.code()}, msg=${response.message()}"
        }
        Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
        // A missing query body gets the fixed code 5000, the only code handleError may retry.
        handleError(5000, cause)
    }

    override fun onQueryFailure(e: Throwable?) {
        // A failed query is not reported: polling slows to 10 seconds and both the progress tick
        // and the next query are scheduled, so queries continue until the two-hour check in
        // handleMessage ends them.
        setPollInterval(10000L)
        handler.sendEmptyMessageDelayed(100, pollInterval)
        handler.sendEmptyMessageDelayed(101, pollInterval)
    }

    override fun onCreateModelResponse(response: Response<CreateModelResult>?) {
        // From state 4 onward further create-model responses are ignored, so a duplicate cannot
        // restart polling.
        if (state >= 4) return
        val body = response?.body()
        if (body != null) {
            val data = body.getD()
            if (body.getC() == 200 && data != null && data.getLoraId() != null) {
                // The two-hour timeout is measured from this moment.
                startTime = System.currentTimeMillis()
                loraId = data.getLoraId()
                if (loraId != null) {
                    isRunning = true
                    state = 4
                    stateListener?.invoke(state, this)
                    taskListener?.onTaskStarted(this)
                    // On the first response the status carried in the same data is handled at
                    // once; handleJobStatus may finish, fail or already queue the next query, so
                    // 101 is only queued when the task is still in state 4 and none is pending.
                    if (pollInterval == 0L) {
                        setPollInterval(1000L)
                        val cause =
                            "c=${body.getC()}, status=${data.getJobStatus()}, msg=${body.getM()}"
                        handleJobStatus(data, cause)
                        if (state == 4 && !handler.hasMessages(101)) {
                            handler.sendEmptyMessageDelayed(101, pollInterval)
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(101, pollInterval)
                    }
                }
            } else {
                val cause = when {
                    data == null -> "code=${body.getC()}, d=null, msg=${body.getM()}"
                    data.getLoraId() == null -> "code=${body.getC()}, jobId=null, msg=${body.getM()}"
                    else -> "code=${body.getC()}, jobId=${data.getLoraId()}, msg=${body.getM()}"
                }
                Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->requestAiPhotoSuccess, cause=$cause")
                // Create-model body errors use the 220000 offset, HTTP-level ones 210000 and
                // exceptions 200000.
                handleError(body.getC() + 220000, cause)
            }
            return
        }

        val cause: String
        val statusCode = when {
            response == null -> {
                cause = "response=null"; 0
            }
            response.body() == null -> {
                cause = "body=null, code=${response.code()}, msg=${response.message()}"; response.code()
            }
            else -> {
                cause = "code=${response.code()}, msg=${response.message()}"; response.code()
            }
        }
        Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->requestAiPhotoSuccess, case=$cause")
        handleError(statusCode + 210000, cause)
    }

    override fun onCreateModelFailure(e: Throwable?) {
        Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->requestAiPhotoFailure, throwable = $e")
        val errorInfo = parseError(200000, e)
        handleError(errorInfo.code, errorInfo.message)
    }

    private fun requestResult() {
        // No query is sent until a loraId and a userId exist; a null taskId also stops it.
        if (TextUtils.isEmpty(loraId) || TextUtils.isEmpty(userId)) {
            return
        }
        val userId = userId ?: return
        val loraId = loraId ?: return
        val taskId = taskId ?: return
        service.queryResult(context, userId, loraId, signKey)
    }

    private fun handleJobStatus(dBean: CreateModelResultData, cause: String?) {
        // Any status other than the three named cases counts as still running and reschedules the
        // query after pollInterval.
        when (dBean.getJobStatus()) {
            "success" -> {
                // Only the progress tick is removed here, since reset clears the rest; progress is
                // forced to 100 before onFinish.
                handler.removeMessages(100)
                progress = progressValue
                Log.d(
                    "AiPhotoTask",
                    "AiPhotoTask::getAiPhotoResultSuccess loraId = ${dBean.getLoraId()}"
                )
                taskListener?.onLoraIdReceived(dBean.getLoraId())
                updateProgress(100.0f)
                taskListener?.onProgressUpdate(progressValue)
                taskListener?.onFinish()
                reset()
            }

            "fail" -> {
                Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                handler.removeCallbacksAndMessages(null)
                handleError(323000, dBean.getJobReason())
            }

            "\u5176\u4ed6\u9519\u8bef" -> {
                Log.e("AiPhotoTask", "AiPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                handler.removeCallbacksAndMessages(null)
                handleError(323100, dBean.getJobReason())
            }

            else -> {
                Log.d("AiPhotoTask", "AiPhotoTask::getAiPhotoResultSuccess, result = $cause")
                // Removing 101 first keeps at most one query pending.
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(101, pollInterval)
            }
        }
    }

    private fun setPollInterval(value: Long) {
        pollInterval = value
        taskListener?.onPollIntervalChanged(value)
    }

    private fun handleError(code: Int, cause: String?) {
        val map = HashMap<String, String>()
        map["reason"] = (3000000 + code).toString()
        map["errorMsg"] = cause + ""
        // Query request failures are retried a limited number of times
        if (code == 5000 && retryCount < 2 && retryEnabled) {
            // With retryEnabled, code 5000 reschedules a query after one second while retryCount
            // is 0 or 1; the third miss in a row falls through to onFailure and reset.
            handler.removeMessages(101)
            handler.sendEmptyMessageDelayed(101, 1000L)
            retryCount = retryCount + 1
        } else {
            // Every other error stops both message kinds, notifies onFailure and resets the task.
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(code, cause)
            reset()
        }
    }

    override fun finishTask() = reset()

    fun reset() {
        // State 8 marks a task already reset, so later calls do nothing.
        if (state == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingQuery = null
        pendingTick = null
        // Clears the callback registered in start.
        service.setCallback(null)
        faceKeyTaskId = null
        state = 8
        stateListener?.invoke(state, this)
        imagePairs.clear()
        fileList.clear()
        startTime = 0L
        doneCount = 0
        failCount = 0
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            101 -> {
                // Timeout is checked before each query: markTimeout clears the handler and sets
                // state 7, then handleError reports 32900 and resets to state 8.
                if (System.currentTimeMillis() - startTime > timeoutMillis) {
                    markTimeout()
                    handleError(32900, "timeout")
                    return
                }
                // While paused the query is kept as a runnable instead of being sent; each later
                // message replaces the kept one.
                if (paused) { pendingQuery = Runnable { requestResult() } } else requestResult()
            }

            100 -> {
                if (paused) { pendingTick = Runnable { advanceProgress() } } else advanceProgress()
            }
        }
    }

    private fun advanceProgress() {
        // Each tick adds 0.2 and reschedules while progress is below progressLimit; the delay uses
        // integer division, e.g. 10000 / 95 / 5 = 105 / 5 = 21 ms, or 1000 / 95 / 5 = 2 ms.
        updateProgress(progressValue + 0.2f)
        taskListener?.onProgressUpdate(progressValue)
        if (progressValue < progressLimit) {
            handler.sendEmptyMessageDelayed(
                100,
                pollInterval / progressLimit / 5
            )
        }
    }

    fun setStateListener(listener: ((Int, AiPhotoTask) -> Unit)?) {
        stateListener = listener
    }

    /**
     * Stopping only clears the handler and moves to state 7; it does not call reset or notify
     * taskListener.
     */
    override fun stopTask() = markTimeout()

    fun markTimeout() {
        handler.removeCallbacksAndMessages(null)
        // The state only moves forward here, so a task already at 7 or 8 keeps its state.
        if (state < 7) {
            state = 7
            stateListener?.invoke(state, this)
        }
    }

    /**
     * Callbacks this task receives but does not act on.
     */
    override fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?) {
    }

    override fun onFaceKeyTaskFailure(e: Throwable?) {
    }

    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onStringFailure(e: Throwable?) {
    }

    override fun onAiPhotoResult(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultFailure(e: Throwable?) {
    }

    override fun onAiPhotoFailure(e: Throwable?) {
    }

    override fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?) {
    }

    override fun onFaceKeyResultFailure(e: Throwable?) {
    }

    fun setJobProgress(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    override fun onPhotoDetectResponse(response: Response<com.cydelor.ai.photo.PictureDetectResponse>?) {
    }

    override fun onPhotoDetectFailure(e: Throwable?) {
    }

    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>?) {
    }

    override fun onPictureDetectFailure(e: Throwable?) {
    }

    companion object
}
