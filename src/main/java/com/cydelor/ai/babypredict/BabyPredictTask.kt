/*
 * Runs one baby-prediction job against a remote service: it checks the request, compresses each
 * source image (reusing a 12-hour local cache), uploads only the images without a cached URL,
 * submits the prediction, then polls for the result and can download it. start does the file work
 * on an IO coroutine and hands off to mService, whose replies come back through the
 * BabyPredictCallback overrides; these move status through 1 to 6 and report to progressListener,
 * taskListener and babyPredictListener. A Handler runs two timed loops: message 100 raises the
 * shown progress in small steps, and message 101 polls the task until it succeeds, fails or passes
 * a 15-minute limit. configure must run before start, and most failures go through notifyError,
 * which stops both loops and calls finishTask.
 */
package com.cydelor.ai.babypredict

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheCompressData
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class BabyPredictTask(private val mContext: Context) : BaseTask(mContext), BabyPredictCallback {

    /**
     * Set only by configure; start calls mService.setCallback, so start before configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mService: BabyPredictServer

    /**
     * Base value for download progress: onResultResponse sets it to 50 before the download, and
     * onProgress adds half the download percent to it.
     */
    private var progress = 0f
    /**
     * 0 means no prediction has been accepted yet; onPredictResponse then sets it once to 30000
     * ms, and it paces both the progress ticks and the poll interval.
     */
    private var timeout: Long = 0L

    /**
     * Set when the prediction request is accepted and not updated by later polls, so the 900000 ms
     * limit (15 minutes) counts from submission.
     */
    private var lastResultTime = 0L
    private var progressListener: ((Int, BabyPredictTask) -> Unit)? = null

    /**
     * While true, handleMessage stores the tick or poll as a Runnable in pendingTick or
     * pendingRequest instead of running it.
     */
    private var deferred = false
    private var pendingRequest: Runnable? = null
    private var pendingTick: Runnable? = null

    /**
     * Progress ticks stop once currentProgress reaches this value; configure sets 90 with
     * auto-download and 95 without.
     */
    private var progressCap = 90
    private val timeoutLimit: Long = 900000L

    // pairs of (cache key, uploaded url); the url stays empty until the upload answers
    private val uploadedPairs = mutableListOf<Pair<String, String>>()

    /**
     * Stays -1 until start copies it from the request; start rejects negative values.
     */
    private var effectType:Int = -1
    private var requestTag:String = ""
    /**
     * Taken from the request's templateId and used only in the downloaded file name.
     */
    private var fileTag: String = ""
    var taskId: String? = null
    fun getEffectType():Int{
        return this.effectType
    }

    fun getRequestTag():String{
        return this.requestTag
    }

    companion object {
        private const val TAG = "BabyPredictTask"
    }

    private fun setTimeout(timeout: Long) {
        this.timeout = timeout
    }

    fun getProgressListener(): ((Int, BabyPredictTask) -> Unit)? {
        return progressListener
    }

    fun setProgressListener(listener: ((Int, BabyPredictTask) -> Unit)?) {
        this.progressListener = listener
    }

    /**
     * Stores the service, identity and download settings that start and the callbacks read later;
     * it must be called before start.
     */
    fun configure(
        service: BabyPredictServer,
        templateId: String,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int
    ) {
        this.mService = service
        this.templateId = templateId
        this.userId = userid
        this.userLevel = userLevel
        isAutoDownload = autoDownload
        this.downloader = downloader
        progressCap = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
    }

    /**
     * Checks run in order and each failure reports its own error code through notifyError: missing
     * template, tag or images; an empty saveDir when auto-download is on; a negative effectType;
     * then any image path that does not exist.
     */
    override fun start(param: AiFaceRequestParam) {
        if (param.templateId == null || param.requestTag == null || param.imagePaths.isNullOrEmpty()) {
            notifyError(31802, "invalid parameter")
            return
        }
        // Starts as the source files, and each entry is then replaced in place by its compressed
        // or cached copy, so index i always matches srcPaths[i].
        val compressedImages = CopyOnWriteArrayList<File>()
        effectType = param.effectType;
        requestTag = param.requestTag!!;
        fileTag = param.templateId!!
        // A task that has already started (any status above 0) ignores a second start.
        if (status > 0) {
            return
        }
        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                notifyError(31100, "invalid parameter")
                return
            }
            // A trailing separator is trimmed so downloadResult, which adds File.separator itself,
            // does not build a doubled separator.
            var dir = saveDir!!
            if (dir.endsWith(File.separator)) {
                dir = dir.substring(0, dir.length - 1)
                saveDir = dir
            }
        }
        if (effectType < 0) {
            notifyError(31400, "invalid parameter")
            return
        }
        param.imagePaths?.forEach {
            val file = File(it)
            if (!file.exists()) {
                notifyError(31500, "invalid parameter")
                return
            }
        }
        isInterrupted = false
        srcPaths.clear()
        srcPaths.addAll(param.imagePaths!!)
        mService.setCallback(this)
        compressedImages.clear()

        // Everything below runs off the main thread, so the progress and task listeners called
        // here are invoked on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            for (i in srcPaths.indices) {
                compressedImages.add(File(srcPaths[i]))
            }
            status = 1
            progressListener?.invoke(status, this@BabyPredictTask)
            taskListener?.onUploadStart()
            // Status 7 is set by cancel and 8 by finishTask, so a task cancelled or finished in the
            // meantime stops here and before upload.
            if (status >= 7) return@launch
            for (i in compressedImages.indices) {
                if (!compressedImages[i].exists()) {
                    notifyError(31600, "file does not exist!")
                    return@launch
                }

                // The compression cache is keyed by CacheUtils.md5 of the source path string; its
                // entry records the compressed file path and the time it was written.
                val srcMd5 = CacheUtils.md5(srcPaths[i])
                val cache = CacheUtils.get(mContext, srcMd5, CacheCompressData::class.java)
                if (cache != null) {
                    Logger2.info(TAG, " compress has cache:${cache.path},md5:${srcMd5}")
                    if (File(cache.path).exists()) {
                        Logger2.info(TAG, " compress file is exists：${cache.path}")
                    } else {
                        Logger2.info(TAG, " compress file not found：${cache.path}")
                    }
                } else {
                    Logger2.info(TAG, " compress no cache:,md5:${srcMd5}")
                }
                // The image is compressed again when there is no entry, the entry is at least 12 *
                // 3600 * 1000 = 43,200,000 ms (12 hours) old, its path is empty, or the compressed
                // file is gone.
                if (cache == null || System.currentTimeMillis() - cache.t >= 12 * 3600 * 1000 || TextUtils.isEmpty(
                        cache.path
                    ) || !File(cache.path).exists()
                ) {
                    if (cache != null) {
                        Logger2.info(TAG, "expire,delete compress file")
                        CacheUtils.remove(mContext, srcMd5)
                    }

                    // Output size, JPEG format and quality all come from the request parameters.
                    val newFile = Compressor.compress(mContext, compressedImages[i]) {
                        setSize(param.width, param.height)
                        format(Bitmap.CompressFormat.JPEG)
                        quality(param.quality)
                    }
                    compressedImages[i] = newFile
                    val imageFilePath = newFile.absolutePath
                    CacheUtils.put(
                        mContext,
                        srcMd5,
                        CacheCompressData(imageFilePath, srcMd5, System.currentTimeMillis())
                    )
                    Logger2.info(
                        TAG,
                        " compress add image path:${newFile.absolutePath},md5:${CacheUtils.md5(srcPaths[i])}"
                    )
                } else {
                    Logger2.info(TAG, "find compress image")
                    compressedImages[i] = File(cache.path)
                }
            }
            if (status >= 7) return@launch
            // The task listener may return replacement paths by index; an entry that is empty or
            // names a missing file leaves the compressed file in place.
            val compressed = taskListener?.onCompressedPaths(
                compressedImages.map { it.absolutePath })
            compressed?.let { paths ->
                for (i in paths.indices) {
                    if (!TextUtils.isEmpty(paths[i])) {
                        val file = File(paths[i])
                        if (file.exists()) {
                            compressedImages[i] = file
                        }
                    }
                }
            }
            // Holds (upload cache key, file path) for files that need uploading, while
            // uploadedPairs gets a placeholder with an empty URL at the same position as its file.
            var saveFile = ArrayList<Pair<String, String>>()

            for (file in compressedImages) {
                // The upload cache key is CacheUtils.fileKey of the compressed file plus
                // "_fusion", separate from the compression cache key.
                val md5 = CacheUtils.fileKey(file) + "_fusion"
                val cache = CacheUtils.get(mContext, md5, CacheData::class.java)
                // A cached URL is reused only if it is under 12 hours old and not empty; otherwise
                // the stale entry is removed and the file is queued for upload.
                if (cache != null && System.currentTimeMillis() - cache.t < 43200000 // 12h
                    && !TextUtils.isEmpty(cache.url)
                ) {
                    uploadedPairs.add(Pair(md5, cache.url))
                } else {
                    if (cache != null) CacheUtils.remove(mContext, md5)
                    saveFile.add(Pair(md5, file.absolutePath))
                    uploadedPairs.add(Pair(md5, ""))
                }
            }

            if (saveFile.size > 0) {
                val partList = ArrayList<MultipartBody.Part>()
                // A file whose part throws NullPointerException is dropped, so partList can be
                // shorter than saveFile; if every part is dropped, the task fails below.
                saveFile.forEach { pair ->
                    try {
                        val part = CacheUtils.createPart(pair.second, "files", pair.first)
                        partList.add(part)
                    } catch (e: NullPointerException) {

                    }
                }
                if (partList.isEmpty()) {
                    val msg = "params error"
                    Log.e(
                        TAG,
                        "${TAG}::Error! fun->requestAIGC $msg, finish"
                    )
                    notifyError(31700, "internal error!")
                    return@launch
                }
                status = 2
                progressListener?.invoke(status, this@BabyPredictTask)
                taskListener?.onImagePaths(
                    srcPaths,
                    compressedImages.map { it.absolutePath })
                taskListener?.onEvent("AIface_loadingPage_upload", null)
                // The upload runs asynchronously, and the flow continues in uploadFaceImageSuccess
                // or uploadFaceImageFailure, so this branch returns without requesting the
                // prediction.
                mService.uploadFaceImage(
                    mContext,
                    templateId,
                    userId,
                    partList
                )
                return@launch
            }
            // Every image had a cached URL, so the upload is skipped and the prediction is
            // requested straight away with those URLs in source order.
            status = 3
            progressListener?.invoke(status, this@BabyPredictTask)
            taskListener?.onResultPaths(
                srcPaths,
                uploadedPairs.map { pair -> pair.second }, null)
            mService.requestBabyPredict(
                mContext,
                templateId,
                userId,
                uploadedPairs.map { pair -> pair.second },
                effectType,
                signKey,
                requestTag,
                userLevel
            )
        }
    }


    /**
     * Message 100 is the progress tick and message 101 is the result poll; both are queued on the
     * base class's handler.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (deferred) {
                    pendingTick = Runnable { updateProgress() }
                } else {
                    updateProgress()
                }
            }

            101 -> {
                // Example: with lastResultTime at submission, a poll that fires more than 900000
                // ms later cancels the task and reports a timeout instead of polling again.
                if (System.currentTimeMillis() - lastResultTime > timeoutLimit) {
                    cancel()
                    notifyError(32900, "timeout")
                    return
                }
                if (deferred) {
                    pendingRequest = Runnable { getAIGCResult() }
                } else {
                    getAIGCResult()
                }
            }
        }
    }

    /**
     * Each tick adds 0.2 and queues the next one after timeout / progressCap / 5 ms. With timeout
     * 30000 and cap 90, that is 30000 / 90 = 333, then 333 / 5 = 66 ms, so the 450 ticks needed to
     * reach 90 take about 29.7 s, close to the timeout.
     */
    private fun updateProgress() {
        currentProgress = currentProgress + 0.2f
        taskListener?.onUpdateProgress(currentProgress)
        if (currentProgress < progressCap) {
            handler.sendEmptyMessageDelayed(
                100,
                timeout / progressCap / 5
            )
        }
    }

    override fun getTaskType(): Int {
        return 6
    }

    /**
     * Polls only when taskId and templateId are non-empty and userId is set; otherwise it sends
     * nothing, and no further poll is queued from here.
     */
    private fun getAIGCResult() {
        if (!TextUtils.isEmpty(taskId)
            && !TextUtils.isEmpty(templateId)
        ) {
            val uid = userId
            if (uid != null) {
                mService.requestBabyPredictResult(mContext, templateId, taskId!!, uid)
            }
        }
    }

    /**
     * The error code and message come from the base class's getErrorInfo, with 100000 passed in.
     */
    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(
            TAG,
            "${TAG}::Error! fun->requestAIGCFailure, throwable = $throwable"
        )
        val error = getErrorInfo(100000, throwable)
        notifyError(error.code, error.message)
    }

    fun onTaskProgress(
        taskId: String,
        progress: Float
    ) {

    }

    /**
     * Only a body with c equal to 200 and a non-empty d list moves on to the prediction; any other
     * body reports c + 120000 (for example c = 500 gives 120500), and a response without a body
     * reports the HTTP code + 110000.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val responseBody = response?.body()
        if (responseBody != null) {
            if (responseBody.c == 200 && responseBody.d?.isNotEmpty() == true) {
                // Each returned entry fills the next pair whose URL is still empty, in list order,
                // and is cached for 12 hours under that pair's key. The reply order must therefore
                // match the upload order, and pairs left without an entry keep the empty string.
                responseBody.d!!.forEach { url ->
                    for (i in uploadedPairs.indices) {
                        if (TextUtils.isEmpty(uploadedPairs[i].second)) {
                            val key = uploadedPairs[i].first
                            uploadedPairs[i] = Pair<String, String>(key, url)
                            CacheUtils.put(
                                mContext,
                                key,
                                CacheData(
                                    url,
                                    key,
                                    System.currentTimeMillis()
                                )
                            )
                            break
                        }
                    }
                }
                status = 3
                progressListener?.invoke(status, this)
                taskListener?.onResultPaths(
                    srcPaths,
                    uploadedPairs.map { pair -> pair.second }, null)
                // The URL list keeps the order of the source images, mixing cached URLs with newly
                // uploaded ones.
                mService.requestBabyPredict(
                    mContext,
                    templateId,
                    userId,
                    uploadedPairs.map { pair -> pair.second },
                    effectType,
                    signKey,
                    requestTag,
                    userLevel
                )
                return
            }
            val msg: String = if (responseBody.d == null) {
                "code=" + responseBody.c + ", body.d(url)=null, msg=" + responseBody.m
            } else {
                "code=" + responseBody.c + ", msg=" + responseBody.m
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
            Log.e(
                TAG,
                "${TAG}::Error! fun->uploadFaceImageSuccess, cause= $msg"
            )
            notifyError(responseBody.c + 120000, msg)
            return
        }
        var msg: String
        var code = 0
        // A null response has no HTTP code, so code stays 0 and the reported code is 110000.
        if (response == null) {
            msg = "response=null"
        } else if (response.body() == null) {
            code = response.code()
            msg = "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            code = response.code()
            msg = "code=" + response.code() + ", msg=" + response.message()
        }
        taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
        Log.e(
            TAG,
            "${TAG}::Error! fun->uploadFaceImageSuccess, case=$msg"
        )
        notifyError(code + 110000, msg)
    }

    /**
     * A 200 body with data is handled by taskStatus: "success" finishes or starts the download,
     * "fail" reports the task reason, and any other status polls again; other bodies report code +
     * 320000, and a missing body reports 5000.
     */
    override fun onResultResponse(response: Response<AIGCBabyPredictResult>?) {
        val result = response?.body()
        if (result != null) {
            val data = result.data
            if (result.code == 200 && data != null) {
                val msg = ("c=200, status=" + data.taskStatus
                        + ", msg=" + result.msg)
                when (data.taskStatus) {
                    "success" -> {
                        val responseUrls = data.responseUrls
                        if (responseUrls == null || responseUrls.isEmpty()) {
                            Log.e(
                                TAG,
                                "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
                            )
                            // Clears both the tick and poll messages before reporting, so no
                            // queued poll fires after the failure.
                            handler.removeCallbacksAndMessages(null);

                            notifyError(
                                323000,
                                msg
                            )
                            return
                        }
                        // The poll loop is not re-armed on this path; only the pending progress
                        // ticks need removing.
                        handler.removeMessages(100)
                        progress = 50f
                        Log.d(
                            TAG,
                            "${TAG}::getAIGCResultSuccess output = $responseUrls"
                        )
                        taskListener?.onResultUrl(
                            responseUrls[0]
                        )
                        if (isAutoDownload) {
                            downloadResult(responseUrls[0]!!)
                            return
                        }
                        // Without auto-download the bar jumps straight to 100 and the task
                        // finishes here.
                        currentProgress = 100.0f
                        taskListener?.onUpdateProgress(
                            currentProgress
                        )
                        taskListener?.onFinish()
                        finishTask()
                        return
                    }

                    "fail" -> {
                        Log.e(
                            TAG,
                            "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
                        )
                        handler.removeCallbacksAndMessages(null);
                        notifyError(323000, data.taskReason)
                        return
                    }

                    else -> {
                        Log.d(
                            TAG,
                            "${TAG}::getAIGCResultSuccess, result = $msg"
                        )
                        // Any queued poll is removed first so only one is ever pending. Example:
                        // timeout 30000 gives max(30000 / 6, 3000) = 5000 ms between polls, and
                        // any timeout under 18000 ms falls back to the 3000 ms floor.
                        handler.removeMessages(101)
                        val interval =
                            (timeout / 6).coerceAtLeast(3000L)
                        handler.sendEmptyMessageDelayed(
                            101,
                            interval
                        )
                    }
                }
                return
            } else {
                val msg = if (result.data == null) {
                    "code=" + result.code + ", d=null, msg=" + result.msg
                } else {
                    "code=" + result.code + ", msg=" + result.msg
                }
                Log.e(
                    TAG,
                    "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
                )
                notifyError(
                    result.code + 320000,
                    msg
                )
                return
            }
        }
        var msg: String
        if (response == null) {
            msg = "response=null"
        } else if (response.body() == null) {
            msg = "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            msg = "code=" + response.code() + ", msg=" + response.message()
        }
        Log.e(
            TAG,
            "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
        )
        notifyError(5000, msg)
    }

    override fun onResultFailure(throwable: Throwable?) {
        val msg = throwable?.message ?: "Unknown"
        Log.e(
            TAG,
            "${TAG}::getAIGCResultFailure, cause=$msg"
        )
        notifyError(5000, msg)
    }

    /**
     * An accepted prediction stores taskId, sets status 4 and starts the loops. On the first
     * acceptance the timeout becomes 30000 ms, ticks start at 30000 / 90 / 5 = 66 ms (63 ms with
     * cap 95), and the first poll comes after 30000 / 3 = 10000 ms.
     */
    override fun onPredictResponse(response: Response<AIGCBabyPredictResult>?) {
        val result = response?.body()
        if (result != null) {
            if (result.code == 200 && result.data != null) {
                lastResultTime = System.currentTimeMillis()
                taskId = result.data!!.taskId
                // A 200 reply with data but no taskId schedules nothing and reports nothing.
                if (taskId != null) {
                    status = 4
                    progressListener?.invoke(status, this)
                    taskListener?.onUploadComplete(this)
                    if (this.timeout == 0L) {
                        this.setTimeout(30000) // 30秒超时
                        handler.sendEmptyMessageDelayed(
                            100,
                            timeout / progressCap / 5
                        )
                        handler.sendEmptyMessageDelayed(
                            101,
                            timeout / 3
                        )
                    } else {
                        // When the timeout is already set, only the poll is queued, using the same
                        // max(timeout / 6, 3000) interval as onResultResponse.
                        val interval = (timeout / 6).coerceAtLeast(
                            3000L
                        )
                        handler.sendEmptyMessageDelayed(
                            101,
                            interval
                        )
                    }
                }
                return
            }
            val msg = if (result.data == null) {
                "code=" + result.code + ", d=null, msg=" + result.msg
            } else {
                "code=" + result.code + ", msg=" + result.msg
            }
            Log.e(
                TAG,
                "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
            )
            // Example: a body with code 401 is reported as 320401.
            notifyError(result.code + 320000, msg)
            return
        }
        var msg: String
        if (response == null) {
            msg = "response=null"
        } else if (response.body() == null) {
            msg = "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            msg = "code=" + response.code() + ", msg=" + response.message()
        }
        Log.e(
            TAG,
            "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg"
        )
        notifyError(5000, msg)
    }

    override fun onPredictFailure(throwable: Throwable?) {
        val msg = throwable?.message ?: "Unknown"
        Log.e(
            TAG,
            "${TAG}::getAIGCResultFailure, cause=$msg"
        )
        notifyError(5000, msg)
    }

    /**
     * The file is saved as "<current millis>_<fileTag>_babypredict.png" inside saveDir, and status
     * becomes 5 for the duration of the download.
     */
    private fun downloadResult(url: String) {
        Log.d(
            TAG,
            "$TAG::download swapface url=$url"
        )
        val matName = System.currentTimeMillis().toString() + "_" + fileTag + "_babypredict" + ".png"
        val savePath = "" + saveDir + File.separator + matName
        status = 5
        progressListener?.invoke(status, this)
        downloader!!.download(url, savePath, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            // A null path is treated like a failed download: babyPredictListener gets
            // onUploadFailed with the URL, and no onFailure is sent.
            override fun onFinish(path: String?) {
                if (path == null) {
                    babyPredictListener?.onUploadFailed(url)
                    taskListener?.onFinish()
                    finishTask()
                    return
                }
                resultPath = path
                Log.d(
                    TAG,
                    "$TAG::download save path=$path,effectType:" + getEffectType()
                )
                babyPredictListener?.onFinish(path, url)
                status = 6
                currentProgress = 100.0f
                taskListener?.onUpdateProgress(currentProgress)
                taskListener?.onFinish()
                finishTask()
            }

            override fun onProgress(downloadProgress: Int) {
                // With progress set to 50, a download at 0 % shows 50, at 40 % shows 70 and at 100
                // % shows 100.
                currentProgress = progress + 0.5f * downloadProgress
                taskListener?.onUpdateProgress(currentProgress)
            }

            // The error code and message are not passed on; the task is closed with onFinish, as
            // on success.
            override fun onDownloadFailure(errorCode: Int, msg: String?) {
                babyPredictListener?.onUploadFailed(url)
                taskListener?.onFinish()
                finishTask()
            }
        })
    }

    /**
     * Stops both handler loops, reports the code and message to both listeners, then closes the
     * task through finishTask.
     */
    fun notifyError(code: Int, message: String?) {
        if (code == 5000) {
            handler.removeMessages(100)
            handler.removeMessages(101)

            taskListener?.onFailure(code, message)

            babyPredictListener?.onFailure(code, message)

            finishTask()
        } else {
            handler.removeMessages(100)
            handler.removeMessages(101)

            taskListener?.onFailure(code, message)

            babyPredictListener?.onFailure(code, message)
            finishTask()
        }

    }

    /**
     * Removes every queued message but does not call finishTask; the upload coroutine stops at its
     * next status check once status is 7 or more.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)
        if (status < 7) {
            status = 7
            progressListener?.invoke(status, this)
        }
    }

    /**
     * Returns at once if status is already 8, so listeners see the finish only once. It drops
     * queued work, clears the service callback set in start, and empties uploadedPairs.
     */
    override fun finishTask() {
        if (status == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingRequest = null
        pendingTick = null
        mService.setCallback(null)
        jobId = null
        status = 8
        progressListener?.invoke(status, this)
        uploadedPairs.clear()
        lastResultTime = 0
    }
}
