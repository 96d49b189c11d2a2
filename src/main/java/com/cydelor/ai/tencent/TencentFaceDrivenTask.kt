/*
 * Runs one face-driven video job against a remote service. The image is checked, compressed and
 * resized to multiples of 16, then uploaded (or a cached URL under 12 hours old is reused). It is
 * then enqueued, polled until the job ends, and the video is optionally downloaded. setup must run
 * before start; start does its preparation on an IO coroutine, and after that the flow moves
 * through the service callbacks implemented here and through handler messages for progress ticks
 * and polls. The inherited state number rises from 1 at start to 8 once finish has run; errors go
 * through reportError, which ends the task through finish unless a poll retry is still allowed.
 */
package com.cydelor.ai.tencent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.*
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.constants.TencentErrorCode
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.imagetool.BitmapTool
import com.cydelor.imagetool.ResizeTool
import ib.CacheUtils
import listener.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException

/**
 * Uses members not declared here (state, progress, jobId, handler, listener, retryCount, projectId
 * and others) and implements FaceDrivenCallback so the service delivers upload, enqueue, query and
 * cancel results back to this object.
 */
class TencentFaceDrivenTask(private val appContext: Context) : BaseTask(appContext),
    FaceDrivenCallback {

    private val TAG = "TencentFaceDrivenTask"

    companion object {
        /**
         * The two handler message kinds: a tick of simulated progress and a poll of the job
         * status. reportError and finish remove both.
         */
        private const val MSG_UPDATE_PROGRESS = 100
        private const val MSG_QUERY_JOB = 101
    }

    /**
     * Assigned only in setup; calling start first fails when start calls service.setCallback.
     */
    private lateinit var service: FaceDrivenService

    /** 为true时，定时消息暂存为待执行的Runnable而不立即执行 */
    @Volatile
    private var deferred = false
    /**
     * Each holds only the latest deferred message of its kind, so a newer tick or poll replaces an
     * older one; finish drops both.
     */
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null

    /**
     * Progress at the moment the job completes; downloadVideo maps download percent onto the range
     * between this value and 100.
     */
    private var lastProgress = 0.0f
    /**
     * Zero means no wait time has been applied yet; onRequestSuccess uses that to decide whether
     * to start ticking. It sets both the tick interval and the poll interval.
     */
    private var waitDurationMs = 0L

    /**
     * MD5 of the final upload file, used as the URL cache key and passed to uploadImage.
     */
    private var imageKey: String? = null
    private var uploadPath: String? = null //最终上传图片的路径

    /**
     * Receives the state number (1 through 8), not a percent, each time the stage changes.
     */
    var progressListener: ((progress: Int, task: TencentFaceDrivenTask) -> Unit)? = null
    /**
     * Simulated progress stops ticking at this value; setup lowers it to 90 when a download
     * follows, so the download has 10 points left to fill.
     */
    private var progressCap = 90
    /**
     * Passed unchanged to every service.enqueue call.
     */
    private var disableGlobalDriven = true

    /**
     * Must be called before start. Its autoDownload sets needDownload (whether the video is
     * downloaded to saveDir) and the progress cap. start's own autoDownload flag is separate and
     * only reaches enqueue as 1 or 0.
     */
    fun setup(
        service: FaceDrivenService,
        projectId: String,
        modelId: String,
        templateId: String,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        disableGlobalDriven: Boolean,
    ) {
        this.service = service
        this.projectId = projectId
        this.modelId = modelId
        this.templateId = templateId
        this.needDownload = autoDownload
        this.downloader = downloader
        this.progressCap = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.disableGlobalDriven = disableGlobalDriven
    }

    /**
     * Ignored once state is above 0, so only the first call on a task does anything. Synchronous
     * checks fail with -1 or -5. The rest runs on Dispatchers.IO and ends in either uploadImage or
     * enqueue, whose results come back through the callbacks below.
     */
    fun start(
        srcImagePath: String,
        autoDownload: Boolean,
        width: Int = 1280,
        height: Int = 1280,
        maxFileSize: Long = 1 * 1024 * 1024L,
    ) {
        //开始后或已finish(包括主动取消)后无需再次调用
        if (state > 0) return
        // A save directory is required only when the video will be downloaded.
        if (needDownload) {
            if (saveDir.isNullOrEmpty()) {
                reportError(-1, "invalid parameter")
                return
            }
            // downloadVideo joins saveDir, a separator and the file name, so "/a/b/" becomes
            // "/a/b" to avoid a doubled separator.
            if (saveDir!!.endsWith(File.separator)) {//先去掉最后一个'/'
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }
        var imgFile = File(srcImagePath)
        val srcPath = srcImagePath
        var filePath = srcImagePath
        // The image must exist and all three ids must be non-empty, otherwise the task ends with
        // -1 before any state change.
        if (imgFile.exists() && !TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(
                templateId
            ) && !TextUtils.isEmpty(modelId)
        ) {
            this.autoDownload = autoDownload
            imagePaths.clear()
            imagePaths.add(srcImagePath)
            // Checkers run in order, each seeing the path chosen by the one before. A rejection
            // ends the task with -5. A new path is taken only when it is non-empty, different and
            // exists on disk.
            for (fileChecker in fileCheckers) {
                if (!fileChecker.isAvailable(filePath)) {
                    reportError(-5, "file does not exist!")
                    return
                }
                val newPath = fileChecker.resolve(filePath)
                if (!newPath.isNullOrEmpty() && newPath != filePath && File(newPath).exists()) {
                    filePath = newPath
                }
            }
            if (filePath != srcPath) {
                imgFile = File(filePath)
            }
            // The callback is registered before any request so that upload and enqueue results
            // reach this task.
            state = 1
            progressListener?.invoke(state, this)
            service.setCallback(this)
            // 在协程内切换线程
            CoroutineScope(Dispatchers.IO).launch {
                //通知外部进行文件等处理
                listener?.onPrepare()
                // finish may have run (for example through cancel) while onPrepare was working;
                // state 8 means stop without further work.
                if (state == 8) return@launch
                if (!imgFile.exists()) { //外部预处理结果为文件不存在则停止
                    reportError(-1, "file does not exist!")
                    return@launch
                }
                // Produces a JPEG within width x height and maxFileSize; prepareImage then
                // rewrites that same file in place.
                var compressFile = Compressor.compress(appContext, imgFile) {
                    setSize(width, height)
                    setFormat(Bitmap.CompressFormat.JPEG)
                    setMaxSize(maxFileSize)
                }
                //将图片宽高调整为16的倍数
                if (!prepareImage(compressFile)) { //图片调整失败则停止
                    reportError(-1, "file does not exist!")
                    return@launch
                }
                if (state == 8) return@launch //在耗时调用后再次检查是否已结束
                // The listener may replace the upload file; only the first returned path is used,
                // and only if it exists.
                val filePaths = listener?.resolveFiles(listOf(compressFile.absolutePath))
                if (!filePaths.isNullOrEmpty()) {
                    if (!TextUtils.isEmpty(filePaths[0])) {
                        val outputFile = File(filePaths[0])
                        if (outputFile.exists()) {
                            compressFile = outputFile
                        }
                    }
                }
                Log.d(
                    TAG,
                    "final upload path=${compressFile.absolutePath},size=${compressFile.length()}"
                )

                // Kept for onUploadSuccess, which reports it to onEnqueue after an upload.
                uploadPath = compressFile.absolutePath
                imageKey = CacheUtils.md5(compressFile.absoluteFile)
                // A cached URL is reused only if it is non-empty and younger than 12 * 3600 * 1000
                // = 43,200,000 ms (12 hours); otherwise a stale entry is removed and the image is
                // uploaded again.
                val cacheData = CacheUtils.load(appContext, imageKey, CacheData::class.java)
                //缓存可用则直接使用缓存进行提交
                if (cacheData != null && (System.currentTimeMillis() - cacheData.t) < 12 * 3600 * 1000
                    && !TextUtils.isEmpty(cacheData.url)
                ) {
                    // A cache hit skips state 2 and the upload and goes straight to enqueue with
                    // the cached URL.
                    state = 3
                    progressListener?.invoke(state, this@TencentFaceDrivenTask)
                    listener?.onEnqueue(imagePaths, listOf(compressFile.absolutePath), listOf(cacheData.url))
                    listener?.report("tencent_driven_enqueue")
                    service.enqueue(
                        appContext,
                        projectId!!,
                        templateId!!,
                        modelId!!,
                        cacheData.url,
                        if (this@TencentFaceDrivenTask.isAutoDownload) 1 else 0,
                        disableGlobalDriven
                    )
                } else {
                    //缓存已过期或无效，清除该缓存
                    if (cacheData != null) {
                        CacheUtils.remove(appContext, imageKey)
                    }
                    // If no multipart body can be built, or the key is missing, the task ends with
                    // -1 and nothing is sent.
                    val filePart = CacheUtils.createPart(compressFile.absolutePath, "file")
                    if (filePart != null && imageKey != null) {
                        state = 2
                        progressListener?.invoke(state, this@TencentFaceDrivenTask)
                        listener?.onUpload(imagePaths, listOf(compressFile.absolutePath))
                        listener?.report("AIface_loadingPage_upload")
                        service.uploadImage(appContext, filePart, imageKey!!)
                    } else {
                        Log.e(
                            TAG,
                            "TencentFaceDrivenTask::Error! fun->requestFaceDriven params error, finish"
                        )
                        reportError(-1, "internal error!")
                    }
                }
            }
        } else {
            reportError(-1, "invalid parameter")
        }
    }

    /** Starts with the default size (1280 x 1280) and file limit (1 MB) of the upload. */
    fun startWithDefaults(srcImagePath: String, autoDownload: Boolean) = start(srcImagePath, autoDownload)

    /**
     * Code -6 (a failed or unreadable job query) is retried. The first two occurrences re-send the
     * poll after 1000 ms. The third stops all messages, reports onError and finishes.
     * onResultSuccess resets retryCount on any code 200 answer, so only consecutive failures
     * count. Every other code ends the task at once.
     */
    private fun reportError(errorCode: Int, errorMessage: String?) {
        if (errorCode == -6) { //接口异常错误
            if (retryCount < 2) {
                handler.removeMessages(MSG_QUERY_JOB)
                handler.sendEmptyMessageDelayed(MSG_QUERY_JOB, 1000)
                retryCount++
            } else {
                handler.removeMessages(MSG_UPDATE_PROGRESS)
                handler.removeMessages(MSG_QUERY_JOB)
                listener?.onError(errorCode, errorMessage)
                finish()
            }
        } else {
            // Ticks and polls are removed before onError so no message fires after the error is
            // reported.
            handler.removeMessages(MSG_UPDATE_PROGRESS)
            handler.removeMessages(MSG_QUERY_JOB)
            listener?.onError(errorCode, errorMessage)
            finish()
        }
    }

    /**
     * 上传图像成功
     */
    override fun onUploadSuccess(response: Response<UploadImageResponse>?) {
        // A code 200 body with a non-empty URL leads to state 3 and enqueue. Any other body, or no
        // body, ends the task with -2 and a message built from whatever the response holds.
        val body = response?.body()
        if (body != null) {
            if (body.c == 200 && !TextUtils.isEmpty(body.d)) { //上传成功
                val url = body.d
                state = 3
                progressListener?.invoke(state, this)
                uploadPath?.let { listener?.onEnqueue(imagePaths, listOf(it), listOf(url)) }
                listener?.report("tencent_driven_enqueue")
                service.enqueue(
                    appContext,
                    projectId!!,
                    templateId!!,
                    modelId!!,
                    url,
                    if (this.isAutoDownload) 1 else 0,
                    disableGlobalDriven
                )
                //缓存上传后的url，相同图片可直接复用
                if (!TextUtils.isEmpty(imageKey)) {
                    // Stores the URL with the current time; start reuses it for the same image
                    // bytes for 12 hours.
                    val key = imageKey!!
                    CacheUtils.save(appContext, key, CacheData(url, key, System.currentTimeMillis()))
                }
            } else { //上传失败
                val errMessage = if (body.d == null) {
                    "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                listener?.reportFailure("AIface_loadingPage_upload_failed", errMessage)
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->uploadFaceImageSuccess, cause= $errMessage"
                )
                reportError(-2, errMessage)
            }
        } else {
            val errMessage = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }
            listener?.reportFailure("AIface_loadingPage_upload_failed", errMessage)
            Log.e(TAG, "TencentFaceDrivenTask::Error! fun->uploadFaceImageSuccess, case=$errMessage")
            reportError(-2, errMessage)
        }
    }

    /**
     * 提交任务请求失败
     */
    override fun onUploadFailure(t: Throwable?) {
        Log.e(
            TAG,
            "TencentFaceDrivenTask::Error! fun->requestFaceDrivenFailure, throwable = $t"
        )
        // A socket timeout ends the task with -4; any other throwable ends it with -3, using its
        // message or "Unknown".
        if (t is SocketTimeoutException) {
            listener?.reportFailure("tencent_driven_enqueue_failed", "timeout")
            reportError(-4, "timeout")
        } else {
            val errMessage = if (t?.message == null) "Unknown" else t.message!!
            listener?.reportFailure("tencent_driven_enqueue_failed", errMessage)
            reportError(-3, errMessage)
        }
    }

    /**
     * data files对应的提交结果
     */
    override fun onRequestSuccess(response: Response<FaceDrivenResponse>?) {
        // Once a job id has been accepted (state 4 or later), further enqueue responses are
        // ignored.
        if (state >= 4) return      //防止多次提交
        val body = response?.body()
        if (body != null) {
            val data = body.d
            if (body.c == 200 && data != null && data.jobId != null) { //请求成功，但需要检测是否返回可用的job id
                jobId = data.jobId
                if (jobId != null) {
                    state = 4
                    progressListener?.invoke(state, this)
                    this.listener?.onJobCreated(this)
                    val waitTime = data.waitTime
                    if (waitDurationMs == 0L) { //首次返回时设置等待时长，未返回waitTime时使用默认值
                        // Without a server wait time 30000 ms is used. Ticks run every
                        // waitDurationMs / progressCap / 5; with cap 90 that is 30000 / 90 / 5 =
                        // 66 ms. At 0.2 per tick, 450 ticks reach 90 after about 29.7 s, close to
                        // the wait time.
                        setWaitDurationMs(if (waitTime > 0) (waitTime * 1000).toLong() else 30000L)
                        handler.sendEmptyMessageDelayed(
                            MSG_UPDATE_PROGRESS,
                            waitDurationMs / progressCap / 5
                        )
                        // The first status poll comes after a third of the wait, 10000 ms for a
                        // 30000 ms wait.
                        handler.sendEmptyMessageDelayed(MSG_QUERY_JOB, waitDurationMs / 3)
                    } else { //有重复提交成功的情况
                        // When a wait duration already exists, ticking is not restarted and only a
                        // poll is scheduled, after a sixth of the wait.
                        handler.sendEmptyMessageDelayed(MSG_QUERY_JOB, waitDurationMs / 6)
                    }
                }
            } else if (body.c == 1011) {
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->requestFaceDrivenSuccess, body.c=" + body.c + ", msg=" + body.m
                )
                // Code 1011 clears all pending messages and ends with -5; code 1002 ends with -7;
                // any other code ends with -3.
                handler.removeCallbacksAndMessages(null)
                listener?.report("AIface_loadingPage_no_face_server")
                reportError(-5, "body.c=" + body.c + ", msg=" + body.m)
            } else if (body.c == 1002) {
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->requestFaceDrivenSuccess, body.c=" + body.c + ", msg=" + body.m
                )
                listener?.report("AIface_loadingPage_upload_noline")
                reportError(-7, "body.c=" + body.c + ", msg=" + body.m)
            } else {
                val errMessage = if (data == null) {
                    "code=" + body.c + ", d=null, msg=" + body.m
                } else if (data.jobId == null) {
                    "code=" + body.c + ", jobId=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", jobId=" + data.jobId + ", msg=" + body.m
                }
                listener?.reportFailure("tencent_driven_enqueue_failed", errMessage)
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->requestFaceDrivenSuccess, cause=$errMessage"
                )
                reportError(-3, errMessage)
            }
        } else { //提交失败，检测body是否有返回
            val errMessage = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }
            listener?.reportFailure("tencent_driven_enqueue_failed", errMessage)
            Log.e(
                TAG,
                "TencentFaceDrivenTask::Error! fun->requestFaceDrivenSuccess, case=$errMessage"
            )
            reportError(-3, errMessage)
        }
    }

    /**
     * 上传图像请求失败
     */
    override fun onRequestFailure(t: Throwable?) {
        Log.e(
            TAG,
            "TencentFaceDrivenTask::Error! fun->requestFaceDrivenFailure, throwable = $t"
        )
        // A socket timeout ends the task with -4; any other throwable ends it with -2, reported as
        // an upload failure.
        if (t is SocketTimeoutException) {
            listener?.reportFailure("AIface_loadingPage_upload_failed", "timeout")
            reportError(-4, "timeout")
        } else {
            val errMessage = if (t?.message == null) "Unknown" else t.message!!
            listener?.reportFailure("AIface_loadingPage_upload_failed", errMessage)
            reportError(-2, errMessage)
        }
    }

    private fun queryResult() {
        // Without a job id, the poll message sends no request.
        if (jobId != null) {
            listener?.report("tencent_driven_request_jobid")
            service.queryResult(appContext, jobId!!)
        }
    }

    /**
     * job id查询失败
     */
    override fun onJobFailure(t: Throwable?) {
        // Passes -6 into reportError, so a failed query is retried up to two times before the task
        // ends.
        val errMessage = if (t?.message == null) "Unknown" else t.message!!
        listener?.reportFailure("tencent_driven_job_failed", errMessage)
        Log.e(
            TAG,
            "TencentFaceDrivenTask::getFaceDrivenResultFailure, cause=$errMessage"
        )
        reportError(-6, errMessage)
    }

    /**
     * job id查询结果返回
     */
    override fun onResultSuccess(response: Response<FaceDrivenResult>?) {
        val result = response?.body()
        if (result != null) {
            val resultData = result.d
            if (result.c == 200 && resultData != null) {
                // Any code 200 answer clears the retry count from earlier -6 failures.
                retryCount = 0
                // A new server wait time changes both the tick interval and the next poll delay.
                if (resultData.waitTime > 0) {
                    setWaitDurationMs((resultData.waitTime * 1000).toLong())
                }
                val resultMessage =
                    "c=200" + ", status=" + resultData.jobStatus + ", msg=" + result.m
                when (resultData.jobStatus) {
                    "处理完成" -> { //处理完成
                        // Simulated ticking stops here; lastProgress keeps the reached value as
                        // the base for download progress.
                        handler.removeMessages(MSG_UPDATE_PROGRESS)
                        lastProgress = progress
                        val output = resultData.videoFaceDrivenOutput
                        Log.d(
                            TAG,
                            "TencentFaceDrivenTask::getFaceDrivenResultSuccess output = $output"
                        )
                        listener?.onResult(output.videoUrl)
                        // With a download the task finishes only when the download ends; without
                        // one, progress jumps to 100 and the task finishes now.
                        if (needDownload) {
                            downloadVideo(output.videoUrl)
                        } else {
                            progress = 100F
                            listener?.onProgress(progress)
                            listener?.onFinish()
                            finish()
                        }
                        return
                    }

                    "处理失败" -> { //处理失败，停止job查询，提交失败
                        Log.e(
                            TAG,
                            "TencentFaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$resultMessage"
                        )
                        // A failed job clears all messages and ends with -5; the other-error
                        // status below ends with -8.
                        handler.removeCallbacksAndMessages(null)
                        listener?.reportFailure("tencent_driven_job_failed", resultMessage)
                        reportError(-5, resultMessage)
                    }

                    "其他错误" -> { //未知或异常错误
                        Log.e(
                            TAG,
                            "TencentFaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$resultMessage"
                        )
                        handler.removeCallbacksAndMessages(null)
                        listener?.reportFailure("tencent_driven_job_failed", resultMessage)
                        reportError(-8, resultMessage)
                    }

                    else -> {
                        Log.d(
                            TAG,
                            "TencentFaceDrivenTask::getFaceDrivenResultSuccess, result = $resultMessage"
                        )
                        // Any status not matched above means the job is still running. The old
                        // poll is removed so only one stays pending, then another poll is set a
                        // sixth of the wait away, for example 5000 ms for a 30000 ms wait.
                        handler.removeMessages(MSG_QUERY_JOB)
                        handler.sendEmptyMessageDelayed(MSG_QUERY_JOB, waitDurationMs / 6)
                    }
                }
            } else if (result.c == TencentErrorCode.TIMEOUT_RETRY.code) {
                // This server code becomes -6, so the query is retried like a network failure.
                val errMessage = if (result.d == null) {
                    "code=" + result.c + ", d=null, msg=" + result.m
                } else {
                    "code=" + result.c + ", msg=" + result.m
                }
                listener?.reportFailure("tencent_driven_job_failed", errMessage)
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$errMessage"
                )
                reportError(-6, errMessage)
            } else if (result.c == TencentErrorCode.NO_FACE_DETECTED.code
                || result.c == TencentErrorCode.FACE_AREA_INVALID.code
                || result.c == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code
                || result.c == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code
            ) {
                // The server code itself is passed as the error code, so the listener can tell
                // which face check failed.
                reportError(result.c, "picture need reselect")
            } else {
                val errMessage = if (result.d == null) {
                    "code=" + result.c + ", d=null, msg=" + result.m
                } else {
                    "code=" + result.c + ", msg=" + result.m
                }
                listener?.reportFailure("tencent_driven_job_failed", errMessage)
                Log.e(
                    TAG,
                    "TencentFaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$errMessage"
                )
                reportError(-8, errMessage)
            }

        } else { //查询失败，检测body是否有返回
            // A response without a body becomes -6 and is retried like a failed query.
            val errMessage = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }
            listener?.reportFailure("tencent_driven_job_failed", errMessage)
            Log.e(
                TAG,
                "TencentFaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$errMessage"
            )
            reportError(-6, errMessage)
        }
    }

    override fun onJobUpdate(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    private fun downloadVideo(videoUrl: String) {
        Log.d(TAG, "TencentFaceDrivenTask::download video url=$videoUrl")
        // The name is the current time in milliseconds plus ".mp4", placed directly inside
        // saveDir.
        val saveFileName = System.currentTimeMillis().toString() + ".mp4"
        val downloadPath = "$saveDir${File.separator}$saveFileName"
        state = 5
        progressListener?.invoke(state, this)
        downloader!!.download(
            videoUrl,
            downloadPath,
            object : DownloadListener {
                override fun onFinish(path: String?) {
                    if (TextUtils.isEmpty(path)) {
                        // An empty saved path goes through this object's failure path, so it ends
                        // the task with -9.
                        onDownloadFailure(-9, "save failed!")
                        return
                    }
                    Log.d(TAG, "TencentFaceDrivenTask::download save path=$path")
                    // State 6 is reported, then finish moves it to 8 right after onFinish.
                    state = 6
                    progressListener?.invoke(state, this@TencentFaceDrivenTask)
                    progress = 100F
                    listener?.onProgress(progress)
                    listener?.onFileSaved(path)
                    resultPath = path
                    listener?.onFinish()
                    finish()
                }

                override fun onDownloadFailure(code: Int, errorMsg: String?) {
                    // The downloader's own code is not forwarded; every download failure ends the
                    // task with -9.
                    val errMessage = if (errorMsg == null) "Unknown" else errorMsg
                    listener?.reportFailure("tencent_driven_download_failed", errMessage)
                    Log.e(
                        TAG,
                        "TencentFaceDrivenTask::Error! fun->downloadVideo, download video failure, msg=$errMessage"
                    )
                    reportError(-9, errMessage)
                }

                override fun onStart() {
                    listener?.onDownloadStart(videoUrl)
                    listener?.report("tencent_driven_download")
                }

                override fun onProgress(percent: Int) {
                    // Maps download progress onto the range left after the simulated ticking. With
                    // lastProgress 90 and percent = 50, the result is 90 + 50 * 10 / 100 = 95. With
                    // percent = 100 it is always exactly 100.
                    progress = lastProgress + percent * (100 - lastProgress) / 100f
                    listener?.onProgress(progress)
                }
            }
        )
    }

    /**
     * While deferred is set, a due tick or poll is stored as a Runnable instead of running. Only
     * the latest one of each kind is kept, and the message is not re-sent.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_UPDATE_PROGRESS -> {
                if (deferred) {
                    pendingProgressTask = Runnable {
                        tickProgress()
                    }
                } else {
                    tickProgress()
                }
            }

            MSG_QUERY_JOB -> {
                if (deferred) {
                    pendingPollTask = Runnable {
                        queryResult()
                    }
                } else {
                    queryResult()
                }
            }
        }
    }

    /**
     * The listener is told of every new wait time, both the first one and later server updates.
     */
    private fun setWaitDurationMs(ms: Long) {
        waitDurationMs = ms
        listener?.onWaitDuration(ms)
    }

    /**
     * Each tick adds 0.2 and reports it. Rescheduling stops once progress reaches progressCap, so
     * the last reported value is the first one at or above the cap.
     */
    private fun tickProgress() {
        progress += 0.2F
        listener?.onProgress(progress)
        if (progress >= progressCap) {
            return
        }
        handler.sendEmptyMessageDelayed(
            MSG_UPDATE_PROGRESS,
            waitDurationMs / progressCap / 5
        )
    }

    /**
     * Returns false only when a full decode fails. Otherwise the image is left as it is, or
     * rewritten at the same path with both sides rounded down to multiples of 16.
     */
    private fun prepareImage(imgFile: File): Boolean {
        val op = BitmapFactory.Options()
        op.inJustDecodeBounds = true
        // This decode reads only the size. If it fails, width and height are -1, which fails the
        // multiple-of-16 test, so the full decode below runs, returns null and gives false.
        BitmapFactory.decodeFile(imgFile.absolutePath, op)
        val height = op.outHeight
        val width = op.outWidth
        if (!(height % 16 == 0 && width % 16 == 0)) {
            // For example 1000 x 750 becomes 992 x 736.
            val adjustHeight = height / 16 * 16
            val adjustWidth = width / 16 * 16
            op.inJustDecodeBounds = false
            val bitmapImg =
                BitmapFactory.decodeFile(imgFile.absolutePath, op) ?: return false//解码失败
            // The buffer holds width * height * 3 / 2 bytes; for 992 x 736 that is 1,095,168.
            val yData = ByteArray(adjustHeight * adjustWidth * 3 / 2)
            ResizeTool.resize(
                BitmapTool.bitmapToBytes(bitmapImg),
                op.outWidth,
                op.outHeight,
                yData,
                adjustWidth,
                adjustHeight
            )
            val bitmap = Bitmap.createBitmap(adjustWidth, adjustHeight, Bitmap.Config.ARGB_8888)
            BitmapTool.fillFromBytes(bitmap, yData)

            // The file is deleted and written again so the resized JPEG (quality 100) takes the
            // place that the later steps read.
            imgFile.delete()
            val parentFile = imgFile.parentFile
            parentFile?.mkdirs()
            if (!imgFile.exists()) {
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(imgFile.absolutePath)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                } finally {
                    fos?.flush()
                    fos?.close()
                    bitmap.recycle()
                    bitmapImg.recycle()
                }
            }
        }
        return true
    }

    /**
     * Safe to call more than once: state 8 makes later calls return at once. It removes every
     * pending tick and poll and unregisters this task from the service.
     */
    override fun finish() {
        if (state == 8) return
        pendingPollTask = null
        pendingProgressTask = null
        handler.removeCallbacksAndMessages(null)
        service.setCallback(null)
        downloadJob = null
        state = 8
        progressListener?.invoke(state, this)
    }

    override fun cancel() {
        // A server-side cancel is sent only when a job id, project id and template id all exist.
        // When it is sent, finish() runs from onCancelResponse or onCancelFailure. Otherwise
        // finish() runs here at once.
        val serverCancel = jobId != null && projectId != null && templateId != null
        if (serverCancel) {
            service.cancelJob(appContext, jobId!!, projectId!!, templateId!!)
        }
        // No tick or poll runs after a cancel, even while the server-side cancel is still pending.
        handler.removeCallbacksAndMessages(null)
        // State 7 is set only from an earlier stage, so a task already in state 8 stays finished.
        if (state < 7) {
            state = 7
            progressListener?.invoke(state, this)
        }
        if (!serverCancel) {
            finish()
        }
    }

    /**
     * 取消请求的回调
     */
    override fun onCancelResponse(response: Response<CancelResponse>?) {
        // Every response outcome is only logged; the task finishes either way.
        if (response == null) {
            Log.d(TAG, "TencentFaceDrivenTask::cancelFaceDriven，response=null")
        } else if (response.body() == null) {
            Log.d(TAG, "TencentFaceDrivenTask::cancelFaceDriven，body=null")
        } else {
            val body = response.body()
            if (body!!.c == 200) {
                Log.d(TAG, "TencentFaceDrivenTask::cancel succeed!")
            } else {
                Log.d(
                    TAG,
                    "TencentFaceDrivenTask::body.c=" + body.c + ", body.m=" + body.m
                )
            }
        }
        finish()
    }

    /**
     * 取消请求失败
     */
    override fun onCancelFailure(t: Throwable?) {
        val errMessage = if (t?.message == null) "Unknown" else t.message!!
        Log.e(
            TAG,
            "TencentFaceDrivenTask::Error! fun->cancelFaceDrivenFailure, cause=$errMessage"
        )
        // reportError already calls finish for code -10; the call below then returns early because
        // state is 8.
        reportError(-10, errMessage)
        finish()
    }
    override fun setRequestParam(aiFaceRequestParam: AiFaceRequestParam) {
    }

    override fun getTaskType(): Int {
        return 3
    }
}
