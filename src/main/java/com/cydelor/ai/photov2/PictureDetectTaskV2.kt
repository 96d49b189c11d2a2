/*
 * Runs one picture-detection job as a sequence of status steps. start checks its inputs, then on
 * an IO coroutine it reuses or makes compressed images, reuses cached upload URLs or uploads the
 * missing ones, and asks the service to create a task. Service callbacks move the status through
 * 1, 2, 3 and 4. After that, handler message 101 drives polling and message 100 drives simulated
 * progress, until a query reports the end, a failure, a timeout or a cancel. imagePairs holds one
 * (key, url) slot per compressed file and is shared by start and the upload callback. prepare must
 * run before start, because it sets mService.
 */
package com.cydelor.ai.photov2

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
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import listener.*
import retrofit2.Response
import ib.CacheUtils
import java.io.File

class PictureDetectTaskV2 constructor(private val mContext: Context):BaseTask(mContext), AiPhotoCallback {
    private lateinit var mService: AiPhotoServer
    private var stage: Int = 0
    /**
     * Base for derived delays. Polls wait max(pollIntervalBase / 6, 3000) ms, and progress ticks
     * wait pollIntervalBase / progressTarget / 5 ms.
     */
    private var pollIntervalBase: Long = 0
    /**
     * Ceiling for simulated progress ticks. It is 90 by default, and prepare raises it to 95.
     */
    private var progressTarget: Int = 90
    /**
     * 300000 ms is 5 minutes, counted from startTime. startTime is set when the job id arrives,
     * and the limit is checked on every 101 poll message.
     */
    private val timeoutMillis: Long = 300000L
    private var startTime: Long = 0L
    /**
     * Receives each new status value together with this task.
     */
    var progressListener: ((Int, PictureDetectTaskV2) -> Unit)? = null
    var pendingKey: String? = null
    /**
     * One (md5_fusion key, url) pair per compressed file, in the same order as compressedFiles. An
     * empty url marks a slot still waiting for an upload, and uploadFaceImageSuccess fills these
     * slots in order.
     */
    private val imagePairs: MutableList<Pair<String, String>> = mutableListOf()
    /**
     * Same layout as imagePairs, for mask URLs. Upload URLs land here only after every image slot
     * is filled.
     */
    private val maskPairs: MutableList<Pair<String, String>> = mutableListOf()
    private var pendingCounts: HashMap<String, Int> = hashMapOf()
    /**
     * When true, handler ticks are stored as Runnables instead of running.
     */
    private var paused: Boolean = false
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null
    /**
     * Code 5000 is retried by scheduling another poll after 1000 ms, while attemptCount is below 2
     * and canRetry() allows it. Any other code, or an exhausted retry, stops both tick kinds,
     * reports onError with the raw code and releases. Example: the first 5000 with count 0 sets
     * count to 1 and polls again. A third 5000 in a row, with count 2, ends the task.
     */
    private fun onTaskFailed(code: Int, msg: String?): Unit {
        val data = hashMapOf<String, String>()
        data["reason"] = (2000000 + code).toString()
        data["errorMsg"] = msg + ""
        if (code == 5000) {
            if (attemptCount() < 2 && canRetry()) {
                setAttemptCount(attemptCount() + 1)
                val h = handler()
                // Removing any pending poll first leaves at most one poll queued.
                h.removeMessages(101)
                h.sendEmptyMessageDelayed(101, 1000)
            } else {
                handler().removeMessages(100)
                handler().removeMessages(101)
                taskListener()?.onError(code, msg)
                release()
            }
        } else {
            handler().removeMessages(100)
            handler().removeMessages(101)
            taskListener()?.onError(code, msg)
            release()
        }
    }

    /**
     * Returns silently without a job id or template id. The reply goes to the listener that start
     * registers with setListener(this).
     */
    private fun pollResult(): Unit {
        if (jobId().isNullOrEmpty() || templateId().isNullOrEmpty()) return
        mService.queryPictureDetect(mContext, templateId(), jobId()!!, signKey())
    }
    /**
     * Adds 0.2 per tick and schedules itself again while below progressTarget. Example: with a
     * base of 60000 and a target of 95, the delay is 60000/95/5 = 126 ms (integer division).
     * Reaching 95 takes 475 ticks, which is about 60 s.
     */
    private fun updateProgress(): Unit {
        setProgress(progress() + 0.2f)
        taskListener()?.onProgress(progress())
        if (progress() < progressTarget) {
            handler().sendEmptyMessageDelayed(100, pollIntervalBase / progressTarget / 5)
        }
    }
    override fun start(aiFaceRequestParam: AiFaceRequestParam): Unit {
        // Any status above 0 means this task has already started, so a second call does nothing.
        if (status() > 0) return
        if (hasMask()) {
            if (maskPath().isNullOrEmpty()) {
                onTaskFailed(31100, "invalid parameter")
                return
            }
            // Strips one trailing separator from the mask path. setUseMask(false) below turns mask
            // use off for this run.
            if (maskPath()!!.endsWith(File.separator)) {
                setMaskPath(maskPath()!!.substring(0, maskPath()!!.length - 1))
            }
        }
        if (aiFaceRequestParam.imageList().isNullOrEmpty()) {
            onTaskFailed(31802, "invalid parameter")
            return
        }
        // Fails with 31500 on the first missing file. The return exits start itself, not only the
        // lambda.
        aiFaceRequestParam.imageList()?.forEach { path ->
            if (!File(path).exists()) {
                onTaskFailed(31500, "invalid parameter")
                return
            }
        }
        setUseMask(false)
        imagePaths().clear()
        imagePaths().addAll(aiFaceRequestParam.imageList()!!)
        mService.setListener(this)
        // The checks above run on the caller's thread. From here on, the work runs on an IO
        // coroutine.
        compressedFiles().clear()
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 0..imagePaths().size - 1) {
                // Seeds compressedFiles with the originals so each index matches imagePaths. The
                // loop below replaces entries by index.
                compressedFiles().add(File(imagePaths()[i]))
            }
            setStatus(1)
            progressListener?.invoke(status(), this@PictureDetectTaskV2)
            taskListener()?.onPrepare()
            // Stops if release ran, giving status 8, during onPrepare.
            if (status() == 8) return@launch
            for (index in 0..compressedFiles().size - 1) {
                val file = compressedFiles()[index]
                if (!FileUtils.exists(file)) {
                    onTaskFailed(31600, "file does not exist!")
                    return@launch
                }
                // The compression cache is keyed by the md5 of the path string, not of the file
                // content.
                val cachedCompressInfo = CacheUtils.getCache(
                    mContext,
                    CacheUtils.getStringMd5(imagePaths()[index]),
                    CacheCompressData::class.java
                )
                if (cachedCompressInfo != null) {
                    Logger2.debug("PictureDetectTask", " compress has cache:" + cachedCompressInfo.path + ",md5:" + CacheUtils.getStringMd5(imagePaths()[index]))
                    val cachedPath = cachedCompressInfo.path
                    val exists = File(cachedPath).exists()
                    if (exists) {
                        Logger2.debug("PictureDetectTask", " compress file is exists：" + cachedCompressInfo.path)
                    } else {
                        Logger2.debug("PictureDetectTask", " compress file not found：" + cachedCompressInfo.path)
                    }
                } else {
                    Logger2.debug("PictureDetectTask", " compress no cache:" + ",md5:" + CacheUtils.getStringMd5(imagePaths()[index]))
                }
                // A cached compressed file is reused only if it is under 12 hours old (43,200,000
                // ms) and has a non-empty path that still exists. Otherwise any stale entry is
                // removed and the image is compressed again.
                if (cachedCompressInfo != null && System.currentTimeMillis() - cachedCompressInfo.t < 12 * 60 * 60 * 1000 && !TextUtils.isEmpty(cachedCompressInfo.path) && File(cachedCompressInfo.path).exists()) {
                    Logger2.debug("PictureDetectTask", "find compress image")
                    compressedFiles()[index] = File(cachedCompressInfo.path)
                    continue
                }
                if (cachedCompressInfo != null) {
                    Logger2.debug("PictureDetectTask", "expire,delete compress file")
                    CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(imagePaths()[index]))
                }
                // Compresses to the requested width and height as JPEG, limited to maxBytes. The
                // result is cached with the current time.
                val compressed = Compressor.compress(mContext, compressedFiles().get(index)) {
                    setSize(aiFaceRequestParam.width, aiFaceRequestParam.height)
                    setFormat(Bitmap.CompressFormat.JPEG)
                    limitSize(aiFaceRequestParam.maxBytes())
                }
                compressedFiles()[index] = compressed
                CacheUtils.putCache(mContext, CacheUtils.getStringMd5(imagePaths()[index]), CacheCompressData(compressed.absolutePath, CacheUtils.getStringMd5(imagePaths()[index]), System.currentTimeMillis()))
                Logger2.debug("PictureDetectTask", " compress add image path:" + compressed.absolutePath + ",md5:" + CacheUtils.getStringMd5(imagePaths()[index]))
            }
            // A cancelled task (status 7) or a released one (status 8) stops here, before any
            // network call.
            if (status() >= 7) return@launch
            // The listener may return replacement paths by index. An empty entry, or a file that
            // does not exist, keeps the current file.
            val detectedPaths = taskListener()?.checkCachedPaths(compressedFiles().map { it.absolutePath })
            if (detectedPaths != null) {
                for (index in detectedPaths.indices) {
                    if (!TextUtils.isEmpty(detectedPaths[index])) {
                        val file = File(detectedPaths[index])
                        if (file.exists()) {
                            compressedFiles()[index] = file
                        }
                    }
                }
            }
            val needUpload = mutableListOf<Pair<String, String>>()//md5_fusion,文件地址
            // Check image cache, add to imagePairs first to keep order
            for (file in compressedFiles()) {
                // The upload cache key is the content md5 plus _fusion, so identical images share
                // one URL. An entry under 12 hours old with a url goes straight into its slot. Any
                // other image gets an empty placeholder at the same position and joins needUpload.
                val md5 = CacheUtils.getFileMd5(file)  + "_fusion"
                val cachedInfo = CacheUtils.getCache(mContext, md5, CacheData::class.java)
                if (cachedInfo != null && System.currentTimeMillis() - cachedInfo.t < 12 * 60 * 60 * 1000 && !TextUtils.isEmpty(cachedInfo.url)) {
                    imagePairs.add(Pair(md5, cachedInfo.url))//Pair(key, url)
                } else {
                    if (cachedInfo != null) {
                        CacheUtils.removeCache(mContext, md5)
                    }
                    needUpload.add(Pair(md5, file.absolutePath))
                    imagePairs.add(Pair(md5, ""))//No usable cache, add placeholder
                }
            }
            pendingKey = null
            // Clears mask slots, so an upload response fills image slots first.
            maskPairs.clear()
            if (needUpload.size > 0) {
                val parts = mutableListOf<MultipartBody.Part>()
                for (item in needUpload) {
                    try {
                        // A file that throws NullPointerException is left out of the upload. Its
                        // empty placeholder stays in imagePairs.
                        val part = CacheUtils.createFilePart(item.second, "files", item.first)
                        parts.add(part)
                    } catch (e: NullPointerException) {
                        // Files whose part cannot be created are skipped
                    }
                }
                // Fails with 31700 only when not a single part could be built.
                if (parts.isEmpty()) {
                    Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->requestAIGC params error, finish")
                    onTaskFailed(31700, "internal error!")
                    return@launch
                }
                // Status 2 means uploading. The reply is handled by uploadFaceImageSuccess or
                // uploadFaceImageFailure.
                setStatus(2)
                progressListener?.invoke(status(), this@PictureDetectTaskV2)
                taskListener()?.onUploading(imagePaths(), compressedFiles().map { it.absolutePath })
                taskListener()?.trackEvent("AIface_loadingPage_upload")
                mService.uploadImages(mContext, templateId(), signKey(), parts)
            } else {
                // Every URL came from the cache, so the upload is skipped. maskPairs was just
                // cleared, so the logged mask URL is null.
                setStatus(3)
                progressListener?.invoke(status(), this@PictureDetectTaskV2)
                taskListener()?.onResolved(imagePaths(), compressedFiles().map { it.absolutePath }, imagePairs.map { it.second })
                val maskUrl = maskPairs.map { it.second }.getOrNull(0)
                Logger2.debug("PictureDetectTask","mask used to create task directly= " + maskUrl)
                mService.createAigcTask(mContext, templateId(), signKey(), imagePairs.map { it.second }, userLevel())
            }
        }
    }

    override fun onCreateModelResponse(response: Response<CreateModelResult>?) = Unit

    override fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?) = Unit

    override fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?) = Unit

    override fun onStringResponse(response: Response<StringResponse>?): Unit {
        // Returns at status 4 or higher, so a late or repeated reply cannot start a second polling
        // chain.
        if (status() >= 4) return
        if (response?.body() != null) {
            val body: StringResponse = response.body()!!
            val resultJobId = body.d
            val code = body.c
            if (code == 200 && !resultJobId.isNullOrEmpty()) {
                // The timeout clock starts only once a job id exists.
                startTime = System.currentTimeMillis()
                setJobId(resultJobId)
                if (jobId() != null) {
                    setSucceeded(true)
                    setStatus(4)
                    progressListener?.invoke(status(), this@PictureDetectTaskV2)
                    taskListener()?.onTaskReady(this@PictureDetectTaskV2)
                    // Example: a base of 30000 gives 5000 ms. A base of 0 falls back to 3000 ms.
                    val delay = maxOf(pollIntervalBase / 6, 3000)
                    handler().sendEmptyMessageDelayed(101, delay)
                }
            } else {
                val cause = if (!resultJobId.isNullOrEmpty()) "code=" + body.c + ", jobId=" + resultJobId + ", msg=" + body.m
                else "code=" + body.c + ", d=null, msg=" + body.m
                Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->requestAIGCSuccess, cause=" + cause)
                // Body errors are offset by 220000, so c=500 becomes 220500. HTTP failures below
                // use 210000 plus the HTTP code, or 210000 alone for a null response.
                onTaskFailed(body.c + 220000, cause)
            }
        } else {
            val code = response?.run { if (body() == null) this.code() else this.code() }
            val cause = if (response == null) "response=null"
            else if (response.body() == null) "body=null, code=" + response.code() + ", msg=" + response.message()
            else "code=" + response.code() + ", msg=" + response.message()
            Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->requestAIGCSuccess, case=" + cause)
            onTaskFailed((code ?: 0) + 210000, cause)
        }
    }

    override fun onAiPhotoResult(response: Response<AiPhotoResult>?) = Unit

    override fun onQueryResult(response: Response<CreateModelResultList>?) = Unit

    override fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?) = Unit

    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?): Unit {
        // A cancelled or released task ignores the upload reply.
        if (status() >= 7) return
        if (response?.body() != null) {
            val body = response.body()!!
            if (body.c == 200 && body.d.isNotEmpty()) {
                val urls = body.d
                for (url in urls) {
                    // URLs are matched by position, not by key. Each URL fills the first empty
                    // image slot and is cached under that slot's key. If fewer URLs come back than
                    // there are placeholders, the remaining slots stay empty and are still sent to
                    // createAigcTask.
                    val idx = imagePairs.indexOfFirst { it.second.isNullOrEmpty() }
                    if (idx >= 0) {
                        val key = imagePairs[idx].first//md5_fusion
                        imagePairs[idx] = Pair(key, url)
                        CacheUtils.putCache(mContext, key, CacheData(url, key, System.currentTimeMillis()))
                    } else {
                        val maskIdx = maskPairs.indexOfFirst { it.second.isNullOrEmpty() }
                        if (maskIdx >= 0) {
                            val fileMd5 = maskPairs[maskIdx].first
                            maskPairs[maskIdx] = Pair(fileMd5, url)
                            Logger2.debug("PictureDetectTask","Cache mask, md5= "+fileMd5+" , url="+url)
                            CacheUtils.putCache(mContext, fileMd5, CacheData(url, fileMd5, System.currentTimeMillis()))
                        }
                    }
                }
                setStatus(3)
                progressListener?.invoke(status(), this@PictureDetectTaskV2)
                taskListener()?.let {
                    it.onResolved(imagePaths(), compressedFiles().map { it.absolutePath }, imagePairs.map { it.second })
                }
                val maskUrl = maskPairs.map { it.second }.getOrNull(0)
                Logger2.debug("PictureDetectTask","mask used to create task upload done = " + maskUrl)
                if (!TextUtils.isEmpty(maskUrl)) {
                    // A mask URL, when present, is passed through requestParams under maskUrl.
                    requestParams()["maskUrl"] = maskUrl!!
                }
                mService.createAigcTask(mContext, templateId(), signKey(), imagePairs.map { it.second }, userLevel())
            } else {
                val cause = if (body.d == null) "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                else "code=" + body.c + ", msg=" + body.m
                taskListener()?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->uploadFaceImageSuccess, cause= " + cause)
                // Body errors are offset by 120000. HTTP failures below use 110000 plus the HTTP
                // code.
                onTaskFailed(body.c + 120000, cause)
            }
        } else {
            val code = response?.run { if (body() == null) this.code() else this.code() }
            val cause = if (response == null) "response=null"
            else if (response.body() == null) "body=null, code=" + response.code() + ", msg=" + response.message()
            else "code=" + response.code() + ", msg=" + response.message()
            taskListener()?.onEvent("AIface_loadingPage_upload_failed", cause)
            Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->uploadFaceImageSuccess, case=" + cause)
            onTaskFailed((code ?: 0) + 110000, cause)
        }
    }

    override fun getTaskType() = 4

    /**
     * Must run before start. mService is lateinit, and start and every callback use it.
     */
    fun prepare(templateid: String, service: AiPhotoServer, userid: String, signKey: String, userLevel: Int): Unit {
        setTemplateId(templateid)
        mService = service
        setUserId(userid)
        setUserLevel(userLevel)
        progressTarget = 95
        setSignKey(signKey)
    }

    override fun onStringFailure(e: Throwable?): Unit {
        Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->requestAIGCFailure, throwable = " + e)
        // Creation failures derive their code from base 200000, and upload failures from base
        // 100000. Neither is retried unless the derived code equals 5000.
        val errorInfo = toErrorInfo(200000, e)
        onTaskFailed(errorInfo.code(), errorInfo.message())
    }

    override fun uploadFaceImageFailure(e: Throwable?): Unit {
        Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->requestAIGCFailure, throwable = " + e)
        val errorInfo = toErrorInfo(100000, e)
        onTaskFailed(errorInfo.code(), errorInfo.message())
    }

    override fun onQueryFailure(e: Throwable?): Unit {
        if (status() >= 7) return
        val message = if (e?.message != null) e.message!! else "Unknown"
        Log.e("PictureDetectTask", "PictureDetectTask::getAIGCResultFailure, cause=" + message)
        // Query failures map to 5000, the only code that onTaskFailed retries.
        onTaskFailed(5000, message)
    }

    override fun onAiPhotoResultFailure(e: Throwable?) = Unit

    override fun onAiPhotoFailure(e: Throwable?) = Unit

    override fun onFaceKeyTaskFailure(e: Throwable?) = Unit

    override fun onFaceKeyResultFailure(e: Throwable?) = Unit

    override fun onCreateModelFailure(e: Throwable?) = Unit

    fun onCreateModelListFailure(e: Throwable?) = Unit

    override fun onPictureDetectFailure(e: Throwable?) = Unit

    override fun onPhotoDetectFailure(e: Throwable?) = Unit


    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>?) = Unit

    override fun onPhotoDetectResponse(response: Response<com.cydelor.ai.photo.PictureDetectResponse>?): Unit {
        if (status() >= 7) return
        if (response?.body() != null) {
            val body = response.body()!!
            val detectResult= body.d
            if (body.c == 200 && detectResult != null) {
                // Any valid answer resets attemptCount, so the two-retry limit counts only
                // consecutive failures.
                setAttemptCount(0)
                val cause = "c=200, status=" + detectResult.status + ", msg=" + body.m
                val status = detectResult.status
                // Status 3 means finished. Status 4 fails with 323000, and 5 or 6 fail with
                // 323100. Any other value is treated as still running and schedules the next poll.
                if (status == 3) {
                    handler().removeMessages(100)
                    // Keeps the simulated progress reached before the jump to 100.
                    progressSnapshot = progress()
                    setProgress(100f)
                    taskListener()?.onProgress(progress())
                    val finalJobId = jobId()
                    if (finalJobId != null)
                        taskListener()?.onFinish(finalJobId)
                    release()
                } else if (status == 4) {
                    Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + cause)
                    // Clears every queued tick and poll before the failure path runs.
                    handler().removeCallbacksAndMessages(null)
                    onTaskFailed(323000, detectResult.reason)
                } else if (status != 5 && status != 6) {
                    Log.d("PictureDetectTask", "PictureDetectTask::getAIGCResultSuccess, result = " + cause)
                    handler().removeMessages(101)
                    handler().sendEmptyMessageDelayed(101, maxOf(pollIntervalBase / 6, 3000))
                } else {
                    Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + cause)
                    handler().removeCallbacksAndMessages(null)
                    onTaskFailed(323100, detectResult.reason)
                }
            } else {
                val cause = if (body.d == null) "code=" + body.c + ", d=null, msg=" + body.m
                else "code=" + body.c + ", msg=" + body.m
                Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + cause)
                onTaskFailed(body.c + 320000, cause)
            }
        } else {
            val cause = if (response == null) "response=null"
            else if (response.body() == null) "body=null, code=" + response.code() + ", msg=" + response.message()
            else "code=" + response.code() + ", msg=" + response.message()
            Log.e("PictureDetectTask", "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + cause)
            // A missing body is treated like a query network failure, code 5000, so it can be
            // retried.
            onTaskFailed(5000, cause)
        }
    }

    private var progressSnapshot = 0f

    override fun stopTask() = onCancel()

    /**
     * Drops all queued messages, then sets status 7 unless the status is already 7 or 8. It does
     * not release the task. Later upload, creation and query replies return early because the
     * status is 7 or higher.
     */
    fun onCancel(): Unit {
        val h = handler()
        h.removeCallbacksAndMessages(null)
        if (status() < 7) {
            setStatus(7)
            progressListener?.invoke(status(), this@PictureDetectTaskV2)
        }
    }

    fun resumeTask(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    /**
     * While paused, a tick is stored instead of run. Only the latest Runnable of each kind is
     * kept.
     */
    override fun handleMessage(msg: Message): Unit {
        when(msg.what) {
            100 -> if (paused) {
                pendingProgressTask = Runnable { updateProgress() }
            } else {
                updateProgress()
            }
            101 -> {
                // The timeout is checked before each poll. onCancel clears messages first, then
                // onTaskFailed reports 32900 and releases.
                if (System.currentTimeMillis() - startTime > timeoutMillis) {
                    onCancel()
                    onTaskFailed(32900, "timeout")
                    return
                }
                if (paused) {
                    pendingPollTask = Runnable { pollResult() }
                } else {
                    pollResult()
                }
            }
        }
    }

    /**
     * A second call returns at once, because the status is already 8. It unregisters this task
     * from the service, drops stored paused ticks, and clears every image, mask and
     * compressed-file list.
     */
    override fun release(): Unit {
        if (status() == 8) return
        handler().removeCallbacksAndMessages(null)
        pendingPollTask = null
        pendingProgressTask = null
        mService.setListener(null)
        setPendingFile(null)
        setStatus(8)
        progressListener?.invoke(status(), this@PictureDetectTaskV2)
        imagePairs.clear()
        maskPairs.clear()
        compressedFiles().clear()
        startTime = 0
        retryCount = 0
        stage = 0
    }

    companion object
}
