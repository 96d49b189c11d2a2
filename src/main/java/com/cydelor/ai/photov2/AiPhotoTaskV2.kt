/*
 * Runs one remote face-photo generation job from local image files to finished result URLs or
 * downloaded files. start compresses each source image, reusing a 12-hour compression cache, then
 * looks up a 12-hour cache of already uploaded URLs. Only images without a cached URL are
 * uploaded. The job is then created remotely, and AiPhotoCallback responses from mService drive
 * the steps that follow. For asynchronous jobs, handler message 100 advances a simulated progress
 * value and message 101 polls the job status. A success either downloads every result URL or
 * finishes at once. The status field moves from 1 up to 8 along this path. configure must be
 * called before start.
 */
package com.cydelor.ai.photov2

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import com.cydelor.ai.photo.UrlData
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File

/**
 * Acts as both the task and the callback registered on mService, so every network answer returns
 * to one of its override methods.
 */
class AiPhotoTaskV2(mContext: Context) : BaseTask(mContext), AiPhotoCallback {

    /**
     * Progress value frozen when the job succeeds; download progress then fills only the remaining
     * span from here up to 100.
     */
    private var baseProgress = 0f
    /**
     * Upper bound for the simulated progress while waiting; configure sets 90 with auto-download,
     * leaving room for downloads, and 95 without it.
     */
    private var maxProgress = 90
    /**
     * Server-estimated job duration in milliseconds; it sets both the progress tick interval and
     * the poll interval.
     */
    private var waitTime = 0L
    private val context = mContext
    /**
     * 300000 ms; a poll that fires more than this long after requestTime fails the task with
     * 32900.
     */
    private val timeoutMillis = 5 * 60 * 1000L
    /**
     * Set when the create-task response arrives, and used as the start of the timeout window.
     */
    private var requestTime = 0L
    private lateinit var mService: AiPhotoServer
    private var deferMessages = false
    var progressListener: ((Int, AiPhotoTaskV2) -> Unit)? = null
    /**
     * Counts result downloads begun; when it equals downloadFinished, the last download has
     * completed.
     */
    var downloadStarted = 0
    var downloadFinished = 0
    var taskId: String? = null
    var loraId: String? = null
    /**
     * One entry per compressed image, as (file md5 + "_fusion", uploaded URL); an empty URL marks
     * an image still waiting for upload.
     */
    private val imagePairs = ArrayList<Pair<String, String>>()
    private val maskPairs = ArrayList<Pair<String, String>>()
    private var queryTask: Runnable? = null
    private var progressTask: Runnable? = null
    /**
     * Latest percentage for each download URL; onProgress averages these values into the overall
     * progress.
     */
    val urlProgress = HashMap<String, Int>()


    /**
     * Reports a failure and releases the task, except for code 5000 on an async job, which is
     * retried by polling again.
     */
    private fun handleError(code: Int, msg: String?) {
        val params: MutableMap<String, String> = HashMap()
        // Builds the reported reason by adding the code to 2000000, so code 5000 becomes
        // "2005000".
        params["reason"] = 2000000.plus(code).toString()
        params["errorMsg"] = msg + ""

        if (code == 5000) {
            // Retry querying the result a limited number of times
            if (retryCount < 2 && async) {
                // Removes any pending poll first so that only one status query is queued.
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(101, 1000L)
                retryCount = retryCount + 1
            } else {
                // Stops both the progress ticks and the polling before reporting failure, so no
                // timer fires after release.
                handler.removeMessages(100)
                handler.removeMessages(101)
                taskListener?.onFailure(code, msg)
                release()
            }
        } else {
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(code, msg)
            release()
        }
    }

    override fun getTaskType(): Int {
        return 4
    }

    private fun requestJobStatus() {
        // Without a job id or user id, no query is sent and no new poll is scheduled, so polling
        // stops silently.
        if (jobId.isNullOrEmpty() || userId.isNullOrEmpty()) {
            return
        }

        mService.queryAiPhotoTask(context, userId, jobId!!, signKey)
    }

    private fun setWaitTime(time: Long) {
        waitTime = time
        taskListener?.onWaitTimeChange(time)
    }

    /**
     * Each tick adds 0.2, so reaching maxProgress takes maxProgress*5 ticks. With a delay of
     * waitTime/maxProgress/5, the bar reaches the cap in about waitTime. Example: waitTime 30000,
     * maxProgress 90 gives 30000/90/5 = 66 ms per tick, and 450 ticks take about 29.7 s.
     */
    private fun advanceProgress() {
        currentProgress = currentProgress + 0.2f
        taskListener?.onUpdateProgress(currentProgress)
        // Rescheduling stops at the cap, so the simulated bar never passes maxProgress on its own.
        if (currentProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(100, waitTime / maxProgress / 5)
        }
    }

    override fun start(param: AiFaceRequestParam) {
        // Only a task still at status 0 can start; a released task sits at 8 and so cannot be
        // restarted.
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                handleError(31100, "invalid parameter")
                return
            }
            // Strips one trailing separator so that downloadUrl's "dir/file" join gives no double
            // separator, for example "/a/b/" becomes "/a/b".
            if (saveDir!!.endsWith(File.separator)) {
                saveDir?.let {
                    val path = it.substring(0, it.length - 1)
                    saveDir = path
                }
            }
        }

        if (param.imagePaths.isNullOrEmpty() || param.params.isNullOrEmpty()) {
            handleError(31802, "invalid parameter")
            return
        }

        // Every source path must exist before any work begins; one missing file fails the whole
        // task with 31500.
        for (s in param.imagePaths.orEmpty()) {
            if (!File(s).exists()) {
                handleError(31500, "invalid parameter")
                return
            }
        }

        params = param.params!!

        isInterrupted = false
        srcPaths.clear()
        srcPaths.addAll(param.imagePaths!!)
        // Registers this task for responses before any request is made; release later sets the
        // callback back to null.
        mService.setCallback(this)
        compressedImages.clear()
        // The rest of start runs on the IO dispatcher, so the listener callbacks called from here
        // run off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            for (index in srcPaths.indices) {
                // The originals are the starting list; each entry is then replaced by a cached or
                // newly compressed file at the same index.
                compressedImages.add(File(srcPaths[index]))
            }
            status = 1
            progressListener?.invoke(status, this@AiPhotoTaskV2)

            taskListener?.onUploadStart()

            // State 8 is set only by finishTask and state 7 by cancel. If a listener callback
            // ended or cancelled the task, stop before doing any work.
            if (status >= 7) { // Task already finished or cancelled
                return@launch
            }

            for (index in compressedImages.indices) {
                if (!FileUtils.isFileExist(compressedImages[index])) {
                    handleError(31600, "file does not exist!")
                    return@launch
                }

                // The compression cache is keyed by the md5 of the source path string, not of the
                // file content.
                val cacheCompressData = CacheUtils.getCache(
                    context, CacheUtils.getStringMd5(srcPaths[index]),
                    BaseModel.CacheCompressData::class.java
                )

                if (cacheCompressData != null) {
                    Logger2.debug("AIGCTask", " compress has cache:${cacheCompressData.path},md5:${CacheUtils.getStringMd5(srcPaths[index])}")
                    val file = File(cacheCompressData.path)
                    if (file.exists()) {
                        Logger2.debug("AIGCTask", " compress file is exists：${cacheCompressData.path}")
                    } else {
                        Logger2.debug("AIGCTask", " compress file not found：${cacheCompressData.path}")
                    }
                } else {
                    Logger2.debug("AIGCTask", " compress no cache:,md5:${CacheUtils.getStringMd5(srcPaths[index])}")
                }

                // A cache entry is reused only if it is under 12 h old (43200000 ms) and its file
                // still exists; otherwise it is dropped and the image is compressed again.
                if (cacheCompressData != null && System.currentTimeMillis() - cacheCompressData.t < 12 * 60 * 60 * 1000 && !cacheCompressData.path.isNullOrEmpty() && File(
                        cacheCompressData.path!!
                    ).exists()
                ) {
                    Logger2.debug("AIGCTask", "find compress image")
                    val existsFile = File(cacheCompressData.path!!)
                    compressedImages[index] = existsFile
                } else {
                    if (cacheCompressData != null) {
                        Logger2.debug("AIGCTask", "expire,delete compress file")
                        CacheUtils.removeCache(context, CacheUtils.getStringMd5(srcPaths[index]))
                    }
                    // Compresses to JPEG within the requested width, height and maximum file size,
                    // then records the result with the current time.
                    val compressDstFile = Compressor.compress(context, compressedImages[index]) {
                        resolution(param.width, param.height)
                        format(Bitmap.CompressFormat.JPEG)
                        size(param.maxFileSize)
                    }
                    compressedImages[index] = compressDstFile
                    CacheUtils.putCache(
                        context, CacheUtils.getStringMd5(srcPaths[index]),
                        BaseModel.CacheCompressData(
                            compressDstFile.absolutePath,
                            CacheUtils.getStringMd5(srcPaths[index]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.debug("AIGCTask", " compress add image path:${compressDstFile.absolutePath},md5:${CacheUtils.getStringMd5(srcPaths[index])}")
                }
            }


            // Compression can be slow, so check again whether the task was finished or cancelled meanwhile.
            if (status >= 7) {
                return@launch
            }

            // The listener may replace compressed files; a returned path replaces the entry at the
            // same index only when it is non-empty and exists. Any other value keeps the
            // compressed file.
            val transformedFiles = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
            transformedFiles?.let {
                for (index in transformedFiles.indices) {
                    if (!TextUtils.isEmpty(transformedFiles[index])) {
                        val file = File(transformedFiles[index])
                        if (file.exists()) {
                            compressedImages[index] = file
                        }
                    }
                }
            }

            val needUploadPairs = ArrayList<Pair<String, String>>()
            for (file in compressedImages) {
                // The upload-URL cache is keyed by the md5 of the compressed file content plus
                // "_fusion". This is the same key that uploadFaceImageSuccess writes back.
                val md5 = CacheUtils.getFileMd5(file) + "_fusion"
                val cachedData = CacheUtils.getCache(context, md5, BaseModel.CacheData::class.java)
                // A cached URL younger than 12 h is used directly; otherwise the image is queued
                // for upload and an empty placeholder keeps its position in imagePairs.
                if (cachedData != null && System.currentTimeMillis() - cachedData.t < 12 * 60 * 60 * 1000 && !cachedData.url.isNullOrEmpty()) {
                    imagePairs.add(Pair(md5, cachedData.url!!))
                } else {
                    if (cachedData != null) { // cached url expired, delete it
                        CacheUtils.removeCache(context, md5)
                    }
                    needUploadPairs.add(Pair(md5, file.absolutePath))
                    imagePairs.add(Pair(md5, ""))
                }
            }
            taskId = null
            maskPairs.clear()
            if (needUploadPairs.size > 0) { // Need upload some images
                val parts = ArrayList<MultipartBody.Part>()
                for (index in needUploadPairs.indices) {
                    // A part that throws NullPointerException while being built is left out of the
                    // upload.
                    try {
                        val part = CacheUtils.createMultipartPart(
                            needUploadPairs[index].second, "files",
                            needUploadPairs[index].first
                        )
                        parts.add(part)
                    } catch (npe: NullPointerException) {
                    }
                }

                // If no part could be built, nothing is uploaded and the task fails with 31700.
                if (parts.isEmpty()) {
                    Log.e("AIGCTask", "AIGCTask::Error! fun->requestAIGC params error, finish")
                    handleError(31700, "internal error!")
                    return@launch
                }

                status = 2
                progressListener?.invoke(status, this@AiPhotoTaskV2)
                taskListener?.onImagePaths(srcPaths, compressedImages.map { it.absolutePath })

                taskListener?.onEvent("AIface_loadingPage_upload", null)
                mService.uploadFaceImage(context, userId, signKey, parts)
            } else {                              // No need to upload image
                // Every image already had a valid URL, so the upload step is skipped and the job
                // is created at once.
                status = 3
                progressListener?.invoke(status, this@AiPhotoTaskV2)

                taskListener?.onResultPaths(srcPaths, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })
                val masks = maskPairs.map { it.second }
                val mask = masks.getOrNull(0)
                Logger2.debug("AIGCTask","mask used to create task directly= $mask")
                if (!mask.isNullOrEmpty()) {
                    // Pass the mask url along with the extra params
                    params["maskUrl"] = mask
                }
                // loraId!! throws if configure was given a null loraId.
                mService.createAiPhotoTask(
                    context, userId, signKey, imagePairs.map { it.second }, userLevel,
                    loraId!!, params,
                    token
                )
            }
        }
    }

    override fun resumeJob(jobId: String, startProgress: Float) {

    }

    override fun onAiPhotoResult(response: Response<AiPhotoResult>?) {
        // Status 4 or higher means the job already exists, or the task was cancelled or released,
        // so a late create response is dropped.
        if (status >= 4) {
            // garbage data. ignore
            return
        }
        val resultStr: String
        val postProcessResultBody = response?.body()

        if (postProcessResultBody != null) {
            val data = postProcessResultBody.d
            // Only code 200 with a job id counts as success; other codes are reported as c +
            // 220000, and a missing body as HTTP code + 210000.
            if (postProcessResultBody.c == 200 && data != null && data.jobId != null) {
                requestTime = System.currentTimeMillis()
                jobId = data.jobId
                val isAsync = data.async

                if (jobId == null) {
                    return
                }
                if (isAsync) { // Async
                    async = true
                    status = 4
                    progressListener?.invoke(status, this)
                    taskListener?.onUploadComplete(this)
                    val time = data.waitTime
                    // With no estimate yet, a server waitTime of 0 or less falls back to 30 s.
                    // Example: waitTime 12 gives 12000 ms, ticks every 12000/90/5 = 26 ms, and a
                    // first poll at 12000/3 = 4000 ms.
                    if (waitTime == 0L) {
                        setWaitTime(if (time > 0) (time * 1000).toLong() else 30000L)
                        handler.sendEmptyMessageDelayed(100, waitTime / maxProgress / 5)
                        handler.sendEmptyMessageDelayed(101, waitTime / 3)
                    } else {
                        // If an estimate already exists, polling starts after waitTime/6 but no
                        // sooner than 3 s; for example 12000/6 = 2000 is raised to 3000.
                        handler.sendEmptyMessageDelayed(
                            101, (waitTime / 6).coerceAtLeast(
                                3000
                            )
                        )
                    }
                } else {    // Sync: handle result directly
                    // A synchronous job carries its result in this response, so it goes straight
                    // to the fetched-result handling without polling.
                    async = false
                    onAiPhotoResultFetched(response)
                }
            } else { // Error
                resultStr = if (data == null) {
                    "code=${postProcessResultBody.c}, d=null, msg=${postProcessResultBody.m}"
                } else if (data.jobId == null) {
                    "code=${postProcessResultBody.c}, jobId=null, msg=${postProcessResultBody.m}"
                } else {
                    "code=${postProcessResultBody.c}, jobId=${data.jobId}, msg=${postProcessResultBody.m}"
                }
                Log.e("AIGCTask", "AIGCTask::Error! fun->requestAIGCSuccess, cause=$resultStr")
                handleError(postProcessResultBody.c + 220000, resultStr)
            }
        } else { // Error
            val errorCode = response?.code() ?: 0
            resultStr = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }
            Log.e("AIGCTask", "AIGCTask::Error! fun->requestAIGCSuccess, case=$resultStr")
            handleError(errorCode + 210000, resultStr)
        }
    }

    override fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?) {
        val resultStr: String
        val postProcessResultBody = response?.body()
        if (postProcessResultBody == null) {
            resultStr = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }
            Log.e("AIGCTask", "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$resultStr")
            // A missing body goes through the 5000 path, so an async job gets retried instead of
            // failing at once.
            handleError(5000, resultStr)
            return
        }

        val data = postProcessResultBody.d
        if (postProcessResultBody.c != 200 || data == null) {
            resultStr = if (data == null) {
                "code=${postProcessResultBody.c}, d=null, msg=${postProcessResultBody.m}"
            } else {
                "code=${postProcessResultBody.c}, msg=${postProcessResultBody.m}"
            }
            Log.e("AIGCTask", "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$resultStr")
            // A non-200 code is reported as c + 320000 and does not use the retry path.
            handleError(postProcessResultBody.c + 320000, resultStr)
            return
        }

        retryCount = 0
        // A newer server estimate changes the intervals used by the next progress tick and the
        // next poll.
        if (data.waitTime > 0) {
            setWaitTime((data.waitTime * 1000).toLong())
        }

        resultStr = "c=200, status=${data.jobStatus}, msg=${postProcessResultBody.m}"
        when (data.jobStatus) {
            "success" -> {
                // Stops the simulated progress and keeps its value as the base that downloads
                // scale from.
                handler.removeMessages(100)
                baseProgress = currentProgress
                Log.d("AIGCTask", "AIGCTask::getAIGCResultSuccess output = $data")

                taskListener?.onResultUrlList(data.urlListObjects)

                if (isAutoDownload) {
                    var i = 0
                    // Each URL raises downloadStarted before its download starts; it is downloaded
                    // with detect = true, so the file is named after the URL's last path segment.
                    for (urlStr in data.responseUrls) {
                        downloadStarted++
                        downloadUrl(i++, UrlData(urlStr, true, ""))
                    }
                } else {
                    // Without auto-download, success jumps straight to 100 and finishes, leaving
                    // the URLs to the listener.
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onFinish()
                    release()
                }
            }
            "fail" -> {
                Log.e("AIGCTask", "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$resultStr")
                // Clears all queued messages and runnables so no tick or poll fires after the
                // failure.
                handler.removeCallbacksAndMessages(null)
                handleError(323000, data.jobReason)
            }
            "其他错误" -> {
                // The third job status literal is handled like "fail" but reported as 323100.
                Log.e("AIGCTask", "AIGCTask::Error! fun->getAIGCResultSuccess, cause=$resultStr")

                handler.removeCallbacksAndMessages(null)
                handleError(323100, data.jobReason)
            }
            else -> {
                // Any other status means the job is still running, so one new poll is scheduled
                // with the same 3 s minimum interval.
                Log.d("AIGCTask", "AIGCTask::getAIGCResultSuccess, result = $resultStr")
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(
                    101, (waitTime / 6).coerceAtLeast(
                        3000
                    )
                )
            }
        }
    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e("AIGCTask", "AIGCTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        // Upload transport failures use base 100000 and create-task failures use base 200000 when
        // turned into an error.
        val result = getErrorInfo(100000, throwable)
        handleError(result.code, result.message)
    }

    override fun onAiPhotoFailure(throwable: Throwable?) {
        Log.e("AIGCTask", "AIGCTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        val result = getErrorInfo(200000, throwable)
        handleError(result.code, result.message)
    }

    override fun onAiPhotoResultFailure(throwable: Throwable?) {
        val message = throwable?.message ?: "Unknown"
        Log.e("AIGCTask", "AIGCTask::getAIGCResultFailure, cause=$message")
        // Query transport failures use code 5000, so they share the limited retry of handleError.
        handleError(5000, message)
    }

    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val resultStr: String
        val resultBody = response?.body()
        if (resultBody != null) {
            if (resultBody.c == 200 && !resultBody.d.isNullOrEmpty()) {
                // Each returned URL fills the first empty slot in imagePairs, then in maskPairs.
                // This pairing depends on the URLs coming back in the same order as the uploaded
                // parts.
                for (url in resultBody.d!!) {
                    var matched = false
                    for (index in imagePairs.indices) {
                        if (TextUtils.isEmpty(imagePairs[index].second)) {
                            val oldFirst = imagePairs[index].first
                            imagePairs[index] = Pair(oldFirst, url)
                            // Caches each new URL under its content key with the current time, so
                            // the next start within 12 h skips uploading this image.
                            CacheUtils.putCache(context, oldFirst, BaseModel.CacheData(url, oldFirst, System.currentTimeMillis()))
                            matched = true
                            break
                        }
                    }

                    if (!matched) {
                        for (index in maskPairs.indices) {
                            if (TextUtils.isEmpty(maskPairs[index].second)) {
                                val old = maskPairs[index].first
                                maskPairs[index] = Pair(old, url)
                                Logger2.debug("AIGCTask","Cache mask, md5= $old , url=$url")
                                CacheUtils.putCache(context, old, BaseModel.CacheData(url, old, System.currentTimeMillis()))
                                break
                            }
                        }
                    }
                }

                // A task cancelled during the upload does not go on to create the job.
                if (status == 7) {
                    return
                }
                // Both the direct path in start and this upload path end in the same create
                // request, with the first mask URL added as "maskUrl" if present.
                status = 3
                progressListener?.invoke(status, this)
                taskListener?.onResultPaths(srcPaths, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })


                val masks = maskPairs.map { it.second }
                val mask = masks.getOrNull(0)
                Logger2.debug("AIGCTask","mask used to create task upload done = $mask")
                if (!mask.isNullOrEmpty()) {
                    // Pass the mask url along with the extra params
                    params["maskUrl"] = mask
                }

                mService.createAiPhotoTask(
                    context, userId, signKey,
                    imagePairs.map { it.second }, userLevel,
                    loraId!!, params,
                    token
                )
            } else {
                resultStr = if (resultBody.d == null) {
                    "code=${resultBody.c}, body.d(url)=null, msg=${resultBody.m}"
                } else {
                    "code=${resultBody.c}, msg=${resultBody.m}"
                }

                taskListener?.onEvent("AIface_loadingPage_upload_failed", resultStr)
                Log.e("AIGCTask", "AIGCTask::Error! fun->uploadFaceImageSuccess, cause= " + resultStr)
                // A non-200 upload answer or an empty URL list is reported as c + 120000; a
                // missing body is reported as HTTP code + 110000.
                handleError(resultBody.c + 120000, resultStr)
            }
        } else {
            val resultCode = response?.code() ?: 0
            resultStr = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }

            taskListener?.onEvent("AIface_loadingPage_upload_failed", resultStr)
            Log.e("AIGCTask", "AIGCTask::Error! fun->uploadFaceImageSuccess, case=" + resultStr)
            handleError(resultCode + 110000, resultStr)
        }

    }


    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                // With deferMessages set, the work is stored as a runnable instead of running now.
                if (deferMessages) {
                    progressTask = Runnable { advanceProgress() }
                } else {
                    advanceProgress()
                }
            }

            101 -> {
                // The timeout is checked before each poll: cancel sets status 7 and clears the
                // handler, then handleError reports 32900 and releases.
                if (System.currentTimeMillis() - requestTime > timeoutMillis) {
                    cancel()
                    handleError(32900, "timeout")
                    return
                }

                if (deferMessages) {
                    queryTask = Runnable { requestJobStatus() }
                } else {
                    requestJobStatus()
                }
            }
        }
    }

    override fun release() {
        // Status 8 marks a finished release, so repeated calls from several finish or failure
        // paths do nothing.
        if (status == 8) {
            return
        }
        handler.removeCallbacksAndMessages(null)
        queryTask = null
        progressTask = null
        // Detaching the callback keeps late network responses from reaching this task after
        // release.
        mService.setCallback(null)
        // The listener is cleared before status 8 is announced, so only progressListener hears
        // about the release.
        taskListener = null
        status = 8
        progressListener?.invoke(status, this)
        imagePairs.clear()
        maskPairs.clear()
        compressedImages.clear()
        requestTime = 0
        downloadFinished = 0
        downloadStarted = 0
    }

    /**
     * Cancel only stops the timers and marks status 7; running requests and the coroutine see it
     * through their status checks. A released task keeps status 8.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)
        if (status < 7) {
            status = 7
            progressListener?.invoke(status, this)
        }
    }


    private fun downloadUrl(index: Int, urlData: UrlData) {

        urlProgress[urlData.url] = 0
        Log.d("AIGCTask", "AIGCTask::download video url=${urlData.url}")
        // Without detect, the name is the current millis plus the index, which keeps names unique
        // within one batch; with detect, the URL's last segment is used.
        var fileName: String = if (!urlData.detect) {
            val time = System.currentTimeMillis()
            (time + index).toString() + ".png"
        } else {
            val fileUrl = urlData.url
            fileUrl.substring(fileUrl.lastIndexOf("/") + 1)
        }

        val saveFile = "${saveDir}${File.separator}${fileName}"
        status = 5
        progressListener?.invoke(status, this)
        // downloader!! requires a non-null downloader from configure whenever auto-download is on.
        downloader!!.download(urlData.url, saveFile, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(urlData.url)
            }

            // Averages all known per-URL percentages with integer division and maps the result
            // onto the span above baseProgress. Example: baseProgress 60, downloads at 50 and 100
            // give 150/2 = 75, so progress is 60 + 75*40/100 = 90.
            override fun onProgress(progress: Int) {
                urlProgress[urlData.url] = progress
                var temp = 0
                for ((_, v) in urlProgress) {
                    temp += v
                }
                val sum = temp / urlProgress.size
                currentProgress = baseProgress + sum * (100 - baseProgress) / 100
                taskListener?.onUpdateProgress(currentProgress)
            }

            override fun onFinish(path: String?) {
                if (path == null) {
                    // A download without a save path is reported as failure 434100 and releases
                    // the task.
                    onDownloadFailure(434100, "save failed!")
                    return
                }

                Log.d("AIGCTask", "AIGCTask::download save path=$path")
                downloadFinished++
                if (downloadStarted == downloadFinished) {
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                }


                urlData.savePath = path
                taskListener?.onDownloadComplete(urlData.savePath)

                Log.d("AIGCTask", "AIGCTask::download save path=$path")

                // Only the last download to finish sets status 6, records its own path as
                // resultPath, and finishes and releases the task.
                if (downloadStarted == downloadFinished) {
                    status = 6
                    progressListener?.invoke(status, this@AiPhotoTaskV2)
                    resultPath = path
                    taskListener?.onFinish()
                    release()
                }
            }

            override fun onDownloadFailure(code: Int, msg: String?) {
                val tempMsg: String = msg ?: "Unknown"
                Log.e(
                    "AIGCTask",
                    "AIGCTask::Error! fun->downloadVideo, download video failure, msg=$tempMsg"
                )
                // Any single download failure fails the whole task, including the other downloads
                // still running.
                handleError(code, tempMsg)
            }

        })
    }

    override fun onPhotoDetectResponse(response: Response<com.cydelor.ai.photo.PictureDetectResponse>?) {

    }

    override fun onPhotoDetectFailure(throwable: Throwable?) {

    }

    override fun onCreateModelResponse(response: Response<CreateModelResult>?) {

    }

    override fun onCreateModelFailure(throwable: Throwable?) {

    }

    override fun onQueryResult(response: Response<CreateModelResultList>?) {

    }

    override fun onQueryFailure(throwable: Throwable?) {

    }

    override fun onStringResponse(response: Response<StringResponse>?) {

    }

    override fun onStringFailure(throwable: Throwable?) {

    }

    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>?) {

    }

    override fun onPictureDetectFailure(throwable: Throwable?) {

    }

    override fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?) {

    }

    override fun onFaceKeyResultFailure(throwable: Throwable?) {

    }

    override fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?) {

    }

    override fun onFaceKeyTaskFailure(throwable: Throwable?) {

    }

    companion object

    /**
     * Must be called before start, because mService is lateinit and start, the polling and the
     * create step all use userId, signKey, loraId and token from here.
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
        token: String
    ) {
        templateId = templateid
        this.mService = service
        this.loraId = loraId
        userId = userid
        this.userLevel = userLevel
        isAutoDownload = autoDownload
        this.downloader = downloader
        maxProgress = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
        this.token = token
    }


}
