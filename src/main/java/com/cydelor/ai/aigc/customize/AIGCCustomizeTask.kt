/*
 * Runs one custom AIGC generation job from parameter checks to result delivery, driven by
 * callbacks from AIGCServer. For action 1, start compresses local images and lets the listener
 * swap them out. It reuses upload URLs cached for 12 hours and uploads the rest, then submits the
 * request. While the server works, handler message 100 fakes progress up to progressCap and
 * message 101 polls the job status. On success, the result URLs are either reported or downloaded
 * to saveDir. Every error goes through fail, which retries only code -6 and otherwise calls
 * finish, so configure must be called before start or resumeJob because mService is lateinit.
 */
package com.cydelor.ai.aigc.customize

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.aigc.AIGCCallback
import com.cydelor.ai.aigc.AIGCResult
import com.cydelor.ai.aigc.AIGCServer
import com.cydelor.ai.aigc.CancelResponse
import com.cydelor.ai.photo.UrlData
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.*
import listener.*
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
 * The numeric status moves 1 compress, 2 upload, 3 enqueue, 4 polling, 5 download, 6 done, 7
 * cancelled and 8 finished, and each change is pushed to progressListener.
 */
class AIGCCustomizeTask(private val mContext: Context) : BaseTask(mContext), AIGCCallback {
    /**
     * AI 服务接口
     */
    private lateinit var mService: AIGCServer

    /**
     * 基础进度
     */
    private var baseProgress: Float = 0.0f

    /**
     * 任务等待时间
     */
    private var waitTime: Long = 0

    /**
     * 任务开始时间（毫秒）
     */
    private var startTime: Long = 0

    /**
     * 任务状态变化回调
     */
    var progressListener: ((Int, AIGCCustomizeTask) -> Unit)? = null

    /**
     * 暂停时延后执行查询和进度更新
     */
    private var paused = false

    /**
     * 查询任务
     */
    private var queryTask: Runnable? = null

    /**
     * 进度更新任务
     */
    private var progressTick: Runnable? = null

    /**
     * 已下载的文件数量
     */
    var downloadedCount: Int = 0

    /**
     * 服务端最大进度值
     */
    private var progressCap: Int = SERVER_MAX_PROGRESS_WITH_DOWNLOAD

    /**
     * 接口调用超时时间，单位：毫秒
     */
    private val timeoutMs = 300000L

    /**
     * Holds one entry per compressed image, in the same order, keyed "<md5>_fusion". The second
     * value is a cached URL or "" until onUploadImageResponse fills it, and the list of second
     * values becomes imageUrls.
     */
    private val urlPairs: MutableList<Pair<String, String>> = arrayListOf()

    /**
     * Set from customizeParam.deepCopy() in configure. It is the request sent after an upload, and
     * its resultCount decides when downloads are complete.
     */
    private var requestParam: CustomizeParam? = null

    /**
     * Maps each result URL to its last reported download percent; onProgress averages all entries
     * into the overall progress.
     */
    var downloadProgressMap: HashMap<String, Int> = hashMapOf()

    // region [public methods]

    override fun getTaskType(): Int {
        return 4
    }

    /**
     * Validates the request synchronously, then does compression, cache lookup and the upload or
     * enqueue on Dispatchers.IO. Every validation failure goes through fail with code -1, which
     * ends in finish.
     */
    override fun start(
        aiFaceRequestParam: AiFaceRequestParam
    ) {
        var isNetWorkUrl = true
        // Any status above 0 means the task has already run, so a second start is ignored.
        if (status > 0) return
        // 本地下载参数检测
        if (autoDownload) {
            if (saveDir.isNullOrEmpty()) {
                fail(-1, "invalid parameter")
                return
            }
            // Strips one trailing separator so downloadUrl joins directory and file name with
            // exactly one; "/data/out/" becomes "/data/out".
            if (saveDir!!.endsWith(File.separator)) {
                this.saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }
        if (aiFaceRequestParam.srcImages.isNullOrEmpty()) {
            fail(-1, "invalid width parameter")
            return
        }
        if (aiFaceRequestParam.customizeParam == null) {
            fail(-1, "invalid width parameter")
            return
        }
        // Action 0 is rejected. Action 1 is the image path handled below, and any other value is
        // sent to the server as it is.
        if (aiFaceRequestParam.customizeParam?.action == 0) {
            fail(-1, "invalid action parameter")
            return
        }
        // A width that is null or not positive fails; for example, null becomes 0 through the
        // elvis operator and is rejected.
        if (aiFaceRequestParam.customizeParam?.width == null || (aiFaceRequestParam.customizeParam?.width ?: 0) <= 0) {
            fail(-1, "invalid width parameter")
            return
        }
        if (aiFaceRequestParam.customizeParam?.height == null || (aiFaceRequestParam.customizeParam?.height ?: 0) <= 0) {
            fail(-1, "invalid height parameter")
            return
        }
        if (TextUtils.isEmpty(signKey)) {
            fail(-1, "invalid signKey parameter")
            return
        }
        if (TextUtils.isEmpty(templateId)) {
            fail(-1, "invalid parameter")
            return
        }
        // Only action 1 needs source images. A path not starting with "http" counts as local and
        // must exist. One local path switches the whole batch to compress-and-upload mode.
        if (isSingleAction(aiFaceRequestParam.customizeParam!!)) {
            if (aiFaceRequestParam.srcImages.isNullOrEmpty()) {
                fail(-1, "invalid parameter")
                return
            }
            aiFaceRequestParam.srcImages?.forEach {
                if (!it.startsWith("http")) {
                    isNetWorkUrl = false
                    if (!File(it).exists()) {
                        fail(-1, "invalid parameter")
                        return
                    }
                }
            }
            // inputImages and compressedImages are reset only here, so a non-image action leaves
            // them as they were.
            inputImages.clear()
            aiFaceRequestParam.srcImages?.let { inputImages.addAll(it) }
            compressedImages.clear()
        }
        isInterrupted = false
        // The callback is registered before any request is sent, so every server response is
        // routed to this task.
        mService.setCallback(this)

        CoroutineScope(Dispatchers.IO).launch {
            // For actions other than 1, the caller's customizeParam is submitted directly, with no
            // images and no upload.
            if (!isSingleAction(aiFaceRequestParam.customizeParam!!)) {
                status = 3
                progressListener?.invoke(
                    status,
                    this@AIGCCustomizeTask
                )
                mService.requestAIGCCustomize(
                    mContext,
                    userId,
                    signKey!!,
                    aiFaceRequestParam.customizeParam!!
                )
                return@launch
            }
            val files = mutableListOf<Pair<String, String>>() // 待上传图片
            if (!isNetWorkUrl) {
                // 补充存储文件对象
                inputImages.forEach {
                    compressedImages.add(File(it))
                }
                status = 1
                progressListener?.invoke(
                    status,
                    this@AIGCCustomizeTask
                )
                listener?.onCompressStart()
                // Status 8 means finish already ran, possibly from inside a listener callback, so
                // the coroutine stops.
                if (status == 8) return@launch
                compressedImages.forEachIndexed { index, file ->
                    if (!FileUtils.isFileExists(file)) {
                        fail(-1, "file does not exist!")
                        return@launch
                    }
                    // Each file is recompressed to the requested resolution as JPEG under
                    // maxFileSize. The result replaces the entry at the same index, so order is
                    // kept.
                    compressedImages[index] = Compressor.compress(mContext, file) {
                        resolution(aiFaceRequestParam.targetWidth, aiFaceRequestParam.targetHeight)
                        format(Bitmap.CompressFormat.JPEG)
                        size(
                            aiFaceRequestParam.maxFileSize
                        )
                    }
                }
                if (status == 8) return@launch
                // 由监听方处理图片，返回可替换的文件路径
                val resultFilePaths = listener?.processImages(
                    compressedImages.map {
                        it.absolutePath
                    }
                )
                resultFilePaths?.forEachIndexed { index, path ->
                    val file = if (TextUtils.isEmpty(path)) {
                        null
                    } else {
                        File(path)
                    }
                    if (file?.exists() == true) {
                        compressedImages[index] = file
                    }
                }
                // 复用 12 小时内已上传图片的缓存地址
                compressedImages.forEach {
                    val md5 = CacheUtils.getFileMd5(it)
                    val key = "${md5}_fusion"
                    val cacheData = CacheUtils.getCache(
                        mContext,
                        key,
                        BaseModel.CacheData::class.java
                    )
                    if (cacheData == null || System.currentTimeMillis() - cacheData.t >= 12 * 60 * 60 * 1000L || TextUtils.isEmpty(
                            cacheData.url
                        )
                    ) {
                        cacheData?.let {
                            CacheUtils.removeCache(mContext, key)
                        }
                        files.add(Pair(key, it.absolutePath))
                        urlPairs.add(Pair(key, ""))
                    } else {
                        urlPairs.add(Pair(key, cacheData.url))
                    }
                }
            }
            // 需要批量上传的照片存在
            if (files.size > 0) {
                val params = mutableListOf<MultipartBody.Part>()
                for (it in files) {
                    try {
                        // If building a part throws NullPointerException, the matching empty
                        // placeholder is removed. That keeps the count of empty slots equal to the
                        // number of files actually uploaded.
                        val multiPartFile = CacheUtils.createFilePart(it.second, "files", it.first)
                        params.add(multiPartFile)
                    } catch (e: NullPointerException) {
                        urlPairs.remove(Pair(it.first, ""))
                    }
                }
                // When no part could be built, there is nothing to upload and the task fails with
                // -1.
                if (params.isEmpty()) {
                    Log.e(TAG, "AIGCCustomizeTask::Error! fun->requestAIGC params error, finish")
                    fail(-1, "internal error!")
                    return@launch
                }
                status = 2
                progressListener?.invoke(
                    status,
                    this@AIGCCustomizeTask
                )
                listener?.onUploadStart(
                    inputImages,
                    compressedImages.map { it.absolutePath })
                listener?.onEvent("AIface_loadingPage_upload")
                // The response arrives in onUploadImageResponse, which fills the placeholders and
                // then enqueues the job.
                mService.uploadFaceImages(mContext, userId, signKey, params)
            } else {
                // Every URL is already known here, either as network sources or as cached upload
                // URLs, so the job is enqueued at once.
                status = 3
                progressListener?.invoke(
                    status,
                    this@AIGCCustomizeTask
                )
                listener?.onEnqueue(
                    inputImages,
                    compressedImages.map { it.absolutePath },
                    if (isNetWorkUrl) {
                        inputImages
                    } else {
                        urlPairs.map { it.second }
                    }
                )
                // The URLs are written onto the caller's customizeParam, not onto requestParam,
                // before it is submitted.
                aiFaceRequestParam.customizeParam!!.imageUrls =
                    if (isNetWorkUrl) {
                        inputImages
                    } else {
                        urlPairs.map { it.second }
                    }
                mService.requestAIGCCustomize(
                    mContext,
                    userId,
                    signKey!!,
                    aiFaceRequestParam.customizeParam!!
                )
            }
        }
    }

    /**
     * Reattaches to an existing server job and goes straight to polling. This works only from
     * status 0, and startTime is reset so the 300 s timeout counts from the resume. Status is set
     * to 4 without notifying progressListener, and message 100 is not scheduled here.
     */
    override fun resumeJob(jobId: String, baseProgress: Float) {
        if (status == 0) {
            if (jobId.isEmpty()) {
                fail(-1, "invalid parameter")
                return
            }
            if (autoDownload && (saveDir.isNullOrEmpty())) {
                fail(-1, "invalid parameter")
                return
            }
            if (autoDownload && saveDir!!.endsWith(File.separator)) {
                this.saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }

            this.jobId = jobId
            startTime = System.currentTimeMillis()

            mService.setCallback(this)

            status = 4

            mService.requestAiCustomizeResult(mContext, userId, jobId, signKey)
        }
    }

    /**
     * 取消服务端任务并将任务置为取消状态
     */
    override fun cancelJob(reason: String) {
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(userId)) {
            mService.cancelAiCustomize(
                mContext,
                jobId!!,
                reason,
                userId,
                signKey
            )
        }
        handler.removeCallbacksAndMessages(null)
        // Only a status below 7 becomes 7, so an already finished task (8) is never moved back.
        if (status < 7) {
            status = 7
            progressListener?.invoke(
                status,
                this@AIGCCustomizeTask
            )
        }
        if (TextUtils.isEmpty(jobId) || TextUtils.isEmpty(userId)) {
            finish()
        }
    }

    /**
     * A successful upload needs code 200 and a non-empty list of URLs. Any other body, a null body
     * or a null response fails with -2.
     */
    override fun onUploadImageResponse(result: Response<BaseModel.UploadImageResponse>?) {
        val data = result?.body()
        if (data != null) {
            if (data.c == 200 && !data.d.isNullOrEmpty()) {
                // 批量上传成功
                data.d?.forEach { url ->
                    // 第一次将空的元素赋值
                    for (index in urlPairs.indices) {
                        if (TextUtils.isEmpty(urlPairs[index].second)) {
                            // Although named md5, this holds the full "<md5>_fusion" key, which is
                            // the same key start reads the cache with.
                            val md5 = urlPairs[index].first
                            urlPairs[index] = Pair(md5, url)
                            CacheUtils.putCache(
                                mContext,
                                md5,
                                BaseModel.CacheData(
                                    url,
                                    md5,
                                    System.currentTimeMillis()
                                )
                            )
                            break
                        }
                    }
                }
                status = 3
                progressListener?.invoke(
                    status,
                    this@AIGCCustomizeTask
                )
                listener?.onEnqueue(
                    inputImages,
                    compressedImages.map { it.absolutePath },
                    urlPairs.map { it.second })
                // This path submits requestParam from configure. If it is null, the method returns
                // after status 3 without sending anything.
                requestParam?.imageUrls = urlPairs.map { it.second }
                mService.requestAIGCCustomize(
                    mContext,
                    userId,
                    signKey!!,
                    requestParam
                        ?: return
                )
            } else {
                val errorMsg = if (data.d == null) {
                    "code=${data.c}, " + "body.d(url)=null, msg=${data.m}"
                } else {
                    "code=${data.c}, msg=${data.m}"
                }
                listener?.onEvent("AIface_loadingPage_upload_failed",
                    errorMsg
                )
                Log.e(TAG, "AIGCCustomizeTask::Error! fun->uploadFaceImageSuccess, cause= $errorMsg")
                fail(-2, errorMsg)
            }
        } else {
            val errorMsg = if (result == null) {
                "response=null"
            } else if (result.body() == null) {
                "body=null, code=${result.code()}, msg=${result.message()}"
            } else {
                "code=${result.code()}, msg=${result.message()}"
            }
            listener?.onEvent("AIface_loadingPage_upload_failed",
                errorMsg
            )
            Log.e(TAG, "AIGCCustomizeTask::Error! fun->uploadFaceImageSuccess, case=$errorMsg")
            fail(-2, errorMsg)
        }
    }

    /**
     * 图片上传失败
     */
    override fun onUploadImageFailure(t: Throwable?) {
        Log.e(TAG, "AIGCCustomizeTask::Error! fun->requestAIGCFailure, throwable = $t")
        // A socket timeout is reported as -4; any other upload error is -2 with the throwable's
        // message or "Unknown".
        if (t is SocketTimeoutException) {
            listener?.onEvent("AIface_loadingPage_upload_failed", "timeout")
            fail(-4, "timeout")
        } else {
            listener?.onEvent("AIface_loadingPage_upload_failed",
                "${t?.message ?: "Unknown"}")
            fail(-2, t?.message ?: "Unknown")
        }
    }

    /**
     * 接口请求失败
     */
    override fun onEnqueueFailure(t: Throwable?) {
        Log.e(TAG, "AIGCCustomizeTask::Error! fun->requestAIGCFailure, throwable = $t")
        if (t is SocketTimeoutException) {
            listener?.onEvent("AIface_loadingPage_enqueue_failed", "timeout")
            fail(-4, "timeout")
        } else {
            listener?.onEvent("AIface_loadingPage_enqueue_failed",
                "${t?.message ?: "Unknown"}")
            fail(-3, t?.message ?: "Unknown")
        }
    }

    /**
     * 接口请求回调
     *
     * @param result Response<AIGCResult>?
     */
    override fun onEnqueueResponse(result: Response<AIGCResult>?) {
        // Once polling has begun (status 4 or higher), a late or repeated enqueue response is
        // ignored and cannot restart the timers.
        if (status >= 4) {
            return
        }
        val data = result?.body()
        if (data != null) {
            // The response must carry a jobId. A missing async flag is treated as asynchronous,
            // so the job is polled.
            if (data.c == 200 && data.d != null && data.d?.jobId != null) {
                // 排队成功
                startTime = System.currentTimeMillis()
                jobId = data.d?.jobId ?: return
                // The server's waitTime is in seconds, and a missing async flag means the job is
                // polled rather than read directly.
                val needPoll = data.d?.async ?: true
                if (jobId == null) {
                    return
                }
                if (needPoll) {
                    isAsync = true
                    status = 4
                    progressListener?.invoke(
                        status,
                        this@AIGCCustomizeTask
                    )
                    listener?.onEnqueueSuccess(this@AIGCCustomizeTask)
                    val responseTime = data.d?.waitTime ?: 0f
                    // waitTime is 0 only on the first enqueue, when it is set in ms with a 10 s
                    // default. Ticks go every waitTime/progressCap/5 ms: 10000/90/5 gives 22 ms,
                    // and 450 ticks of 0.2 reach 90 in about 9.9 s. The first poll comes after 1
                    // s.
                    if (waitTime == 0L) {
                        setWaitTime(if (responseTime > 0) (responseTime * 1000).toLong() else 10 * 1000L)
                        handler
                            .sendEmptyMessageDelayed(
                                100,
                                waitTime / progressCap / 5
                            )
                        handler.sendEmptyMessageDelayed(
                            101,
                            1000
                        )
                    } else {
                        // On later enqueue responses only the poll is rescheduled, never sooner
                        // than 1000 ms.
                        handler.sendEmptyMessageDelayed(
                            101,
                            kotlin.math.max(1000L, responseTime.toLong())
                        )
                    }
                    return
                }
                // 处理非排队接口结果
                isAsync = false
                onQueryResult(result)
            } else if (data.c == TencentErrorCode.NO_FACE_DETECTED.code) {
                Log.e(
                    TAG,
                    "AIGCCustomizeTask::Error! fun->requestAIGCSuccess, body.c=1011, msg=${data.m}"
                )
                handler.removeCallbacksAndMessages(null)
                listener?.onEvent("AIface_loadingPage_no_face_server")
                fail(-5, "body.c=1011, msg=${data.m}")
            } else if (data.c == TencentErrorCode.ENQUEUE_LIMIT.code) {
                Log.e(
                    TAG,
                    "AIGCCustomizeTask::Error! fun->requestAIGCSuccess, body.c=1002, msg=${data.m}"
                )
                listener?.onEvent("AIface_loadingPage_upload_noline")
                fail(-7, "body.c=1002, msg=${data.m}")
            } else {
                // The message says whether d or jobId was missing before failing with -3.
                val errorMsg = if (data.d == null) {
                    "code=${data.c}, d=null, msg=${data.m}"
                } else if (data.d?.jobId == null) {
                    "code=${data.c}, jobId=null, msg=${data.m}"
                } else {
                    "code=${data.c}, jobId=${data.d?.jobId}, msg=${data.m}"
                }
                Log.e(TAG, "AIGCCustomizeTask::Error! fun->requestAIGCSuccess, cause=$errorMsg")
                fail(-3, errorMsg)
            }
        } else {
            // A null response or body fails with -3, the enqueue error code.
            val errorMsg = if (result == null) {
                "response=null"
            } else if (result.body() == null) {
                "body=null, code=${result.code()}, msg=${result.message()}"
            } else {
                "code=${result.code()}, msg=${result.message()}"
            }
            Log.e(TAG, "AIGCCustomizeTask::Error! fun->requestAIGCSuccess, case=$errorMsg")
            fail(-3, errorMsg)
        }
    }

    /**
     * 任务进度查询回调。
     */
    override fun onQueryResult(result: Response<AIGCResult>?) {
        // Handles each poll result. Success leads to finish or downloads, server failures end the
        // task, and any other job status schedules the next poll.
        val data = result?.body()
        if (data != null) {
            if (data.c == 200 && data.d != null) {
                // 重置重试次数
                setRetry(0)
                // A positive server waitTime, in seconds, replaces the poll interval in ms; for
                // example, 2.5 becomes 2500.
                if ((data.d?.waitTime ?: 0F) > 0) {
                    setWaitTime(((data.d?.waitTime ?: 0F) * 1000).toLong())
                }
                val details = "c=${data.c}, status=${data.d?.jobStatus}, msg=${data.m}"
                when (data.d?.jobStatus) {
                    "success" -> {
                        // Only the fake-progress ticks are removed. No new poll is scheduled in
                        // this branch, so polling stops.
                        handler.removeMessages(100)
                        // The progress reached so far becomes the floor that download percentages
                        // scale up from.
                        baseProgress = progress
                        val output = data.d
                        Log.d(TAG, "AIGCCustomizeTask::getAIGCResultSuccess output = $output")
                        // Without result URLs the method returns without finishing or reporting.
                        val urls = output?.urlListObjects ?: return
                        listener?.onResultUrls(urls)
                        // 不需要下载保存到文件系统中时，后续使用线上文件地址即可
                        if (!autoDownload) {
                            updateProgress(100.0F)
                            listener?.onProgress(progress)
                            status = 6
                            progressListener?.invoke(
                                status,
                                this@AIGCCustomizeTask
                            )
                            listener?.onFinish()
                            finish()
                            return
                        }
                        // Each URL starts its own download; the task finishes when downloadedCount
                        // reaches requestParam.resultCount.
                        urls.forEachIndexed { index, url ->
                            downloadUrl(index, url)
                        }
                    }
                    "fail" -> {
                        Log.e(
                            TAG, "AIGCCustomizeTask::Error! fun->getAIGCResultSuccess, cause=$details"
                        )
                        handler.removeCallbacksAndMessages(null)
                        fail(-5, details)
                    }
                    "其他错误" -> {
                        Log.e(
                            TAG, "AIGCCustomizeTask::Error! fun->getAIGCResultSuccess, cause=$details"
                        )
                        handler.removeCallbacksAndMessages(null)
                        fail(-8, details)
                    }
                    else -> {
                        Log.d(TAG, "AIGCCustomizeTask::getAIGCResultSuccess, result = $details")
                        handler.removeMessages(101)
                        handler.sendEmptyMessageDelayed(
                            101,
                            kotlin.math.max(
                                1000L,
                                waitTime
                            )
                        )
                    }
                }
            } else {
                // The server's timeout-retry code maps to -6, which fail may retry by polling
                // again.
                if (data.c == TencentErrorCode.TIMEOUT_RETRY.code) {
                    val errorMsg = if (data.d == null) {
                        "code=${data.c}, d=null, msg=${data.m}"
                    } else {
                        "code=${data.c}, msg=${data.m}"
                    }
                    Log.e(TAG, "AIGCCustomizeTask::Error! fun->getAIGCResultSuccess, cause=$errorMsg")
                    fail(-6, errorMsg)
                    return
                }
                // Face-quality codes are passed on as the failure code itself, so the caller can
                // tell the user to pick another picture.
                if (data.c == TencentErrorCode.NO_FACE_DETECTED.code
                    || data.c == TencentErrorCode.FACE_AREA_INVALID.code
                    || data.c == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code
                    || data.c == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code
                ) {
                    fail(data.c, "picture need reselect")
                    return
                }
                val errorMsg = if (data.d == null) {
                    "code=${data.c}, d=null, msg=${data.m}"
                } else {
                    "code=${data.c}, msg=${data.m}"
                }
                Log.e(TAG, "AIGCCustomizeTask::Error! fun->getAIGCResultSuccess, cause=$errorMsg")
                fail(-8, errorMsg)
            }
        } else {
            // A null response or body fails with -6 and can be retried through fail.
            val errorMsg = if (result == null) {
                "response=null"
            } else if (result.body() == null) {
                "body=null, code=${result.code()}, msg=${result.message()}"
            } else {
                "code=${result.code()}, msg=${result.message()}"
            }
            Log.e(TAG, "AIGCCustomizeTask::Error! fun->getAIGCResultSuccess, cause=$errorMsg")
            fail(-6, errorMsg)
        }
    }

    /**
     * 任务进度查询失败
     */
    override fun onQueryFailure(t: Throwable?) {
        // Network errors while polling use -6, so a short outage is retried up to twice.
        val cause = t?.message ?: "Unknown"
        Log.e(TAG, "AIGCCustomizeTask::getAIGCResultFailure, cause=$cause")
        fail(-6, cause)
    }

    /**
     * The cancel outcome is only logged; the task finishes in every case.
     */
    override fun onCancelResponse(result: Response<CancelResponse>?) {
        if (result == null) {
            Log.d(TAG, "AIGCCustomizeTask::cancelAIGC，response=null")
        } else {
            val body = result.body()
            if (body == null) {
                Log.d(TAG, "AIGCCustomizeTask::cancelAIGC，body=null")
            } else {
                if (body.c == 200) {
                    Log.d(TAG, "AIGCCustomizeTask::cancel succeed!")
                } else {
                    Log.d(
                        TAG,
                        "AIGCCustomizeTask::body.c=${body.c}, body.m=${body.m}"
                    )
                }
            }
        }
        finish()
    }

    override fun onCancelFailure(t: Throwable?) {
        val cause = t?.message ?: "Unknown"
        Log.e(TAG, "AIGCCustomizeTask::Error! fun->cancelAIGCFailure, cause=$cause")
        // fail already calls finish; the second finish returns at once because status is 8.
        fail(-10, cause)
        finish()
    }

    /**
     * 资源释放
     */
    override fun release() {

    }

    /**
     * Message 100 advances fake progress and message 101 polls. While paused, each is stored as a
     * Runnable instead of run.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (paused) {
                    progressTick = Runnable {
                        advanceProgress()
                    }
                } else {
                    advanceProgress()
                }
            }
            101 -> {
                // 超过请求超时时间，则认为任务超时，取消任务
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    cancelJob("sys")
                    fail(-4, "timeout")
                    return
                }
                if (paused) {
                    queryTask = Runnable {
                        pollJobStatus()
                    }
                } else {
                    pollJobStatus()
                }
            }
        }
    }

    /**
     * Idempotent through status 8. It clears pending messages, detaches the server callback and
     * drops the listener, so later responses reach no one. progressListener still receives 8.
     */
    override fun finish() {
        if (status == 8) {
            return
        }
        downloadedCount = 0
        progressTick = null
        queryTask = null
        handler.removeCallbacksAndMessages(null)
        mService.setCallback(null)
        listener = null
        status = 8
        progressListener?.invoke(
            status,
            this@AIGCCustomizeTask
        )
        urlPairs.clear()
        compressedImages.clear()
        // Resetting startTime to 0 and clearing the lists leaves the fields empty; status 8 still
        // blocks any new start.
        startTime = 0L
    }

    /**
     * 配置任务请求参数
     * @param service AIGCServer
     * @param templateId 模板 ID
     * @param customizeParam 自定义请求参数对象
     * @param autoDownload 接口调用结果是否需要下载为本地存储文件
     * @param downloader Downloader? 自定义下载器
     * @param saveDir 本地存储文件夹路径
     * @param userid 用户 ID
     * @param signKey String 请求验签 key
     */
    fun configure(
        service: AIGCServer,
        templateId: String?,
        customizeParam: CustomizeParam,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String
    ) {
        // Must run before start, resumeJob or cancelJob, since mService is lateinit and every
        // request goes through it.
        this.mService = service
        this.requestParam = customizeParam.deepCopy()
        this.templateId = templateId
        this.userId = userid
        this.signKey = signKey
        this.autoDownload = autoDownload
        this.downloader = downloader
        // With downloads, server progress stops at 90 and leaves 10 for downloading; without them
        // it stops at 95 and success jumps to 100.
        progressCap = if (autoDownload) {
            SERVER_MAX_PROGRESS_WITH_DOWNLOAD
        } else {
            SERVER_MAX_PROGRESS_WITHOUT_DOWNLOAD
        }
        this.saveDir = saveDir
    }

    /**
     * Action 1 is the only action that takes source images.
     */
    private fun isSingleAction(param: CustomizeParam) = param.action == 1

    /**
     * Polls only when both jobId and userId are set; otherwise nothing is sent and no further 101
     * is scheduled.
     */
    private fun pollJobStatus() {
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(userId)) {
            mService.requestAiCustomizeResult(
                mContext,
                userId,
                jobId!!,
                signKey
            )
        }
    }

    /**
     * Every new wait time is also passed to the listener.
     */
    private fun setWaitTime(waitTime: Long) {
        this.waitTime = waitTime
        listener?.onWaitTime(waitTime)
    }

    /**
     * Adds 0.2 per tick and schedules the next tick only while progress is below progressCap, so
     * the fake progress stops at the cap.
     */
    private fun advanceProgress() {
        updateProgress(progress + 0.2F)
        listener?.onProgress(progress)
        if (progress < progressCap) {
            handler
                .sendEmptyMessageDelayed(
                    100,
                    waitTime / progressCap / 5
                )
        }
    }

    /**
     * Requires downloader to be set when autoDownload is true. Each call registers its URL at 0%
     * before starting, so the average counts pending files too.
     */
    private fun downloadUrl(index: Int, urlData: UrlData) {
        Log.d(TAG, "AIGCCustomizeTask::download video url=${urlData.url}")
        downloadProgressMap.put(urlData.url, 0)
        // Without detect, the name is the current time in ms plus the index, so URLs started in
        // the same millisecond still differ. With detect, the name is the URL's last segment, such
        // as "out.mp4" from ".../x/out.mp4".
        val fileName = if (!urlData.detect) {
            "${System.currentTimeMillis() + index}.png"
        } else {
            val startIndex = urlData.url.lastIndexOf("/") + 1
            urlData.url.substring(startIndex)
        }
        val filePath = "${saveDir}${File.separator}${fileName}"
        status = 5
        progressListener?.invoke(
            status,
            this@AIGCCustomizeTask
        )
        downloader!!.downloadFile(
            urlData.url,
            filePath,
            object : DownloadListener {

                override fun onStart() {
                    listener?.onDownloadStart(urlData.url)
                }

                // Averages every URL's percent and maps it onto the part above baseProgress. Files
                // at 40 and 80 average 60, so with baseProgress 90 the result is 90 + 60·10/100 =
                // 96.
                override fun onProgress(percent: Int) {
                    downloadProgressMap.put(urlData.url, percent)
                    var totalProgress = 0
                    downloadProgressMap.entries.forEach { entry ->
                        totalProgress += entry.value
                    }
                    val averageProgress = totalProgress / downloadProgressMap.size
                    updateProgress(
                        baseProgress + ((averageProgress) * (100 - baseProgress) / 100.0f)
                    )
                    listener?.onProgress(progress)
                }

                // A null path counts as a save failure (-9). Each finished file sets progress to
                // 100, even if others are still downloading.
                override fun onFinish(path: String?) {
                    if (path == null) {
                        onDownloadFailure(-9, "save failed!")
                        return
                    }
                    updateProgress(100.0f)
                    listener?.onProgress(progress)
                    urlData.savePath = path
                    listener?.onDownloadSuccess(urlData)
                    downloadedCount += 1
                    Log.d(TAG, "AIGCCustomizeTask::download save path=$path")
                    // The task completes only when the count of saved files equals resultCount,
                    // and resultPath keeps the last saved path.
                    if (downloadedCount == requestParam?.resultCount) {
                        status = 6
                        progressListener?.invoke(
                            status,
                            this@AIGCCustomizeTask
                        )
                        resultPath = path
                        listener?.onFinish()
                        finish()
                    }
                }

                override fun onDownloadFailure(code: Int, msg: String?) {
                    val errorMsg = msg ?: "Unknown"
                    Log.e(
                        TAG,
                        "AIGCCustomizeTask::Error! fun->downloadVideo, download video failure, msg=$errorMsg"
                    )
                    fail(-9, errorMsg)
                }
            },
            true
        )
    }

    /**
     * Code -6 is retried at most twice while isRetryable. Each retry re-polls after 1 s, so the
     * third consecutive -6 is reported unless a good query resets the counter. Every other code
     * stops both timers, reports to the listener and finishes.
     */
    fun fail(code: Int, message: String?) {
        when (code) {
            -6 -> {
                if (getRetry() < 2 && isRetryable) {
                    handler.removeMessages(101)
                    handler.sendEmptyMessageDelayed(
                        101,
                        1000
                    )
                    setRetry(getRetry() + 1)
                } else {
                    handler.removeMessages(100)
                    handler.removeMessages(101)
                    listener?.onFailure(code, message)
                    finish()
                }
            }
            else -> {
                handler.removeMessages(100)
                handler.removeMessages(101)
                listener?.onFailure(code, message)
                finish()
            }
        }
    }

    companion object {

        private const val TAG = "AIGCCustomizeTask"

        /**
         * 需要下载时服务端生成过程的最大进度值
         */
        private const val SERVER_MAX_PROGRESS_WITH_DOWNLOAD = 90

        /**
         * 不需要下载时服务端生成过程的最大进度值
         */
        private const val SERVER_MAX_PROGRESS_WITHOUT_DOWNLOAD = 95
    }
}
