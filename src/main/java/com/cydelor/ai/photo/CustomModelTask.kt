/*
 * Runs one custom-model job against AiPhotoServer, from the create request through status polling
 * to a result, an error or a cancellation. start() sends the create request. Then
 * onCustomModelSuccess() or onJobProgress() stores the task id, sets state 4 and arms the handler:
 * message 100 moves a simulated progress bar and message 101 queries the job status.
 * onCustomModelStatus() either re-arms 101 or ends the job, and the ending paths go through
 * handleError() or resetTask(). Both clear the handler's messages and leave state at 8. The state
 * values used here are 0 before start, 4 while running, 7 after cancel and 8 after reset.
 */
package com.cydelor.ai.photo

import com.cydelor.ai.base.*
import listener.*
import android.content.Context
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import retrofit2.Response

/**
 * Network results arrive through the AiPhotoCallback overrides below, and the ones this job does
 * not use are left empty. Messages 100 and 101 are the only handler messages this class sends.
 */
class CustomModelTask(private val context: Context) : BaseTask(context), AiPhotoCallback {
    private lateinit var mService: AiPhotoServer
    /**
     * Overall job limit of 7,200,000 ms (two hours), counted from startTimeMs. It is checked only
     * when a poll message 101 fires.
     */
    private val timeoutMs: Long = 7200000
    private var lastProgress = 0.0f
    private var startTimeMs = 0L //任务开始时间戳

    /**
     * Zero means no interval has been chosen yet. onCustomModelSuccess() and onJobProgress()
     * replace zero with 10,000 ms, and only onCustomModelSuccess() then also arms the simulated
     * progress.
     */
    private var pollIntervalMs = 0L //轮询时间间隔
    /**
     * Ceiling for the simulated progress, in percent. init() raises it to 95, and only a "success"
     * status poll sets progress to 100.
     */
    private var maxProgress: Int = 90   //假进度上限
    private var errorCount = 0 //接口调用错误次数
    private var pollCount = 0 //轮询次数
    private var stateListener: ((Int, CustomModelTask) -> Unit)? = null
    private val requestParams: MutableList<Pair<String, String>> = mutableListOf()

    // 当前是否处于暂停状态：暂停时不继续轮询和刷新进度，而是缓存对应的回调
    private var deferCallbacks: Boolean = false
    /**
     * Work that handleMessage stores instead of running while deferCallbacks is true. resetTask()
     * drops both without running them.
     */
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null
    private var taskId: String? = null

    /**
     * Must run before start(), cancelTask() or resetTask(), because they use the lateinit
     * mService. templateId and signKey set here are later force-unwrapped.
     */
    fun init(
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

    fun setStateListener(listener: ((Int, CustomModelTask) -> Unit)?) {
        this.stateListener = listener
    }


    override fun finishTask() = resetTask()

    /**
     * A second call returns at once because state is already 8. Callers that call it again after
     * handleError() therefore do not notify the state listener twice.
     */
    fun resetTask() {
        // 8: 无效（已重置）状态
        if (state == 8) {
            return
        }

        // Removing every pending message first stops both progress ticks and polls.
        handler.removeCallbacksAndMessages(null)
        pendingPollTask = null
        pendingProgressTask = null

        mService.setListener(null)
        currentRequest = null
        state = 8
        stateListener?.invoke(state, this)
        requestParams.clear()
        callbackQueue.clear()

        startTimeMs = 0
        pollCount = 0
        errorCount = 0
    }

    /**
     * Turns a failure code into either a delayed retry or a final error. Only code 5000, an empty
     * status-poll response, can retry. Starting from retryCount 0, the first two such failures
     * each re-arm poll 101 after one second (0→1→2). The third, or any failure once canRetry()
     * refuses, calls onError and resets.
     */
    private fun handleError(code: Int, msg: String?) {
        val map = hashMapOf<String, String>()
        map["reason"] = (4_000_000 + code).toString()
        map["errorMsg"] = msg + ""

        if (code == 5_000) {
            if (retryCount < 2 && canRetry()) {
                //还有重试次数，且允许重试，1秒后重新轮询
                handler.removeMessages(101)
                // Removing any queued 101 first leaves a single poll pending. Progress message 100
                // is left running during the retry.
                handler.sendEmptyMessageDelayed(101, 1_000)
                retryCount++
            } else {
                //没有重试次数了，告诉用户终态
                handler.removeMessages(100)
                handler.removeMessages(101)
                listener?.onError(code, msg)
                resetTask()
            }
        } else {
            // Every other code is final: both timers are cancelled, the listener gets onError,
            // then resetTask() moves state to 8.
            handler.removeMessages(100)
            handler.removeMessages(101)
            listener?.onError(code, msg)
            resetTask()
        }
    }

    /**
     * Sends one status query. The answer comes back through onCustomModelStatus(), which decides
     * whether to schedule the next poll.
     */
    private fun requestResult() {
        //taskId 或 templateId 为空时直接返回
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(templateId))
            return

        mService.queryCustomModels(context, templateId!!, taskId!!, signKey!!)
    }

    /**
     * Every change is reported to the listener. advanceProgress() divides this value to get its
     * tick delay.
     */
    private fun setPollInterval(value: Long) {
        pollIntervalMs = value
        listener?.onPollIntervalChanged(pollIntervalMs)
    }

    /**
     * Example with a 10,000 ms interval and maxProgress 95: integer division gives 10,000 / 95 =
     * 105, then 105 / 5 = 21 ms per tick. At 0.2 per tick, reaching 95 takes 475 ticks, about 10
     * s, close to one poll interval.
     */
    private fun advanceProgress() {
        progress += 0.2f
        listener?.onProgressChanged(progress)

        // Once progress reaches the ceiling no further tick is sent, so the bar holds there until
        // a poll result arrives.
        if (progress < maxProgress) {
            handler.sendEmptyMessageDelayed(
                100,
                pollIntervalMs / maxProgress / 5
            )  //假进度，定时通知UI进度条
        }
    }

    // 100: 刷新假进度；101: 轮询任务结果
    override fun handleMessage(msg: Message) {
        // When deferCallbacks is true, each message stores its step as a Runnable. A later message
        // of the same kind overwrites the stored one.
        when (msg.what) {
            100 -> {
                if (deferCallbacks) {
                    //如果暂停了，那么缓存回调
                    pendingProgressTask = Runnable { advanceProgress() }
                } else {
                    advanceProgress()
                }
            }

            101 -> {
                //超时的时候后续不再走任何逻辑
                val duration: Long = System.currentTimeMillis() - startTimeMs
                // On timeout, cancelTask() asks the server to cancel and sets state 7.
                // handleError(32900) then reports the error and resets to 8.
                if (duration > timeoutMs) {
                    cancelTask()
                    handleError(32_900, "timeout")
                    return
                }

                if (deferCallbacks) {
                    //如果暂停了，那么缓存回调
                    pendingPollTask = Runnable { requestResult() }
                } else {
                    requestResult()
                }
            }
        }
    }


    /**
     * 响应网络请求
     */
    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {
    }

    override fun onFaceDetectFailure(throwable: Throwable?) {
    }

    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {
    }

    override fun onFaceKeyFailure(throwable: Throwable?) {
        Log.e(
            "CustomModelTask",
            "CustomModelTask::Error! fun->requestCustomModelFailure, throwable = $throwable"
        )

        val errorInfo = toErrorInfo(200_000, throwable)
        handleError(errorInfo.code, errorInfo.msg)
    }

    /**
     * Alternate entry that adopts a known job id while state is 0 and polls at once. It skips the
     * create request, the simulated progress and the stateListener call. Later calls are ignored
     * because state is no longer 0.
     */
    fun onJobProgress(jobId: String, jobProgress: Float) {
        if (state == 0) {
            // 直接将传入的 jobId 作为本阶段的任务 ID，并从初始状态进入制作状态
            this.taskId = jobId
            mService.setListener(this)
            this.state = 4
            startTimeMs = System.currentTimeMillis()
            if (pollIntervalMs == 0L) {
                setPollInterval(10_000L)
            }

            // Immediate query. Later polls are scheduled by onCustomModelStatus() through message
            // 101.
            requestResult()

        }
    }

    /**
     * Handles the reply to the create request from start(). Error codes are offset by where they
     * came from: a body with c = 403 becomes 220,403, a missing body with HTTP 500 becomes
     * 210,500, and a null response becomes 210,000.
     */
    override fun onCustomModelSuccess(
        response: Response<CustomModelResponse>?
    ) {
        // A create reply that arrives once the job is running (4), cancelled (7) or reset (8) is
        // dropped.
        if (state >= 4) return
        if (response?.body() != null) {
            val body = response.body()!!
            if (body.c == 200 && body.d != null && body.d.taskId != null) {
                startTimeMs = System.currentTimeMillis()

                taskId = body.d.taskId

                if (taskId != null) {
                    setStarted(true)
                    //设置为制作状态
                    state = 4
                    stateListener?.invoke(state, this)

                    //回调任务开始
                    listener?.onStarted(this)

                    // With no interval chosen yet, both the progress and poll messages first fire
                    // after 10 s. With a preset interval, only polling is armed and no progress
                    // message is sent from here.
                    if (pollIntervalMs == 0L) {
                        setPollInterval(10_000L)
                        handler.sendEmptyMessageDelayed(100, pollIntervalMs)
                        handler.sendEmptyMessageDelayed(101, pollIntervalMs)
                    } else {
                        handler.sendEmptyMessageDelayed(101, pollIntervalMs)
                    }
                }

            } else {
                //返回的code错误或数据不完整
                val cause = if (body.d == null) {
                    "code=${body.c}, d=null, msg=${body.m}"
                } else if (body.d.taskId == null) {
                    "code=${body.c}, jobId=null, msg=${body.m}"
                } else {
                    "code=${body.c}, jobId=${body.d.taskId}, msg=${body.m}"
                }
                Log.e("CustomModelTask", "CustomModelTask::Error! fun->requestAiPhotoSuccess, cause=$cause")
                handleError(body.c + 220_000, cause)
            }
        } else {
            //请求失败
            val code: Int
            // code feeds the 210,000 offset below: 0 for a null response, otherwise the HTTP
            // status.
            val cause = if (response == null) {
                code = 0
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                code = response.code()
                "code=${response.code()}, msg=${response.message()}"
            }
            Log.e("CustomModelTask", "CustomModelTask::Error! fun->requestAiPhotoSuccess, case=$cause")
            handleError(210_000 + code, cause)
        }
    }

    override fun onCustomModelFailure(throwable: Throwable?) {
    }

    fun getAiPhotoResultFailure(throwable: Throwable?) {
    }

    //轮询的过程，接口调用成功
    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {
        // Each poll result either ends the job or re-arms message 101. An empty body becomes code
        // 5000, the only code handleError() retries. A body with c = 200 resets retryCount, so
        // later empty bodies get two fresh retries.
        val responseBody = response?.body()
        if (responseBody == null) {
            //请求结果返回值为空
            val description: String = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }

            Log.e(
                "CustomModelTask",
                "CustomModelTask::Error! fun->getAiPhotoResultSuccess, cause=$description"
            )
            handleError(5000, description)
            return
        } else {
            if (responseBody.c == 200) {
                //请求结果返回值不为空，且错误码为200
                retryCount = 0

                val descMsg =
                    "c=200, status=${responseBody.d.taskStatus}, msg=${responseBody.m}"

                // "success" and the two failure strings end the job. Any other status is treated
                // as still running.
                when (responseBody.d.taskStatus) {
                    "success" -> {
                        // Progress ticks stop before the result is delivered. The bar then jumps
                        // to 100 from wherever the simulated value was, and onFinish comes before
                        // resetTask() sets state 8.
                        handler.removeMessages(100)
                        lastProgress = progress

                        Log.d(
                            "CustomModelTask",
                            "CustomModelTask::getCustomModelResultSuccess templateId = ${responseBody.d.templateId}"
                        )
                        listener?.onResultReady(responseBody.d.templateId!!)

                        progress = 100.0f //这里最后也通知100%的进度
                        listener?.onProgressChanged(progress)

                        listener?.onFinish()
                        resetTask()
                        return
                    }

                    "fail" -> {
                        Log.e(
                            "CustomModelTask",
                            "CustomModelTask::Error! fun->getCustomModelResultSuccess, cause=$descMsg"
                        )
                        // The server's taskReason becomes the error message. Code 323,000 is not
                        // 5000, so handleError() reports it and resets without retrying.
                        handler.removeCallbacksAndMessages(null)
                        handleError(
                            323_000,
                            responseBody.d.taskReason
                        )
                        return
                    }

                    "其他错误" -> {
                        Log.e(
                            "CustomModelTask",
                            "CustomModelTask::Error! fun->getCustomModelResultSuccess, cause=$descMsg"
                        )
                        handler.removeCallbacksAndMessages(null)
                        handleError(
                            323_100,
                            responseBody.d.taskReason
                        )
                        return
                    }

                    else -> {
                        Log.d("CustomModelTask", "CustomModelTask::getCustomModelResultSuccess, result = $descMsg")
                        // Removing before re-arming keeps exactly one poll pending, even if a
                        // retry poll was already queued.
                        handler.removeMessages(101)
                        handler.sendEmptyMessageDelayed(101, pollIntervalMs)
                    }
                }
            } else {
                //请求结果返回值不为空，错误码不为200
                val descMsg = if (responseBody.d == null) {
                    "code=${responseBody.c}, d=null, msg=${responseBody.m}"
                } else {
                    "code=${responseBody.c}, msg=${responseBody.m}"
                }
                Log.e(
                    "CustomModelTask",
                    "CustomModelTask::Error! fun->getCustomModelResultSuccess, cause=$descMsg"
                )
                // Example: service code c = 500 becomes 320,500, which handleError() treats as
                // final.
                handleError(responseBody.c + 320_000, descMsg)
                return
            }
        }
    }

    fun getCustomModelResultFailure(throwable: Throwable?) {
    }

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {

    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(
            "CustomModelTask",
            "CustomModelTask::Error! fun->uploadFaceImageFailure, throwable = $throwable"
        )
        // Upload failures use base 100,000, while create and face-key failures use 200,000;
        // toErrorInfo() builds the code from the base.
        val errorInfo = toErrorInfo(100_000, throwable)
        handleError(errorInfo.code, errorInfo.msg)
    }

    fun cancelAiPhotoSuccess(response: Response<StringResponse>?) {
    }

    fun cancelAiPhotoFailure(throwable: Throwable?) {

    }

    fun cancelFaceDetectTaskFailure(throwable: Throwable?) {

    }

    fun onMakeupPictureDetectSuccess(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {

    }

    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {

    }

    fun onCreateModelResultListSuccess(response: Response<CreateModelResultList>?) {

    }

    fun onCreateModelResultSuccess(response: Response<CreateModelResult>?) {

    }

    /**
     * Acts only while state is 0 or below, so after resetTask() sets 8 it returns silently. A
     * missing or empty image URL fails with 31,802 through handleError(), which also resets.
     */
    override fun start(faceRequest: AiFaceRequestParam) {
        if (state > 0) {
            return
        }

        if (faceRequest.imageUrl.isNullOrEmpty()) {
            handleError(31_802, "invalid parameter")
            return
        }
        //开启请求
        mService.setListener(this)
        // The listener is set before the request so that onCustomModelSuccess() receives the
        // reply. State stays 0 until that reply arrives, so calling start() again in between sends
        // another create request.
        mService.createCustomModel(
            context,
            templateId,
            signKey,
            faceRequest.imageUrl,
            userLevel,
            token
        )
    }

    fun requestAiPhotoSuccess(response: Response<AiPhotoResult>?) {
    }

    fun requestAiPhotoFailure(throwable: Throwable?) {

    }

    fun requestAiPhotoModelFailure(throwable: Throwable?) {
        Log.e(
            "CustomModelTask",
            "CustomModelTask::Error! fun->requestAiPhotoModelFailure, throwable = $throwable"
        )
        val errorInfo = toErrorInfo(200_000, throwable)
        handleError(errorInfo.code, errorInfo.msg)
    }

    fun getAiPhotoResultSuccess(response: Response<AiPhotoResult>?) {

    }

    override fun stopTask() = cancelTask()

    /**
     * A server cancel is sent only when both ids are present, but the handler is cleared in every
     * case. State only moves forward: a lower state becomes 7, and a reset task stays at 8. Final
     * cleanup happens in onCancelSuccess().
     */
    fun cancelTask() {
        //取消服务端任务，并通知取消状态
        if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(templateId)) {
            mService.cancelCustomModel(context, taskId!!, templateId!!, signKey!!)
        }

        handler.removeCallbacksAndMessages(null)
        // 7: 已取消状态
        if (state < 7) {
            state = 7
            stateListener?.invoke(state, this)
        }
    }

    override fun onCancelSuccess(
        response: Response<CancelResponse>?
    ) {
        if (response == null) {
            Log.d(
                "CustomModelTask",
                "CustomModelTask::cancelCustomModel，response=null"
            )
        } else {
            if (response.body() == null) {
                Log.d(
                    "CustomModelTask",
                    "CustomModelTask::cancelCustomModel，body=null"
                )
            } else {
                val body = response.body()!!

                if (body.c == 200) {
                    Log.d("CustomModelTask", "CustomModelTask::cancel succeed!")
                } else {
                    Log.d(
                        "CustomModelTask",
                        "CustomModelTask::body.c=${body.c}, body.m=${body.m}"
                    )
                }
            }
        }

        // Reset runs for every cancel reply, including null or non-200 bodies, so any response to
        // a cancel ends the task.
        resetTask()
    }

    /**
     * A failed cancel resumes the job: polling and simulated progress restart after 10 s. State is
     * not changed here.
     */
    override fun onCancelFailure(throwable: Throwable?) {
        setPollInterval(10000L)
        handler.sendEmptyMessageDelayed(100, pollIntervalMs)
        handler.sendEmptyMessageDelayed(101, pollIntervalMs)
    }

    override fun onCreateModelListFailure(throwable: Throwable?) {
        val message = throwable?.message ?: "Unknown"
        Log.e(
            "CustomModelTask",
            "CustomModelTask::Error! fun->cancelCustomModelFailure, cause=$message"
        )
        handleError(7000, message)
        // This call returns early, because handleError() has already set state 8.
        resetTask()
    }

    fun customModelTaskFailure(throwable: Throwable?) {
        // do nothing
    }

    /**
     * This 8 is a task type, separate from the state value 8 used by resetTask().
     */
    override fun getTaskType(): Int {
        return 8
    }

    companion object
}
