/*
 * Runs one baby prediction against the server. start sends the create request; the create answer
 * stores the task id and begins polling every 3 seconds through the handler. Each result answer
 * then keeps polling with stepped progress, fails, or takes the first result url. With auto
 * download on, that url is saved as a PNG and the task finishes after the download; otherwise it
 * finishes at once with the url. setup must run before start, because start uses the lateinit
 * server. Every failure and stop ends in finishTask, which drops pending polls, detaches from the
 * server and moves to state 8 only once.
 */
package com.cydelor.ai.babypredictV2

import android.content.Context
import android.os.Message
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import java.io.File
import retrofit2.Response

/**
 * A baby predict v2 job on parents' photos that are already uploaded: create the prediction with
 * the gender and skin type, poll it by task id until it is done, then download the first result.
 * State moves 3 (create), 4 (waiting), 5 (download), 6 (downloaded), then 8 (finished).
 */
class BabyPredictTaskV2(private val mContext: Context) : BaseTask(mContext), BabyPredictCallback {
    private lateinit var server: BabyPredictServerV2
    private var imageUrls: List<String> = emptyList()
    private var gender = ""
    private var skinType = ""
    private var tag = ""
    private var extra: Map<String, Any> = emptyMap()
    /**
     * Called on each state change with the new state and this task.
     */
    private var stateChangeListener: ((Int, BabyPredictTaskV2) -> Unit)? = null
    /**
     * Wall-clock time of the create answer; a poll that fires more than TIMEOUT after it fails the
     * task.
     */
    private var createdAt = 0L

    var taskId: String? = null

    fun setup(
        server: BabyPredictServerV2, userId: String?, signKey: String?, imageUrls: List<String>, token: String?,
        gender: String?, autoDownload: Boolean, downloader: Downloader?, skinType: String?, level: Int, tag: String?,
        extra: Map<String, Any>?,
    ) {
        this.server = server
        this.userId = userId
        this.signKey = signKey
        this.imageUrls = imageUrls
        this.token = token
        // Null gender, skin type and tag become empty strings, so the request never gets null for
        // them.
        this.gender = gender ?: ""
        isAutoDownload = autoDownload
        this.downloader = downloader
        this.skinType = skinType ?: ""
        userLevel = level
        this.tag = tag ?: ""
        this.extra = extra ?: emptyMap()
    }

    fun setImageUrls(urls: List<String>) {
        // Copied, so later changes to the caller's list don't reach the task.
        imageUrls = ArrayList(urls)
    }

    fun setStateChangeListener(listener: ((Int, BabyPredictTaskV2) -> Unit)?) {
        stateChangeListener = listener
    }

    private fun moveTo(state: Int) {
        status = state
        stateChangeListener?.invoke(state, this)
    }

    override fun getTaskType(): Int = 6

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // The request goes out only while status is 0 or below. After start it is at least 3, so a
        // repeated start does nothing.
        if (status > 0) return
        // Missing urls, user id or sign key fail at once with 31802, before any request is made.
        if (imageUrls.isEmpty() || userId.isNullOrEmpty() || signKey.isNullOrEmpty()) {
            notifyError(31802, "invalid parameter")
            return
        }
        // The callback is set before the request so that the answer reaches this task.
        server.setCallback(this)
        moveTo(3)
        taskListener?.onUploadStart()
        server.requestBabyPredict(mContext, userId!!, signKey!!, imageUrls, token ?: "", gender, skinType, userLevel)
    }

    override fun onPredictResponse(response: Response<AIGCBabyPredictResult>) {
        val body = response.body()
        val id = body?.d?.taskId
        if (body == null || body.c != 200 || id.isNullOrEmpty()) {
            // With no body, the code is the HTTP code plus 110000, so 404 gives 110404. With a
            // body, it is c plus 320000, so c 500 gives 320500, and c 200 with no task id gives
            // 320200.
            notifyError(if (body == null) response.code() + 110000 else body.c + 320000, body?.m ?: response.message())
            return
        }
        taskId = id
        createdAt = System.currentTimeMillis()
        // Only state 4 lets handleMessage and the result answers act; in any other state they
        // ignore the poll.
        moveTo(4)
        taskListener?.onUploadComplete(this)
        handler.sendEmptyMessageDelayed(POLL, POLL_INTERVAL)
    }

    override fun onPredictFailure(t: Throwable) {
        val error = getErrorInfo(100000, t)
        notifyError(error.code, error.message)
    }

    override fun handleMessage(msg: Message) {
        if (msg.what != POLL || status != 4) return
        // TIMEOUT is 900000 ms, 15 minutes, counted from the create answer and checked only when a
        // poll fires.
        if (System.currentTimeMillis() - createdAt > TIMEOUT) {
            notifyError(32900, "timeout")
            return
        }
        // userId and signKey were checked in start, and taskId was set before state 4 was entered.
        server.requestBabyPredictResult(mContext, userId!!, taskId!!, signKey!!)
    }

    override fun onPredictResultResponse(response: Response<AIGCBabyPredictResult>) {
        // Answers that arrive after a finish or stop are dropped.
        if (status != 4) return
        val data = response.body()?.d
        when {
            // An answer without data simply polls again.
            data == null -> handler.sendEmptyMessageDelayed(POLL, POLL_INTERVAL)
            data.taskStatus == "success" -> {
                val url = data.responseUrls?.firstOrNull()
                if (url.isNullOrEmpty()) {
                    notifyError(323000, "no result")
                    return
                }
                resultUrl = url
                taskListener?.onResultUrl(url)
                // Without auto download, the task ends here at 100 with only the url.
                if (isAutoDownload) download(url) else finishWith(100f)
            }
            // A failed job reports the server's reason as the message, with code 323000.
            data.taskStatus == "fail" -> notifyError(323000, data.taskReason)
            else -> {
                // Each running answer adds 10, capped at 90, so 85 becomes 90, not 95. This leaves
                // 90 to 100 for the download.
                currentProgress = (currentProgress + 10f).coerceAtMost(90f)
                taskListener?.onUpdateProgress(currentProgress)
                handler.sendEmptyMessageDelayed(POLL, POLL_INTERVAL)
            }
        }
    }

    override fun onPredictResultFailure(t: Throwable) {
        // A lost poll is tried again until the job times out.
        Log.d(TAG, "query failed: $t")
        // Schedules a retry only while waiting, so a failed poll after a finish schedules nothing.
        if (status == 4) handler.sendEmptyMessageDelayed(POLL, POLL_INTERVAL)
    }

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {}

    override fun uploadFaceImageFailure(e: Throwable?) {}

    private fun download(url: String) {
        moveTo(5)
        // Falls back to the app's cache dir when no save dir is set. The name joins the current
        // millis and the task id, as <millis>_abc_babypredict.png.
        val dir = saveDir ?: mContext.cacheDir.absolutePath
        val path = dir + File.separator + System.currentTimeMillis() + "_" + (taskId ?: "") + "_babypredict.png"
        // downloader must be set whenever auto download is on, or this throws.
        downloader!!.download(url, path, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            override fun onProgress(progress: Int) {
                // Download progress 0 to 100 maps onto 90 to 100, so 50 gives 95.
                taskListener?.onUpdateProgress(90f + progress / 10f)
            }

            override fun onFinish(finalPath: String?) {
                resultPath = finalPath
                babyPredictListener?.onFinish(finalPath, url)
                taskListener?.onDownloadComplete(finalPath)
                // State 6 is reported only to the listener; finishWith then moves straight on to
                // 8.
                moveTo(6)
                finishWith(100f)
            }

            override fun onDownloadFailure(code: Int, errorMsg: String?) {
                babyPredictListener?.onUploadFailed(url)
                notifyError(code, errorMsg)
            }
        })
    }

    private fun finishWith(progress: Float) {
        currentProgress = progress
        taskListener?.onUpdateProgress(progress)
        taskListener?.onFinish()
        finishTask()
    }

    private fun notifyError(code: Int, message: String?) {
        taskListener?.onFailure(code, message)
        babyPredictListener?.onFailure(code, message)
        // Every error ends the task, and nothing retries it afterwards.
        finishTask()
    }

    override fun stopTask() = finishTask()

    override fun finishTask() {
        // Guards against finishing twice, so the listener sees state 8 once even if a stop and an
        // error both arrive.
        if (status == 8) return
        handler.removeCallbacksAndMessages(null)
        // The server is unset if the task is stopped before setup.
        if (::server.isInitialized) server.setCallback(null)
        moveTo(8)
    }

    companion object {
        private const val TAG = "BabyPredictTaskV2"
        private const val POLL = 101
        private const val POLL_INTERVAL = 3000L
        private const val TIMEOUT = 900000L
    }
}
