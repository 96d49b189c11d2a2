/*
 * Runs one face fusion job against a remote service. Source images are checked, compressed, and
 * then uploaded or taken from a URL cache. The job is then enqueued, polled until it ends and, if
 * asked, downloaded as an MP4. Progress is tracked by an integer status that the state listener
 * mostly hears about: start sets 1 to 3, the enqueue reply 4, the download 5 and 6, cancel 7 and
 * release 8. The service answers through this class's FaceFusionCallback methods, so configure
 * must run before start or resumeJob. While the job is queued, handler messages 100 and 101 drive
 * a simulated progress bar and repeated status queries; fail and release stop them.
 */
package com.cydelor.ai.facefusion

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.constants.TencentErrorCode
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File
import java.net.SocketTimeoutException

/**
 * Each instance runs one job: start and resumeJob act only from status 0, so after a cancel,
 * failure or release a new instance is needed.
 */
class FaceFusionTask(mContext: Context) : BaseTask(mContext), FaceFusionCallback {
    companion object
    // context
    private val context: Context = mContext

    // 依赖服务
    private lateinit var mService: FaceFusionServer
    /**
     * Receives the numeric status and this task on reported transitions, including 7 on cancel and
     * 8 on release; release does not clear it, so the final 8 still arrives.
     */
    private var stateListener: ((Int, FaceFusionTask) -> Unit)? = null

    /**
     * Ceiling for the simulated progress while queued. With 90, the last 10 points are left for
     * download progress; 95 applies when no download follows. It also divides waitMillis to pace
     * the ticks.
     */
    private var progressLimit: Int = 90
    /**
     * Expected queue time in milliseconds. Zero means no enqueue reply has set it yet, and
     * onFaceFusionSuccess uses that to start both timers only once.
     */
    private var waitMillis: Long = 0
    /**
     * Progress value frozen when the finished result arrives; download progress is scaled from
     * this value up to 100.
     */
    private var progress: Float = 0f
    /**
     * When true, handleMessage stores the tick or query in pendingProgress or pendingQuery instead
     * of running it.
     */
    private var paused: Boolean = false
    private var pendingQuery: Runnable? = null
    private var pendingProgress: Runnable? = null

    // (key, url) of every image; url stays empty until the image is uploaded
    private val uploadedImages: MutableList<Pair<String, String>> = ArrayList()

    /**
     * 有云端排队,原子任务
     */
    fun configure(
        service: FaceFusionServer,
        projectId: String,
        modelId: String,
        templateId: String?,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userLevel: Int,
    ) {
        // mService is lateinit, so this must run before start, resumeJob or release use it.
        this.mService = service
        this.projectId = projectId
        this.modelId = modelId
        this.templateId = templateId
        this.userLevel = userLevel

        this.isAutoDownload = autoDownload
        this.downloader = downloader
        this.progressLimit = if (autoDownload) 90 else 95
        this.saveDir = saveDir
    }

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
    }

    fun start(
        srcImagesPath: List<String>,
        reupload: Boolean = false,
        compressWidth: Int = 1280,
        compressHeight: Int = 1280,
        maxSize: Long = (1024 * 1024).toLong(),
    ) {
        // Only a fresh task at status 0 may start; a running, cancelled or released task ignores
        // the call.
        if (status > 0) {
            return
        }
        // One trailing separator is dropped so downloadVideo joins saveDir and the file name with
        // a single separator, e.g. "/a/b/" becomes "/a/b".
        if (isAutoDownload) {
            val s = saveDir
            if (s.isNullOrEmpty()) {
                fail(-1, "invalid parameter")
                return
            }
            if (s.endsWith(File.separator)) {
                saveDir = s.substring(0, s.length - 1)
            }
        }
        if (projectId.isNullOrEmpty() || modelId.isNullOrEmpty()) {
            fail(-1, "invalid parameter")
            return
        } else {
            for (src in srcImagesPath) {
                if (!File(src).exists()) {
                    fail(-1, "invalid parameter")
                    return
                }
            }
        }
        // Kept for the enqueue call: when userLevel is -1, reupload selects level 1 and otherwise
        // level 0.
        this.reupload = reupload
        srcPaths.clear()
        srcPaths.addAll(srcImagesPath)
        // The service reports back through this task's callback methods, so it is registered
        // before any request is sent.
        mService.setCallback(this)
        compressedImages.clear()

        // File checks, compression, MD5 hashing and part building run on the IO dispatcher, off
        // the calling thread.
        CoroutineScope(Dispatchers.IO).launch {
            // A checker that rejects a path fails the task with -5. Its process result replaces
            // the source only when it names a different file that exists; otherwise the source
            // path is used.
            if (fileCheckers.isNotEmpty()) {
                for (i in srcImagesPath.indices) {
                    val src = srcImagesPath[i]
                    for (validator in fileCheckers) {
                        if (!validator.accept(src)) {
                            fail(-5, "file does not exist!")
                            return@launch
                        }
                        val srcDeleteFile: String? = src
                        val validFilePath: String? = validator.process(src)
                        if (validFilePath.isNullOrEmpty() || srcDeleteFile == validFilePath) {
                            compressedImages.add(File(srcDeleteFile!!))
                            continue
                        }

                        val validFile = File(validFilePath)
                        if (!validFile.exists()) {
                            compressedImages.add(File(srcDeleteFile!!))
                            continue
                        }

                        val fixedFile = File(validFilePath)
                        if (fixedFile.exists()) {
                            compressedImages.add(fixedFile)
                        } else {
                            compressedImages.add(File(srcDeleteFile!!))
                        }
                    }
                }
            } else {
                for (src in srcImagesPath) compressedImages.add(File(src))
            }
            // A cancel during the checks raises status to 7, so the task releases itself here
            // instead of going on to upload.
            if (status >= 7) {
                this@FaceFusionTask.release()
                return@launch
            }
            // The listener callbacks below may release the task. Status 8 is checked after them,
            // and status 7 or 8 after compression, so no further work starts.
            status = 1
            stateListener?.invoke(status, this@FaceFusionTask)
            taskListener?.onUploadStart()
            if (status == 8) {
                return@launch
            }
            // Each file is replaced in place by a JPEG copy within the given resolution and byte
            // limit, 1280x1280 and 1 MiB by default; a file that has gone missing fails with -1.
            if (compressedImages.isNotEmpty()) {
                for (i in compressedImages.indices) {
                    val file = compressedImages[i]
                    if (!FileUtils.exists(file)) {
                        fail(-1, "file does not exist!")
                        return@launch
                    }
                    val compressedFile = Compressor.compress(context, file) {
                        resolution(compressWidth, compressHeight)
                        format(Bitmap.CompressFormat.JPEG)
                        size(maxSize)
                    }
                    compressedImages[i] = compressedFile
                }
            }
            if (status >= 7) {
                this@FaceFusionTask.release()
                return@launch
            }
            // 文件地址 缓存
            taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })?.let {
                for (i in it.indices) {
                    val cachedUrl = it[i]
                    if (!cachedUrl.isNullOrEmpty()) {
                        val cachedFile = File(cachedUrl)
                        if (cachedFile.exists()) {
                            compressedImages[i] = cachedFile
                        }
                    }
                }
            }
            // Each image gets a key from its content MD5. A fresh cached URL is reused directly.
            // Otherwise the image is queued for upload and its slot in uploadedImages holds an
            // empty URL until onUploadSuccess fills it, keeping slots in image order.
            val needUploads: MutableList<Pair<String, String?>> = ArrayList()
            for (file in compressedImages) {
                val key = CacheUtils.getFileMd5(file) + "_tencent_fusion"
                val cache = CacheUtils.getCache(
                    context, key,
                    BaseModel.CacheData::class.java
                )
                // cached upload urls stay valid for 12 hours
                val valid = cache?.takeIf {
                    (System.currentTimeMillis() - it.t < 43200000L) && !it.url.isNullOrEmpty()
                }
                if (valid != null) {
                    uploadedImages.add(Pair(key, valid.url!!))
                } else {
                    // An expired or URL-less entry is removed, so that a new one is written after
                    // the upload.
                    cache?.let { CacheUtils.removeCache(context, key) }
                    needUploads.add(Pair(key, file.absolutePath))
                    uploadedImages.add(Pair(key, ""))
                }
            }

            if (status >= 7) {
                this@FaceFusionTask.release()
                return@launch
            }
            // Only images without a fresh cached URL are sent, each built into a part from its
            // path and its cache key.
            if (needUploads.size > 0) {
                val parts: MutableList<MultipartBody.Part?> = ArrayList()
                for (p in needUploads) {
                    // A part that throws NullPointerException while being built fails the task.
                    try {
                        val part =
                            CacheUtils.createPart(p.second, "files", p.first)
                        parts.add(part)
                    } catch (_: NullPointerException) {
                        fail(-1, "internal error!")
                        return@launch
                    }
                }
                if (parts.isEmpty()) {
                    Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceDriven params error, finish")
                    fail(-1, "internal error!")
                    return@launch
                }
                // Status 2 marks the upload in flight; onUploadSuccess or onUploadFailure
                // continues from here.
                status = 2
                stateListener?.invoke(status, this@FaceFusionTask)
                taskListener?.onImagePaths(srcImagesPath, compressedImages.map { it.absolutePath })
                taskListener?.onEvent("AIface_loadingPage_upload", null)
                mService.uploadFaceImage(context, parts)
            } else {
                // Every image had a fresh cached URL, so the upload is skipped and the job is
                // enqueued at once with those URLs; onFaceFusionSuccess continues.
                status = 3
                stateListener?.invoke(status, this@FaceFusionTask)
                taskListener?.onResultPaths(srcImagesPath, compressedImages.map { it.absolutePath }, uploadedImages.map { it.second })
                mService.requestFaceFusion(
                    context, projectId!!, modelId!!, templateId,
                    uploadedImages.map { it.second },
                    if (userLevel == -1) (if (reupload) 1 else 0) else userLevel,
                )
            }
        }
    }

    // 继续Job，不需要重新上传,只需要知道Job ID
    override fun resumeJob(jobId: String, startProgress: Float) {
        // Resumes polling of an existing job from status 0 with no upload or enqueue. The bar
        // starts at startProgress with a fixed 30 s wait, and the first status query is sent at
        // once. Status 4 is set here without calling the state listener.
        if (status == 0) {
            if (jobId.isEmpty()) {
                fail(-1, "invalid parameter")
                return
            }
            if (isAutoDownload) {
                val s = saveDir
                if (s.isNullOrEmpty()) {
                    fail(-1, "invalid parameter")
                    return
                }
                if (s.endsWith(File.separator)) {
                    saveDir = s.substring(0, s.length - 1)
                }
            }
            this.jobId = jobId
            mService.setCallback(this)
            status = 4
            currentProgress = startProgress
            setWaitTime(30 * 1000L)
            // The tick interval is waitMillis / progressLimit / 5 in whole milliseconds. With
            // 30000 and 90 it is 333 / 5 = 66 ms, and 0.2 per tick reaches 90 after 450 ticks,
            // about 30 s.
            handler.sendEmptyMessageDelayed(100, waitMillis / progressLimit / 5)
            mService.requestFaceFusionResult(context, jobId)
        }
    }

    /**
     * 调用取消接口，release()
     */
    override fun cancel() {
        // The server cancel is sent only once a job id exists. Its success callback then releases
        // the task. Without a job id, an upload or enqueue in flight is released here.
        val uploading = jobId == null && (status == 2 || status == 3)
        if (jobId != null && projectId != null && modelId != null) {
            mService.cancelFaceFusion(context, jobId!!, projectId!!, modelId!!)
        }
        handler.removeCallbacksAndMessages(null)
        // Status only moves up to 7 from below, so cancelling a released task does not report 7
        // again.
        if (status < 7) {
            status = 7
            stateListener?.invoke(status, this)
        }
        if (uploading) this.release()
    }

    override fun getTaskType(): Int = 1

    fun getResultCallback(): ((Int, FaceFusionTask) -> Unit)? =
        stateListener

    fun setResultCallback(callback: ((Int, FaceFusionTask) -> Unit)?) {
        stateListener = callback
    }

    /**
     * Saves the result under saveDir, named by the current time in milliseconds with an .mp4
     * suffix, and reports status 5 before the download starts.
     */
    private fun downloadVideo(url: String) {
        Log.d("FaceFusionTask", "FaceFusionTask::download video url=" + url)
        val targetPath: String =
            saveDir + File.separator + System.currentTimeMillis().toString() + ".mp4"
        status = 5
        stateListener?.invoke(status, this)
        // downloader is dereferenced here, so it must be set whenever autoDownload is true.
        downloader!!.download(url, targetPath, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            override fun onProgress(progress: Int) {
                // Maps download progress onto the range left after the queue: starting from 90 at
                // 50 percent gives 90 + 10 * 50 / 100 = 95.
                currentProgress = (this@FaceFusionTask.progress + (100 - this@FaceFusionTask.progress) * progress / 100f)
                taskListener?.onUpdateProgress(currentProgress)
            }

            // A null path counts as a download failure with -9. A real path ends the task with
            // status 6, progress 100, the path stored in resultPath, onFinish and release.
            override fun onFinish(finalPath: String?) {
                if (finalPath == null) {
                    onDownloadFailure(-9, "save failed!")
                    return
                }
                Log.d("FaceFusionTask", "FaceFusionTask::download save path=" + finalPath)
                status = 6
                stateListener?.invoke(status, this@FaceFusionTask)
                currentProgress = 100f
                taskListener?.onUpdateProgress(currentProgress)
                taskListener?.onDownloadComplete(finalPath)
                resultPath = finalPath
                taskListener?.onFinish()
                this@FaceFusionTask.release()
            }

            override fun onDownloadFailure(code: Int, errorMsg: String?) {
                val msg = errorMsg ?: "Unknown"
                Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->downloadVideo, download video failure, msg=$msg")
                this@FaceFusionTask.fail(-9, msg)
            }
        })
    }

    /**
     * Repeat calls do nothing once status is 8, e.g. when fail has already released. Timers and
     * pending work are dropped and the service callback is detached. taskListener is cleared
     * before status 8 is reported, so only the state listener hears it.
     */
    override fun release() {
        if (status == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingQuery = null
        pendingProgress = null
        mService.setCallback(null)
        taskListener = null
        status = 8
        stateListener?.invoke(status, this)
        uploadedImages.clear()
        compressedImages.clear()
    }

    /**
     * Code -6 marks a retryable query error: the first two schedule another status query after 1 s
     * instead of failing, and a good query reply resets retryCount. Any other code, or a third -6
     * in a row, stops both timers, reports onFailure and releases.
     */
    fun fail(code: Int, message: String?) {
        if (code == -6) {
            if (retryCount < 2) {
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(101, 1000)
                retryCount++
            } else {
                handler.removeMessages(100)
                handler.removeMessages(101)
                taskListener?.onFailure(code, message)
                this.release()
            }
        } else {
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(code, message)
            this.release()
        }
    }

    /**
     * Also passes each new estimate, from the enqueue reply, a query reply or resumeJob, to the
     * task listener.
     */
    private fun setWaitTime(waitTime: Long) {
        this.waitMillis = waitTime
        taskListener?.onWaitTimeChange(waitTime)
    }

    /**
     * Adds 0.2 per tick and reschedules only while below progressLimit, so the bar stops at the
     * limit until the real result arrives.
     */
    private fun tickProgress() {
        currentProgress += 0.2f
        taskListener?.onUpdateProgress(currentProgress)
        if (currentProgress < progressLimit) {
            handler.sendEmptyMessageDelayed(100, waitMillis / progressLimit / 5)
        }
    }

    /**
     * Does nothing until a job id exists; replies arrive in onQuerySuccess or onQueryFailure.
     */
    private fun queryJobStatus() {
        if (jobId != null) {
            mService.requestFaceFusionResult(context, jobId!!)
        }
    }


    override fun onFaceSwapSuccess(response: Response<FaceSwapResponse?>?) {

    }

    override fun onFaceSwapFailure(throwable: Throwable?) {

    }

    /**
     * body.d is the list of names of the uploaded images; a code other than 200 or an empty list
     * fails with -2.
     */
    override fun onUploadSuccess(response: Response<BaseModel.UploadImageResponse?>?) {
        val body = response?.body()
        if (body != null) {
            val name = body.d
            if (body.c != 200 || name.isNullOrEmpty()) {
                val cause: String = if (body.d == null) {
                    "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                this.fail(-2, cause)
                return
            }
            // Each returned name fills the earliest slot that still holds an empty URL and is
            // cached with the current time, so names are matched to images in upload order. Slots
            // that already hold cached URLs are skipped because they are not empty.
            for (n in name) {
                val size = uploadedImages.size - 1
                if (size >= 0) {
                    for (i in 0..size) {
                        if (uploadedImages[i].second.isEmpty()) {
                            val key = uploadedImages[i].first
                            uploadedImages[i] = Pair(key, n)
                            CacheUtils.putCache(
                                context, key,
                                BaseModel.CacheData(n, key, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }
            }
            // With every URL known, status 3 is reported and the job is enqueued;
            // onFaceFusionSuccess continues.
            status = 3
            stateListener?.invoke(status, this)
            taskListener?.onResultPaths(
                srcPaths, compressedImages.map { it.absolutePath },
                uploadedImages.map { it.second }
            )
            mService.requestFaceFusion(
                context, projectId!!, modelId!!, templateId,
                uploadedImages.map { it.second },
                if (userLevel == -1) (if (reupload) 1 else 0) else userLevel,
            )
            return
        }
        // Neither a response nor a body arrived; the cause records the HTTP code and message when
        // there is a response.
        val cause: String = if (response == null) {
            "response=null"
        } else if (response.body() == null) {
            "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            "code=" + response.code() + ", msg=" + response.message()
        }
        taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->uploadFaceImageSuccess, case=$cause")
        this.fail(-2, cause)
    }

    override fun onUploadFailure(throwable: Throwable?) {
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionFailure, throwable = $throwable")
        // A socket timeout maps to -4; any other error maps to -2 with its message, or "Unknown"
        // without one.
        if (throwable is SocketTimeoutException) {
            taskListener?.onEvent("AIface_loadingPage_upload_failed", "timeout")
            this.fail(-4, "timeout")
        } else {
            val msg = if (throwable?.message != null) throwable.message else "Unknown"
            taskListener?.onEvent("AIface_loadingPage_upload_failed", msg!!)
            this.fail(-2, msg)
        }
    }

    override fun onFaceFusionSuccess(response: Response<FaceFusionResponse?>?) {
        // A reply arriving after the job is queued, cancelled or released is ignored.
        if (status >= 4) {
            return
        }
        val body: FaceFusionResponse? = response?.body()
        if (body != null) {
            val d = body.d
            if (body.c == 200 && d != null && d.jobId != null) {
                jobId = d.jobId
                if (jobId != null) {
                    status = 4
                    stateListener?.invoke(status, this)
                    taskListener?.onUploadComplete(this)
                    // Zero means this is the first enqueue. The wait comes from the reply in
                    // seconds, or 30 s without one. Progress ticks then start and the first query
                    // fires after a third of the wait, e.g. 30000 / 3 = 10000 ms. If a wait is
                    // already set, only a query is scheduled, no sooner than 3 s.
                    if (waitMillis == 0L) {
                        setWaitTime(if (d.waitTime > 0) (d.waitTime * 1000).toLong() else 30 * 1000L)
                        // 启动进度刷新
                        handler.sendEmptyMessageDelayed(100, waitMillis / progressLimit / 5)
                        // 启动队列查询
                        handler.sendEmptyMessageDelayed(101, waitMillis / 3)
                    } else {
                        val interval = (waitMillis / 6).coerceAtLeast(3000L)
                        handler.sendEmptyMessageDelayed(101, interval)
                    }
                }
                return
            }
            // Known service codes get their own failures: no face detected maps to -5 and the
            // enqueue limit to -7; any other rejection maps to -3.
            if (body.c == TencentErrorCode.NO_FACE_DETECTED.code) {
                Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionSuccess, body.c=1011, msg=" + body.m)
                handler.removeCallbacksAndMessages(null)
                taskListener?.onEvent("AIface_loadingPage_no_face_server", null)
                this.fail(-5, "body.c=1011, msg=" + body.m)
                return
            }
            if (body.c == TencentErrorCode.ENQUEUE_LIMIT.code) {
                Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionSuccess, body.c=1002, msg=" + body.m)
                taskListener?.onEvent("AIface_loadingPage_upload_noline", null)
                this.fail(-7, "body.c=1002, msg=" + body.m)
                return
            }
            val cause: String = if (d == null) {
                "code=" + body.c + ", d=null, msg=" + body.m
            } else if (d.jobId == null) {
                "code=" + body.c + ", jobId=null, msg=" + body.m
            } else {
                "code=" + body.c + ", jobId=" + d.jobId + ", msg=" + body.m
            }
            Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionSuccess, cause=$cause")
            this.fail(-3, cause)
            return
        }
        val cause: String = if (response == null) {
            "response=null"
        } else if (response.body() == null) {
            "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            "code=" + response.code() + ", msg=" + response.message()
        }
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionSuccess, case=$cause")
        this.fail(-3, cause)
    }

    override fun onFaceFusionFailure(throwable: Throwable?) {
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->requestFaceFusionFailure, throwable = $throwable")
        if (throwable is SocketTimeoutException) {
            taskListener?.onEvent("AIface_loadingPage_enqueue_failed", "timeout")
            this.fail(-4, "timeout")
        } else {
            val msg = throwable?.message ?: "Unknown"
            taskListener?.onEvent("AIface_loadingPage_enqueue_failed", msg)
            this.fail(-3, msg)
        }
    }

    override fun onQuerySuccess(response: Response<FaceFusionResult?>?) {
        val body: FaceFusionResult? = response?.body()
        if (body != null) {
            val fusionData = body.d
            // For a non-200 code or missing data, the timeout-retry code goes to -6, which fail
            // retries up to twice. The four face problems fail with the service code itself and
            // the message "picture need reselect". Any other code fails with -8.
            if (body.c != 200 || fusionData == null) {
                if (body.c != TencentErrorCode.TIMEOUT_RETRY.code) {
                    if (body.c == TencentErrorCode.NO_FACE_DETECTED.code
                        || body.c == TencentErrorCode.FACE_AREA_INVALID.code
                        || body.c == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code
                        || body.c == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code
                    ) {
                        this.fail(body.c, "picture need reselect")
                        return
                    }
                    val cause: String = if (body.d == null) {
                        "code=" + body.c + ", d=null, msg=" + body.m
                    } else {
                        "code=" + body.c + ", msg=" + body.m
                    }
                    Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
                    this.fail(-8, cause)
                    return
                }
                val cause: String = if (body.d == null) {
                    "code=" + body.c + ", d=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
                this.fail(-6, cause)
                return
            }
            // A good reply clears the retry count and updates the wait estimate when the server
            // sends one, in seconds.
            retryCount = 0
            if (fusionData.waitTime > 0) {
                this.setWaitTime((fusionData.waitTime * 1000).toLong())
            }
            val tmp = "c=200, status=" + fusionData.jobStatus + ", msg=" + body.m
            // Three job states end polling. The first gives the video URL, which is downloaded or,
            // without autoDownload, ends the task at 100. The second fails with -5 and the third
            // with -8. Any other state keeps polling.
            when (fusionData.jobStatus) {
                "处理完成" -> {
                    handler.removeMessages(100)
                    // The current bar value is frozen so that download progress continues from it.
                    progress = currentProgress
                    val output = fusionData.videoFaceFusionOutput
                    Log.d("FaceFusionTask", "FaceFusionTask::getFaceFusionResultSuccess output = $output")
                    taskListener?.onResultUrl(output.videoUrl)
                    if (isAutoDownload) {
                        this.downloadVideo(output.videoUrl)
                    } else {
                        currentProgress = 100f
                        taskListener?.onUpdateProgress(currentProgress)
                        taskListener?.onFinish()
                        this.release()
                    }
                    return
                }
                "处理失败" -> {
                    Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->getFaceFusionResultSuccess, cause=$tmp")
                    handler.removeCallbacksAndMessages(null)
                    this.fail(-5, tmp)
                    return
                }
                "其他错误" -> {
                    Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->getFaceFusionResultSuccess, cause=$tmp")
                    handler.removeCallbacksAndMessages(null)
                    this.fail(-8, tmp)
                    return
                }
            }

            Log.d("FaceFusionTask", "FaceFusionTask::getFaceFusionResultSuccess, result = $tmp")
            // The next query comes after a sixth of the wait, at least 3 s: 30000 gives 5000 ms
            // and 12000 gives 3000 ms.
            val sendMessageDelayed = (this.waitMillis / 6).coerceAtLeast(3000L)
            // Removing the old message first keeps only one query pending.
            handler.removeMessages(101)
            handler.sendEmptyMessageDelayed(101, sendMessageDelayed)
            return
        }
        // A missing response or body also counts as the retryable -6.
        val cause: String = if (response == null) {
            "response=null"
        } else if (response.body() == null) {
            "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            "code=" + response.code() + ", msg=" + response.message()
        }
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
        this.fail(-6, cause)
    }

    /**
     * A transport error on the status query fails with -10 and is not retried; the release after
     * it returns at once because fail has already released.
     */
    override fun onQueryFailure(throwable: Throwable?) {
        val msg = if (throwable?.message != null) throwable.message else "Unknown"
        Log.e("FaceFusionTask", "FaceFusionTask::Error! fun->cancelFaceFusionFailure, cause=$msg")
        this.fail(-10, msg!!)
        this.release()
    }

    /**
     * Any reply to the cancel request releases the task, whatever its code; the code is only
     * logged.
     */
    override fun onCancelSuccess(response: Response<CancelResponse?>?) {
        when {
            response == null -> Log.d("FaceFusionTask", "FaceFusionTask::cancelFaceFusion，response=null")
            response.body() == null -> Log.d("FaceFusionTask", "FaceFusionTask::cancelFaceFusion，body=null")
            response.body()!!.c == 200 -> Log.d("FaceFusionTask", "FaceFusionTask::cancel succeed!")
            else -> Log.d("FaceFusionTask", "FaceFusionTask::body.c=" + response.body()!!.c + ", body.m=" + response.body()!!.m)
        }
        this.release()
    }

    /**
     * A failed cancel request also releases, so the task ends either way.
     */
    override fun onCancelFailure(throwable: Throwable?) {
        val msg = throwable?.message ?: "Unknown"
        Log.e("FaceFusionTask", "FaceFusionTask::getFaceFusionResultFailure, cause=$msg")
        this.release()
    }

    /**
     * Message 100 is a progress tick and 101 a status query. While paused, the work is stored
     * instead of run, and only the latest of each kind is kept.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (paused) pendingProgress = Runnable { tickProgress() }
                else {
                    this.tickProgress()
                }
            }

            101 -> {
                if (paused) pendingQuery = Runnable { queryJobStatus() }
                else {
                    this.queryJobStatus()
                }
            }
        }
    }
}
