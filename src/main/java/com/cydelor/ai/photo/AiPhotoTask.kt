/*
 * Runs one AI photo job from local images to results: it compresses the source images, uploads
 * those whose remote URL is not cached, asks the service to create the job, polls it, and can then
 * download each result. A coroutine on Dispatchers.IO started by start does the compression and
 * upload. Service replies arrive through the AiPhotoCallback methods. Timed polling and simulated
 * progress run as MSG_QUERY and MSG_PROGRESS messages on the task's handler. State changes go out
 * as numbers: 1 prepared, 2 uploading, 3 submitted, 4 polling an async job, 5 downloading, 6 all
 * downloads done, 7 cancelled and 8 finished. configure must run before start, and finish clears
 * messages, the service listener and the lists under the compressedImages lock.
 */
package com.cydelor.ai.photo

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.*
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheCompressData
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import listener.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File

/**
 * Acts as its own service callback: start registers it with mService.setListener(this), and finish
 * passes null to the same call.
 */
class AiPhotoTask(private val mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    /**
     * Set when the service returns a jobId. MSG_QUERY compares against it, so once more than
     * timeout (300000 ms, five minutes) has passed, polling stops with error 32900.
     */
    private var startTime = 0L
    /**
     * Expected job duration in ms, taken from the server's waitTime in seconds times 1000. It
     * paces both the progress ticker and the poll interval, and zero means no estimate yet.
     */
    private var waitTime = 0L
    /**
     * Ceiling for simulated progress. configure sets 90 when results are downloaded, leaving room
     * for the download phase, and 95 otherwise.
     */
    private var progressCap = 90
    /**
     * Progress frozen when the job succeeds; download progress is scaled from this value up to
     * 100.
     */
    private var progress = 0f
    /**
     * completedCount counts finished downloads and totalCount counts started ones. When they match
     * after a download, the task moves to state 6 and finishes.
     */
    var completedCount = 0
    var totalCount = 0
    /**
     * Invoked with the new numeric state and this task at each state change made in this class.
     */
    var progressCallback: ((state: Int, task: AiPhotoTask) -> Unit)? = null
    var taskKey: String? = null
    /**
     * While paused is true, handleMessage stores the due work in pendingPoll or pendingProgress
     * instead of running it. Only the latest of each is kept, and finish drops both.
     */
    private var paused = false
    private var pendingPoll: Runnable? = null
    private var pendingProgress: Runnable? = null
    private val timeout = 300000L
    private lateinit var mService: AiPhotoServer
    /**
     * One entry per compressed image: the file-content md5 with a "_fusion" suffix, paired with
     * the remote URL. An empty URL marks a slot still waiting for upload, and the URL list sent to
     * createAiPhotoTask is read from here in order.
     */
    private val imagePairs = arrayListOf<Pair<String, String>>()
    /**
     * Same shape as imagePairs. Its first URL, if non-empty, is sent as extraParams["maskUrl"].
     */
    private val maskPairs = arrayListOf<Pair<String, String>>()
    /**
     * Download percent per result URL. downloadVideo averages these values.
     */
    val progressMap = HashMap<String, Int>()

    /**
     * When a query comes due after the timeout, the task is cancelled (state 7) and 32900 is then
     * reported through handleError, which ends in finish.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_PROGRESS -> if (paused) {
                pendingProgress = Runnable {
                    reportProgress()
                }
            } else {
                reportProgress()
            }

            MSG_QUERY -> {
                if (System.currentTimeMillis() - startTime > timeout) {
                    cancel()
                    handleError(32900, "timeout")
                } else {
                    if (paused) {
                        pendingPoll = Runnable {
                            queryResult()
                        }
                    } else {
                        queryResult()
                    }
                }
            }
        }
    }

    /**
     * Polls only once a jobId and templateId exist. signKey is asserted non-null here, so polling
     * with a null signKey throws.
     */
    private fun queryResult() {
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(templateId)) {
            mService.queryAiPhotoTask(mContext, templateId!!, jobId!!, signKey!!)
        }
    }

    private fun setWaitTime(value: Long) {
        waitTime = value
        listener?.onWaitTime(value)
    }

    /**
     * Each tick adds 0.2 and reschedules itself until the cap is reached. For example, waitTime
     * 30000 with cap 90 gives a delay of 30000/90/5 = 66 ms, done in Long division. Reaching 90
     * takes 450 ticks, about 29.7 s, so the bar nears the cap roughly when the estimate runs out.
     */
    private fun reportProgress() {
        updateProgress(getCurrentProgress() + 0.2f)
        listener?.onProgress(getCurrentProgress())
        if (getCurrentProgress() < progressCap) {
            handler.sendEmptyMessageDelayed(
                MSG_PROGRESS,
                waitTime / progressCap / 5
            )
        }
    }

    /**
     * Drops every pending message, including polls. It moves to state 7 only from an earlier
     * state, so a finished (8) or already cancelled task is neither rewound nor reported again. It
     * does not call finish.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)
        if (state < 7) {
            state = 7
            progressCallback?.invoke(state, this)
        }
    }

    override fun getTaskType() = 4

    /**
     * Passes the throwable to createErrorInfo with base 100000 and reports the resulting code and
     * message.
     */
    override fun uploadFaceImageFailure(e: Throwable?) {
        Log.e(TAG, "AIGCTask::Error! fun->requestAIGCFailure, throwable = $e")
        val (code, msg) = createErrorInfo(100000, e)
        handleError(code, msg)
    }

    /**
     * Handles the upload reply. With c 200 and a non-empty URL list, each URL is cached under its
     * slot's key, so a later run within twelve hours can skip uploading the same bytes. The task
     * then moves to state 3 and creates the job the same way start does when nothing needed
     * uploading.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            val data = body.d
            if (body.c == 200 && data.isNotEmpty()) {
                // Each link fills the first image slot still holding an empty URL, or the first
                // empty mask slot once no image slot is left. So the i-th returned link lands on
                // the i-th image that was sent, which relies on the server keeping the order of
                // the parts.
                data.forEach { link ->
                    var orgin = false
                    for (i in imagePairs.indices) {
                        if (TextUtils.isEmpty(imagePairs[i].second)) {
                            imagePairs[i] = Pair(imagePairs[i].first, link).apply {
                                CacheUtils.putCache(
                                    mContext, first, CacheData(
                                        link, first, System.currentTimeMillis()
                                    )
                                )
                            }
                            orgin = true
                            break
                        }
                    }
                    if (!orgin) {
                        for (i in maskPairs.indices) {
                            if (TextUtils.isEmpty(maskPairs[i].second)) {
                                maskPairs[i] = Pair(maskPairs[i].first, link).apply {
                                    Logger2.d(TAG, "Cache mask, md5= $first , url=$second")
                                    CacheUtils.putCache(
                                        mContext,
                                        first,
                                        CacheData(second, first, System.currentTimeMillis())
                                    )
                                }
                                break
                            }
                        }
                    }
                }
                state = 3
                progressCallback?.invoke(state, this)
                listener?.onSubmit(srcImagesPath, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })
                val mask = maskPairs.map { it.second }
                Logger2.d(TAG, "mask used to create task upload done = ${mask.getOrNull(0)}")
                // Only a non-empty first mask URL is written, so an empty one leaves any existing
                // maskUrl in extraParams as it was.
                if (!TextUtils.isEmpty(mask.getOrNull(0))) {
                    extraParams["maskUrl"] = mask.getOrNull(0)!!
                }
                mService.createAiPhotoTask(
                    mContext,
                    templateId,
                    signKey,
                    imagePairs.map { it.second },
                    userLevel,
                    userId!!,
                    extraParams,
                    token
                )
            } else {
                // Server-side failures report c + 120000, for example c 500 gives 120500.
                // HTTP-level failures below use 110000 plus the HTTP code, or 110000 alone when
                // the response is null.
                val cause =
                    if (body.d == null) "code=${body.c}, body.d(url)=null, msg=${body.m}" else "code=${body.c}, msg=${body.m}"
                listener?.onReportError("AIface_loadingPage_upload_failed", cause)
                Log.e(TAG, "AIGCTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                handleError(body.c + 120000, cause)
            }
        } else {
            val code = response?.code() ?: 0
            val cause = when {
                response === null -> "response=null"
                response.body() === null -> "body=null, code=${response?.code()}, msg=${response?.message()}"
                else -> "code=${response?.code()}, msg=${response?.message()}"
            }
            listener?.onReportError("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "AIGCTask::Error! fun->uploadFaceImageSuccess, case=$cause")
            handleError(code + 110000, cause)
        }
    }

    /**
     * Handles the create-job reply and ignores it once state is 4 or more, so a repeated reply
     * cannot restart polling. An async job enters state 4 and is polled; a synchronous one goes
     * straight to onAiPhotoResultConfirmed as if it were a poll result.
     */
    override fun onAiPhotoResultReceived(response: Response<AiPhotoResult>?) {
        if (state >= 4) return
        val body = response?.body()
        val code = response?.code() ?: 0
        if (body != null) {
            val data = body.d
            if (body.c == 200 && data != null && data.jobId != null) {
                startTime = System.currentTimeMillis()
                jobId = data.jobId
                val async = data.async
                jobId?.let {
                    if (async) {
                        this.async = true
                        state = 4
                        progressCallback?.invoke(state, this)
                        listener?.onAsyncTask(this)
                        val wt = data.waitTime
                        // On the first estimate, the wait becomes the server seconds times 1000,
                        // or 30000 ms when none is given. The ticker then starts and the first
                        // poll is due after a third of the wait. For example, 12 s gives 12000 ms,
                        // a first poll at 4000 ms and ticks every 12000/90/5 = 26 ms.
                        if (waitTime == 0L) {
                            setWaitTime(if (wt > 0) (wt * 1000).toLong() else 30000L)
                            handler.sendEmptyMessageDelayed(
                                MSG_PROGRESS,
                                waitTime / progressCap / 5
                            )
                            handler.sendEmptyMessageDelayed(MSG_QUERY, waitTime / 3)
                        } else {
                            handler.sendEmptyMessageDelayed(
                                MSG_QUERY, (waitTime / 6).coerceAtLeast(3000L)
                            )
                        }
                    } else {
                        this.async = false
                        onAiPhotoResultConfirmed(response)
                    }
                }
            } else {
                // Replies without a jobId report c + 220000; a missing body reports 210000 plus
                // the HTTP code.
                val cause = when {
                    data == null -> "code=${body.c}, d=null, msg=${body.m}"
                    data.jobId == null -> "code=${body.c}, jobId=null, msg=${body.m}"
                    else -> "code=${body.c}, jobId=${data.jobId}, msg=${body.m}"
                }
                Log.e(TAG, "AIGCTask::Error! fun->requestAIGCSuccess, cause=$cause")
                handleError(body.c + 220000, cause)
            }
        } else {
            val cause = when {
                response === null -> "response=null"
                response.body() === null -> "body=null, code=${response?.code()}, msg=${response?.message()}"
                else -> "code=${response?.code()}, msg=${response?.message()}"
            }
            Log.e(TAG, "AIGCTask::Error! fun->requestAIGCSuccess, case=$cause")
            handleError(code + 210000, cause)
        }
    }

    /**
     * Handles a poll reply. Any valid reply resets retryCount, and a positive waitTime refreshes
     * the estimate. "success", "fail" and the escaped third status end polling. Any other status
     * schedules the next poll after waitTime/6 with a 3000 ms minimum, for example 30000 ms gives
     * 5000 ms and 12000 ms gives 3000 ms.
     */
    override fun onAiPhotoResultConfirmed(response: Response<AiPhotoResult>?) {
        val body = response?.body()
        if (body != null) {
            val data = body.d
            if (body.c == 200 && data != null) {
                retryCount = 0
                if (data.waitTime > 0) {
                    setWaitTime((data.waitTime * 1000).toLong())
                }
                val status = data.jobStatus
                val message = "c=200, status=$status, msg=${body.m}"
                when (status) {
                    "success" -> {
                        // Stops the ticker and freezes the current value in progress. With
                        // autoDownload, every response URL is counted in totalCount and
                        // downloaded; otherwise progress jumps to 100 and finish runs at once.
                        handler.removeMessages(MSG_PROGRESS)
                        progress = getCurrentProgress()
                        Log.d(TAG, "AIGCTask::getAIGCResultSuccess output = $data")
                        listener?.onResult(data.urlListObjects)
                        if (autoDownload) {
                            data.responseUrls.forEachIndexed { index, url ->
                                totalCount++
                                downloadVideo(
                                    index, UrlData(url, true, "")
                                )
                            }
                        } else {
                            updateProgress(100f)
                            listener?.onProgress(getCurrentProgress())
                            listener?.onFinish()
                            finish()
                        }
                        return
                    }

                    "fail" -> {
                        Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$message")
                        handler.removeCallbacksAndMessages(null)
                        handleError(323000, data.jobReason)
                        return
                    }

                    "\u5176\u4ed6\u9519\u8bef" -> {
                        Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$message")
                        handler.removeCallbacksAndMessages(null)
                        handleError(323100, data.jobReason)
                        return
                    }

                }
                Log.d(TAG, "AIGCTask::getAIGCResultSuccess, result = $message")
                handler.removeMessages(MSG_QUERY)
                handler.sendEmptyMessageDelayed(
                    MSG_QUERY, (waitTime / 6).coerceAtLeast(3000L)
                )
            } else {
                // A body that is not c 200 with data reports c + 320000.
                val message = when {
                    data == null -> "code=${body.c}, d=null, msg=${body.m}"
                    else -> "code=${body.c}, msg=${body.m}"
                }
                Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$message")
                handleError(body.c + 320000, message)
            }
        } else {
            // A missing body reports 5000, which is the code handleError may retry.
            val code = response?.code() ?: 0
            val message = when {
                response === null -> "response=null"
                response.body() === null -> "body=null, code=${response?.code()}, msg=${response?.message()}"
                else -> "code=${response?.code()}, msg=${response?.message()}"
            }
            Log.e(TAG, "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$message")
            handleError(5000, message)
        }
    }

    /**
     * Reports 5000, so this failure takes the same retry path as a poll reply with no body.
     */
    override fun onFaceDetectFailure(e: Throwable?) {
        val msg = e?.message ?: "Unknown"
        Log.e(TAG, "AIGCTask::getAIGCResultFailure, cause=$msg")
        handleError(5000, msg)
    }

    /**
     * Runs only from state 0. Each validation error goes through handleError, which finishes the
     * task (state 8), so a failed start cannot be repeated on the same instance.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        if (state > 0) return
        if (autoDownload) {
            saveDir.let {
                if (it.isNullOrEmpty()) {
                    handleError(
                        31100,
                        "invalid parameter"
                    )
                    return
                } else if (it.endsWith(File.separator)) {
                    saveDir = it.substring(0, it.length - 1)
                }

            }
        }
        val srcImagePaths = aiFaceRequestParam.imagePaths
        // The request's extraParams must be non-empty. They become the job's extraParams and may
        // gain a maskUrl entry.
        var srcMaskPath = aiFaceRequestParam.extraParams
        if (srcImagePaths.isNullOrEmpty() || srcMaskPath.isNullOrEmpty()) {
            handleError(
                31802,
                "invalid parameter"
            )
            return
        }
        srcImagePaths.forEach {
            // This return leaves start itself, not just the forEach lambda, so no state is set for
            // a missing source file.
            if (!File(it).exists()) {
                handleError(
                    31500,
                    "invalid parameter"
                )
                return
            }
        }
        extraParams = srcMaskPath
        reuseCache = false
        srcImagesPath.clear()
        srcImagesPath.addAll(srcImagePaths)
        mService.setListener(this)
        compressedImages.clear()
        // Compression and md5 hashing run on the IO dispatcher. State changes and callbacks are
        // fired from this coroutine. finish() on the main thread clears the lists, so each stretch
        // that uses them or sets the state holds compressedImages' lock and first checks state 8.
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(compressedImages) {
                if (state == 8) return@launch
                // Each slot starts as the source file itself and is later replaced at the same
                // index by a cached or newly compressed file.
                for (index in 0 until srcImagesPath.size) {
                    compressedImages.add(File(srcImagesPath[index]))
                }
                state = 1
            }
            progressCallback?.invoke(state, this@AiPhotoTask)
            listener?.onStart()
            // Reads the size once under the lock. If finish clears the list later, the state 8
            // check in each iteration stops the loop before it indexes into the empty list.
            val last = synchronized(compressedImages) {
                if (state == 8) return@launch
                compressedImages.size - 1
            }
            for (inx in 0..last) {
                val image = synchronized(compressedImages) {
                    if (state == 8) return@launch
                    compressedImages[inx]
                }
                if (!FileUtils.isFileExists(image)) {
                    handleError(
                        31600,
                        "file does not exist!"
                    )
                    return@launch
                }
                // The compression cache is keyed by the md5 of the source path string, not of the
                // file's bytes.
                val cacheDataCompress = CacheUtils.getCache(
                    mContext, CacheUtils.getStringMd5(
                        srcImagesPath[inx]
                    ), CacheCompressData::class.java
                )
                if (cacheDataCompress != null) {
                    Logger2.d(TAG, " compress has cache:${cacheDataCompress.path},md5:${CacheUtils.getStringMd5(srcImagesPath[inx])}")
                    val path: String = cacheDataCompress.path
                    if (File(path).exists()) {
                        Logger2.d(TAG, " compress file is exists：${cacheDataCompress.path}")
                    } else {
                        Logger2.d(TAG, " compress file not found：${cacheDataCompress.path}")
                    }
                }else{
                    Logger2.d(TAG, " compress no cache:,md5:${CacheUtils.getStringMd5(srcImagesPath[inx])}")
                }
                // Reuses a cached file only if its entry is younger than 43200000 ms (twelve
                // hours), has a path and the file still exists. Otherwise the stale entry is
                // removed, and the image is compressed to JPEG at the requested size and quality
                // and cached with the current time.
                if (cacheDataCompress != null && System.currentTimeMillis() - cacheDataCompress.t < 43200000L && !TextUtils.isEmpty(
                        cacheDataCompress.path
                    ) && File(cacheDataCompress.path).exists()) {
                    Logger2.d(TAG, "find compress image")
                    synchronized(compressedImages) {
                        if (state == 8) return@launch
                        compressedImages[inx] = File(cacheDataCompress.path)
                    }
                } else {
                    if (cacheDataCompress != null) {
                        Logger2.d(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(
                            mContext, CacheUtils.getStringMd5(
                                srcImagesPath[inx]
                            )
                        )
                    }
                    val result = Compressor.compress(mContext, image) {
                        size(
                            width = aiFaceRequestParam.width,
                            height = aiFaceRequestParam.height
                        )
                        format(Bitmap.CompressFormat.JPEG)
                        quality(aiFaceRequestParam.quality)
                    }
                    synchronized(compressedImages) {
                        if (state == 8) return@launch
                        compressedImages[inx] = result
                    }
                    CacheUtils.putCache(
                        mContext, CacheUtils.getStringMd5(
                            srcImagesPath[inx]
                        ), CacheCompressData(
                            result.absolutePath,
                            CacheUtils.getStringMd5(srcImagesPath[inx]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.d(TAG, " compress add image path:${result.absolutePath},md5:${CacheUtils.getStringMd5(srcImagesPath[inx])}")
                }
            }
            val paths = synchronized(compressedImages) {
                if (state == 8) return@launch
                compressedImages.map { it.absolutePath }
            }
            // The listener may substitute paths. An entry replaces slot idx only when it is
            // non-empty and exists, so the returned list must line up index by index with
            // compressedImages.
            val resolved = listener?.resolveCachedPaths(paths)
            synchronized(compressedImages) {
                if (state == 8) return@launch
                resolved?.let { parts ->
                    for (idx in parts.indices) {
                        if (!TextUtils.isEmpty(parts[idx]) && File(parts[idx]).exists()) {
                            compressedImages[idx] = File(parts[idx])
                        }
                    }
                }

                // hits collects the files whose URL is not cached: each gets a (key, local path)
                // entry here and an empty-URL slot in imagePairs. The key comes from the file's
                // contents, so identical bytes reuse one uploaded URL.
                val hits = arrayListOf<Pair<String, String>>()
                for (file in compressedImages) {
                    val md5 = CacheUtils.getFileMd5(file) + "_fusion"
                    val cacheData = CacheUtils.getCache(mContext, md5, CacheData::class.java)

                    if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L && !TextUtils.isEmpty(
                            cacheData.url
                        )) {
                        imagePairs.add(Pair(md5, cacheData.url))
                    } else {
                        if (cacheData != null) {
                            CacheUtils.removeCache(mContext, md5)
                        }
                        hits.add(Pair(md5, file.absolutePath))
                        imagePairs.add(Pair(md5, ""))
                    }
                }
                // Clears maskPairs so a mask URL from an earlier run is not reused.
                taskKey = null
                maskPairs.clear()
                // If any file needs uploading, the task moves to state 2 and uploads. Otherwise it
                // moves to state 3 and creates the job directly with the cached URLs.
                if (hits.size > 0) {
                    val fileParts: MutableList<MultipartBody.Part> = mutableListOf()
                    hits.forEach {
                        try {
                            CacheUtils.createMultipartPart(it.second, "files", it.first).run {
                                fileParts.add(this)
                            }
                        } catch (e: NullPointerException) {
                            imagePairs.remove(Pair(it.first, ""))
                        }
                    }
                    // Parts whose creation throws NullPointerException are skipped with their empty
                    // slot. The upload aborts only when none remain.
                    if (fileParts.isEmpty()) {
                        Log.e(TAG, "AIGCTask::Error! fun->requestAIGC params error, finish")
                        handleError(31700, "internal error!")
                        return@launch
                    }
                    state = 2
                    progressCallback?.invoke(state, this@AiPhotoTask)
                    listener?.onUploadStart(srcImagesPath, compressedImages.map { it.absolutePath })
                    listener?.onTrackEvent("AIface_loadingPage_upload")
                    mService.uploadImages(mContext, templateId, signKey, fileParts)
                } else {
                    state = 3
                    progressCallback?.invoke(state, this@AiPhotoTask)
                    listener?.onSubmit(srcImagesPath, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })
                    val mask = maskPairs.map { it.second }
                    Logger2.d(TAG,"mask used to create task directly= ${mask.getOrNull(0)}")
                    if (!TextUtils.isEmpty(mask.getOrNull(0))) {
                        extraParams["maskUrl"] = mask.getOrNull(0)!!
                    }
                    mService.createAiPhotoTask(
                        mContext,
                        templateId,
                        signKey,
                        imagePairs.map { it.second },
                        userLevel,
                        userId!!,
                        extraParams,
                        token
                    )
                }
            }
        }
    }

    /**
     * Repeated calls do nothing because of the state 8 check. Messages, pending work and the
     * service listener are dropped before the state changes.
     */
    override fun finish() {
        if (state == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingPoll = null
        pendingProgress = null
        mService.setListener(null)
        job = null
        // Under the lock the IO coroutine takes for each stretch, so it sees state 8 before it
        // touches the cleared lists again.
        synchronized(compressedImages) {
            state = 8
            progressCallback?.invoke(state, this)
            imagePairs.clear()
            maskPairs.clear()
            compressedImages.clear()
        }
        startTime = 0L
        completedCount = 0
        totalCount = 0
    }

    /**
     * Saves one result under saveDir and moves the task to state 5. With detect true, as the
     * success path passes, the file name is the URL's last segment, for example ".../out/r1.png"
     * becomes "r1.png". Otherwise the name is the current time plus index with ".png".
     */
    private fun downloadVideo(index: Int, urlData: UrlData) {
        progressMap[urlData.url] = 0
        Log.d(TAG, "AIGCTask::download video url=${urlData.url}")
        val fileName = if (!urlData.detect) "${System.currentTimeMillis() + index}.png"
        else urlData.url.substring(urlData.url.lastIndexOf("/") + 1)
        val temp = saveDir + File.separator + fileName
        state = 5
        progressCallback?.invoke(state, this@AiPhotoTask)
        downloader!!.download(urlData.url, temp, object : DownloadListener {
            override fun onStart() {
                listener?.onDownloadStart(urlData.url)
            }

            // Scales the remaining range by the integer average of all downloads. For example,
            // progress 90 with downloads at 40 and 60 gives an average of 50, so 90 + 50*10/100 =
            // 95.
            override fun onProgress(value: Int) {
                progressMap[urlData.url] = value
                val avg = progressMap.values.sum() / progressMap.size
                updateProgress(progress + avg * (100 - progress) / 100)
                listener?.onProgress(getCurrentProgress())
            }

            // A null path reports 434100 through onDownloadFailure, which ends the task. The
            // download that brings completedCount equal to totalCount sets state 6, stores its own
            // path as the result and finishes.
            override fun onFinish(path: String?) {
                if (path == null) {
                    onDownloadFailure(434100, "save failed!")
                    return
                }
                Log.d(TAG, "AIGCTask::download save path=$path")
                completedCount++
                updateProgress(100f)
                listener?.onProgress(getCurrentProgress())
                urlData.savePath = path
                listener?.onDownloadFinished(urlData)
                Log.d(TAG, "AIGCTask::download save path=$path")
                // all finished
                if (totalCount == completedCount) {
                    state = 6
                    progressCallback?.invoke(state, this@AiPhotoTask)
                    setResultPath(path)
                    listener?.onFinish()
                    finish()
                }
            }

            override fun onDownloadFailure(code: Int, msg: String?) {
                val errorMsg = msg ?: "Unknown"
                Log.e(
                    TAG, "AIGCTask::Error! fun->downloadVideo, download video failure, msg=$errorMsg"
                )
                handleError(code, errorMsg)
            }
        })
    }

    /**
     * Code 5000 is retried while retryCount is below 2 and canRetry() holds: the poll is resent
     * after 1000 ms, so two retries are possible before the error is reported. Every other code
     * stops the ticker and polling, calls listener.onError and finishes.
     */
    private fun handleError(code: Int, msg: String?) {
        val errorInfo = HashMap<String, String>()
        errorInfo["reason"] = "${2000000 + code}"
        errorInfo["errorMsg"] = "$msg"
        if (code == 5000) {
            if (retryCount < 2 && canRetry()) {
                handler.removeMessages(MSG_QUERY)
                handler.sendEmptyMessageDelayed(MSG_QUERY, 1000)
                retryCount++
            } else {
                handler.removeMessages(MSG_PROGRESS)
                handler.removeMessages(MSG_QUERY)
                listener?.onError(code, msg)
                finish()
            }
        } else {
            handler.removeMessages(MSG_PROGRESS)
            handler.removeMessages(MSG_QUERY)
            listener?.onError(code, msg)
            finish()
        }
    }

    fun onCreateModelSuccess(response: Response<CreateModelResult>?) {

    }

    override fun onCreateModelFailure(e: Throwable?) {

    }

    override fun onAiPhotoResultFailure(e: Throwable?) {

    }

    /**
     * Passes the throwable to createErrorInfo with base 200000 and reports the result.
     */
    override fun onRequestAiPhotoFailure(e: Throwable?) {
        Log.e(TAG, "AIGCTask::Error! fun->requestAIGCFailure, throwable = $e")
        val (code, msg) = createErrorInfo(200000, e)
        handleError(code, msg)
    }

    fun onCreateModelListSuccess(response: Response<CreateModelResultList>?) {

    }

    override fun onCreateModelListFailure(throwable: Throwable?) {

    }

    override fun onPollRetry(throwable: Throwable?) {

    }

    override fun onPollFailure(throwable: Throwable?) {

    }

    override fun onCancelSuccess(response: Response<CancelResponse>?) {

    }

    override fun onCancelFailure(throwable: Throwable?) {

    }

    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {

    }

    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {

    }

    override fun onFaceKeyFailure(e: Throwable?) {

    }

    override fun onStringResponse(response: Response<StringResponse>?) {

    }

    override fun onStringFailure(throwable: Throwable?) {

    }

    override fun onPictureDetectTask(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {

    }

    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {

    }

    override fun onPictureDetectFailure(e: Throwable?) {

    }

    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {

    }

    override fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {

    }

    override fun onCustomModelFailure(e: Throwable?) {

    }

    fun onJobProgress(jobId: String, progress: Float) {

    }

    /**
     * Must run before start, because mService is lateinit and start would otherwise throw
     * UninitializedPropertyAccessException. It also picks progressCap from autoDownload.
     */
    fun configure(
        templateid: String,
        service: AiPhotoServer,
        loraId: String?,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String,
    ) {
        this.templateId = templateid
        this.mService = service
        this.loraId = loraId
        this.userId = userid
        this.userLevel = userLevel
        this.autoDownload = autoDownload
        this.downloader = downloader
        this.progressCap = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
        this.token = token
    }

    /**
     * MSG_PROGRESS and MSG_QUERY are the message codes handleMessage dispatches on. They differ so
     * that removeMessages can stop the ticker and polling separately.
     */
    companion object {
        private const val TAG = "AIGCTask"
        private const val MSG_PROGRESS = 100
        private const val MSG_QUERY = 101
    }
}
