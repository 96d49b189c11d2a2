/*
 * Runs one picture-detection job from local image paths to a finished server result. start checks
 * the inputs and compresses each image on an IO coroutine, reusing compressed files and uploaded
 * URLs cached for 12 hours. It then either uploads the images that have no cached URL or creates
 * the job at once from cached URLs. Server replies come back through the AiPhotoCallback methods,
 * since start registers this object with setAiPhotoCallback. The job id stored by onStringResponse
 * drives handler-based polling until onPictureDetectSuccess sees a final status. State moves
 * through 1, 2, 3 and 4, then 7 on cancel and 8 on release, and configure must run before start
 * because mService is lateinit.
 */
package com.cydelor.ai.photo

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.util.Log
import com.cydelor.ai.base.*
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.*
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File

/**
 * Callbacks with empty bodies are ignored by this task; the ones that act feed the compress,
 * upload, create and poll sequence, and each failure path ends in reportError.
 */
class PictureDetectTask(mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {}
    override fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {}
    override fun onFaceKeyFailure(throwable: Throwable?) {}
    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {}
    /**
     * The reported code and message come from buildError with base 200000, and the task then stops
     * through reportError.
     */
    override fun onCustomModelFailure(throwable: Throwable?) {
        Log.e(
            TAG, "PictureDetectTask::Error! fun->requestAIGCFailure, throwable = " + throwable
        )
        val errorInfo = buildError(200000, throwable)
        reportError(errorInfo.code(), errorInfo.message())
    }
    /**
     * An upload transport failure is reported through buildError with base 100000 and ends the
     * task like any non-5000 error.
     */
    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(
            TAG, "PictureDetectTask::Error! fun->requestAIGCFailure, throwable = " + throwable
        )
        val errorInfo = buildError(100000, throwable)
        reportError(errorInfo.code(), errorInfo.message())
    }

    /**
     * Handles the reply that carries the new job id; a valid id moves the task to State 4 and
     * schedules the first result query.
     */
    override fun onStringResponse(response: Response<StringResponse>?) {
        // A task that is already polling (4), cancelled (7) or released (8) ignores a late or
        // duplicate reply.
        if (this.State >= 4) return
        val body = response?.body()
        if (body != null) {
            // Success needs server code 200 and a non-empty id in d; anything else falls through
            // to the error branch below.
            if (body.c == 200 && body.d != null && body.d != "") {
                // The timeout check in handleMessage measures 300000 ms from this timestamp.
                lastJobRequestTime = System.currentTimeMillis()
                jobId = body.d
                if (jobId != null) {
                    isJobPrepared = true
                    State = 4
                    onStateUpdate?.invoke(this.State, this)
                    listener?.onStart(this)
                    // The first query waits max(totalDuration / 6, 3000) ms; for example
                    // totalDuration 30000 gives 5000 ms, and 12000 gives 3000 ms.
                    this.handler.sendEmptyMessageDelayed(
                        MsgQueryAIGCResult,
                        Math.max(totalDuration / 6L, 3000L)
                    )
                }
            } else {
                val resultCause: String
                if (body.d == null || body.d == "") {
                    resultCause =
                        "code=" + body.c + ", d=null, msg=" + body.m
                } else {
                    resultCause =
                        "code=" + body.c + ", jobId=" + body.d + ", msg=" + body.m
                }
                Log.e(
                    TAG,
                    "PictureDetectTask::Error! fun->requestAIGCSuccess, cause=" + resultCause
                )
                // A server-level failure is reported as 220000 plus the server code, so c = 500
                // becomes 220500.
                reportError(
                    body.c + 220000,
                    resultCause
                )
            }
        } else {
            val resultCase: String
            val resultCode: Int
            // With no response at all the code is 0, so 210000 is reported; an HTTP 404 without a
            // body gives 210404.
            if (response == null) {
                resultCase = "response=null"
                resultCode = 0
            } else if (response.body() == null) {
                resultCode = response.code()
                resultCase = ("body=null, code=" + response.code() + ", msg=" + response.message())
            } else {
                resultCode = response.code()
                resultCase = ("code=" + response.code() + ", msg=" + response.message())
            }
            Log.e(
                TAG, "PictureDetectTask::Error! fun->requestAIGCSuccess, case=" + resultCase
            )
            reportError(
                resultCode + 210000, resultCase
            )
        }
    }

    override fun onAiPhotoResultReceived(response: Response<AiPhotoResult>?) {}
    override fun onAiPhotoResultConfirmed(response: Response<AiPhotoResult>?) {}

    /**
     * Validates the request and records the source paths, then does all file work on
     * Dispatchers.IO so the caller returns at once; errors found before the coroutine starts are
     * reported synchronously.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Only a task still at State 0 or below can start, so a second call after start is
        // ignored.
        if (State > 0) return

        // When a source directory is required it must be non-empty (31100), before the
        // trailing-separator trim below.
        if (hasSourceDir() && sourceDir.isNullOrEmpty()) {
            reportError(31100, "invalid parameter")
            return
        }
        // A trailing separator is removed from sourceDir. For example, "a/b/" becomes "a/b".
        if (hasSourceDir() && sourceDir!!.endsWith(File.separator)) {
            sourceDir = sourceDir!!.substring(0, sourceDir!!.length - 1)
        }
        val imagePaths = aiFaceRequestParam.imagePaths
        // Each of these checks stops the task through reportError, which also releases it, so the
        // task cannot be started again.
        if (imagePaths.isNullOrEmpty()) {
            reportError(31802, "invalid parameter")
            return
        }
        // Every path must exist before any work begins; one missing file rejects the whole request
        // with 31500.
        for (path in imagePaths) {
            if (!File(path).exists()) {
                reportError(31500, "invalid parameter")
                return
            }
        }
        // Shared lists are refilled here because the coroutine and the later callbacks read them
        // by index.
        mHasFaceDetect = false
        srcImagesPath.clear()
        srcImagesPath.addAll(imagePaths)
        mService.setAiPhotoCallback(this)
        compressedImages.clear()
        CoroutineScope(Dispatchers.IO).launch {
            // compressedImages first holds the originals so that each index lines up with
            // srcImagesPath; each slot is then replaced by a cached or new compressed file.
            for (i in srcImagesPath.indices) {
                compressedImages.add(File(srcImagesPath[i]))
            }
            State = 1
            onStateUpdate?.invoke(State, this@PictureDetectTask)
            listener?.onCompressStart()
            // Stops if release ran while the compress step was being announced.
            if (State == 8) return@launch
            for (i in compressedImages.indices) {
                // Reads under the same lock that release uses to clear the list; a null here means
                // the task was released, and the coroutine ends.
                val compressedImage =
                    synchronized(compressedImages) { compressedImages.getOrNull(i) } ?: return@launch
                if (!FileUtils.exists(compressedImage)) {
                    reportError(
                        31600,
                        "file does not exist!"
                    )
                    return@launch
                }
                // The compressed-file cache is keyed by the MD5 of the source path, so the same
                // path hits the same entry even if the file content changed.
                val cacheImagePath =
                    CacheUtils.getCache(
                        context,
                        CacheUtils.md5(srcImagesPath[i]),
                        BaseModel.CacheCompressData::class.java
                    )
                if (null != cacheImagePath) {
                    Logger2.d(
                        TAG,
                        " compress has cache:" + cacheImagePath.path + ",md5:" + CacheUtils.md5(
                            srcImagesPath[i]
                        )
                    )

                    val compressPath = cacheImagePath.path
                    if (File(compressPath).exists()) {
                        Logger2.d(TAG, " compress file is exists：" + cacheImagePath.path)
                    } else {
                        Logger2.d(TAG, " compress file not found：" + cacheImagePath.path)
                    }
                } else {
                    Logger2.d(
                        TAG,
                        " compress no cache:,md5:" + CacheUtils.md5(srcImagesPath[i])
                    )
                }
                // a cached compressed image is reused for 12 hours
                if (null != cacheImagePath && System.currentTimeMillis() - cacheImagePath.t < 12 * 60 * 60 * 1000 && !cacheImagePath.path
                        .isNullOrEmpty() && File(cacheImagePath.path).exists()
                ) {
                    Logger2.d(TAG, "find compress image")
                    synchronized(compressedImages) {
                        if (i >= compressedImages.size) return@launch
                        compressedImages[i] = File(cacheImagePath.path)
                    }
                } else {
                    // An entry that exists but is older than 12 hours, has no path or points at a
                    // missing file is removed before the image is compressed again.
                    if (null != cacheImagePath) {
                        Logger2.d(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(context, CacheUtils.md5(srcImagesPath[i]))
                    }
                    // Compresses to the requested width and height as JPEG at the requested
                    // quality.
                    val compressed = Compressor.compress(
                        context,
                        compressedImage
                    ) {
                        setSize(aiFaceRequestParam.width, aiFaceRequestParam.height)
                        setFormat(Bitmap.CompressFormat.JPEG)
                        setQuality(aiFaceRequestParam.quality)
                    }
                    // Index check under the lock, because release may have emptied the list while
                    // compression ran.
                    synchronized(compressedImages) {
                        if (i >= compressedImages.size) return@launch
                        compressedImages[i] = compressed
                    }
                    // The new entry stores the compressed path, the key and the current time, and
                    // that time drives the 12-hour check on the next start.
                    CacheUtils.putCache(
                        context,
                        CacheUtils.md5(srcImagesPath[i]),
                        BaseModel.CacheCompressData(
                            compressed.absolutePath,
                            CacheUtils.md5(srcImagesPath[i]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.d(
                        TAG,
                        " compress add image path:" + compressed.absolutePath + ",md5:" + CacheUtils.md5(
                            srcImagesPath[i]
                        )
                    )
                }
            }
            // A cancelled (7) or released (8) task stops here, before any upload or create request
            // is sent.
            if (State >= 7) return@launch
            // The listener may supply replacement files by index; only non-empty paths to existing
            // files replace the compressed ones.
            val paths = listener?.getCachedFilePaths(
                compressedImages.map { obj: File -> obj.absolutePath }
            )
            if (paths != null) {
                for (i in paths.indices) {
                    val path = paths[i]
                    if (!path.isNullOrEmpty()) {
                        val file = File(path)
                        if (file.exists()) {
                            compressedImages[i] = file
                        }
                    }
                }
            }
            // Collects (cache key, path) pairs for the images that still need uploading.
            val uploadNewImages: MutableList<Pair<String, String>> = ArrayList()
            for (
            compressedImage:
            File
            in
            compressedImages
            ) {
                // Uploaded URLs are cached under the file key with a "_fusion" suffix, separate
                // from the compressed-file cache.
                val imageCacheKey = CacheUtils.fileKey(compressedImage) + "_fusion"
                val cacheSrcImage =
                    CacheUtils.getCache(context, imageCacheKey, BaseModel.CacheData::class.java)
                // 12 * 60 * 60 * 1000 is 43,200,000 ms; a younger entry with a non-empty URL is
                // reused without uploading.
                if (null != cacheSrcImage && System.currentTimeMillis() - cacheSrcImage.t < 12 * 60 * 60 * 1000 && !cacheSrcImage.url
                        .isNullOrEmpty()
                ) {
                    faceImages.add(Pair(imageCacheKey, cacheSrcImage.url))
                } else {
                    if (null != cacheSrcImage) {
                        CacheUtils.removeCache(context, imageCacheKey)
                    }
                    uploadNewImages.add(
                        Pair(
                            imageCacheKey,
                            compressedImage.absolutePath
                        )
                    )
                    // An empty URL marks a placeholder; uploadFaceImageSuccess fills these slots
                    // in order, which keeps faceImages in the same order as the images.
                    faceImages.add(Pair(imageCacheKey, ""))
                }
            }
            this@PictureDetectTask.taskId = null
            maskImages.clear()
            if (uploadNewImages.size > 0) { //upload face image
                val params: MutableList<MultipartBody.Part> = ArrayList()
                for (newUploadImages in uploadNewImages) {
                    // A path whose part cannot be built is left out of the request; if every part
                    // fails, the task stops with 31700.
                    try {
                        val key = newUploadImages.first
                        val value = newUploadImages.second
                        val part = CacheUtils.createPart(value, "files", key)
                        params.add(part)
                    } catch (e: NullPointerException) {
                    }
                }
                if (params.isEmpty()) {
                    Log.e(
                        TAG,
                        "PictureDetectTask::Error! fun->requestAIGC params error, finish"
                    )
                    reportError(31700, "internal error!")
                } else {
                    // State 2 means the upload is in flight, and uploadFaceImageSuccess continues
                    // the flow.
                    State = 2
                    onStateUpdate?.invoke(State, this@PictureDetectTask)
                    listener?.onUploadStart(
                        srcImagesPath,
                        compressedImages.map { obj: File -> obj.absolutePath }
                    )
                    listener?.trackEvent("AIface_loadingPage_upload")
                    mService.uploadFaceImages(context, templateId, signKey, params)
                }
            } else {
                // Every image already had a cached URL, so the job is created directly with those
                // URLs.
                State = 3
                onStateUpdate?.invoke(State, this@PictureDetectTask)
                listener?.onDirectCreate(
                    srcImagesPath,
                    compressedImages.map { obj: File -> obj.absolutePath },
                    faceImages.map { f: Pair<String, String> -> f.second }
                )
                val maskKeys =
                    maskImages.map { f: Pair<String, String> -> f.second }
                Logger2.d(
                    TAG,
                    "mask used to create task directly= " + (if (maskKeys.isNotEmpty()) maskKeys[0] else null)
                )
                // The !! operators throw if configure never set templateId or signKey.
                mService.createPictureDetectTask(
                    context,
                    templateId!!,
                    signKey!!,
                    faceImages
                        .map { f: Pair<String, String> -> f.second }, userLevel
                )
            }
        }
    }

    fun updateProgress(jobId: String, duration: Float) {}
    /**
     * Fills the placeholder URLs with the uploaded ones, caches each one, and then creates the job
     * exactly as the direct path in start does.
     */
    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            if (body.c == 200 && !body.d.isEmpty()) {
                // Each returned URL goes into the first faceImages slot that is still empty, so
                // the server must return URLs in the order the parts were sent; for example, three
                // placeholders and URLs u1 and u2 fill the first two slots in order.
                for (s in body.d) {
                    var added = false
                    for (i in faceImages.indices) {
                        val face = faceImages[i]
                        if (face.second.isNullOrEmpty()) {
                            val md5 = faceImages[i].first
                            faceImages[i] = Pair(md5, s)
                            // The URL is cached under that slot's key with the current time, so a
                            // later start within 12 hours skips this upload.
                            CacheUtils.putCache(
                                context, md5, BaseModel.CacheData(s, md5, System.currentTimeMillis())
                            )
                            added = true
                            break
                        }
                    }
                    // URLs left over once no face slot is empty fill empty mask slots in the same
                    // way.
                    if (!added) {
                        for (i in maskImages.indices) {
                            val mask = maskImages[i]
                            if (mask.second.isNullOrEmpty()) {
                                val md5 = maskImages[i].first
                                maskImages[i] = Pair(md5, s)
                                Logger2.d(
                                    TAG, "Cache mask, md5= " + md5 + " , url=" + s
                                )
                                CacheUtils.putCache(
                                    context,
                                    md5,
                                    BaseModel.CacheData(s, md5, System.currentTimeMillis())
                                )
                                break
                            }
                        }
                    }
                }
                State = 3
                onStateUpdate?.invoke(State, this)
                listener?.onDirectCreate(
                    srcImagesPath,
                    compressedImages.map { obj: File -> obj.absolutePath },
                    faceImages.map { f: Pair<String, String> -> f.second }
                )
                val maskKeys =
                    maskImages.map { f: Pair<String, String> -> f.second }
                Logger2.d(
                    TAG,
                    "mask used to create task upload done = " + (if (maskKeys.isNotEmpty()) maskKeys[0] else null)
                )
                // Only a non-empty first mask URL is passed on, through otherInfo under "maskUrl".
                if (maskKeys.isNotEmpty() && !maskKeys[0].isNullOrEmpty()) {
                    otherInfo["maskUrl"] = maskKeys[0]
                }
                mService.createPictureDetectTask(
                    context,
                    templateId!!,
                    signKey!!,
                    faceImages
                        .map { f: Pair<String, String> -> f.second }, userLevel
                )
            } else {
                val resultCase: String
                if (body.d == null) {
                    resultCase =
                        "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                } else {
                    resultCase = "code=" + body.c + ", msg=" + body.m
                }
                listener?.trackUploadFailed("AIface_loadingPage_upload_failed", resultCase)
                Log.e(
                    TAG,
                    "PictureDetectTask::Error! fun->uploadFaceImageSuccess, cause= " + resultCase
                )
                // A rejected upload reports 120000 plus the server code, for example c = 400 gives
                // 120400.
                reportError(
                    body.c + 120000,
                    resultCase
                )
            }
        } else {
            val resultCase: String
            var resultCode = 0
            if (response == null) {
                resultCase = "response=null"
            } else if (response.body() == null) {
                resultCode = response.code()
                resultCase = ("body=null, code=" + response.code() + ", msg=" + response.message())
            } else {
                resultCode = response.code()
                resultCase = ("code=" + response.code() + ", msg=" + response.message())
            }
            listener?.trackUploadFailed("AIface_loadingPage_upload_failed", resultCase)
            Log.e(
                TAG, "PictureDetectTask::Error! fun->uploadFaceImageSuccess, case=" + resultCase
            )
            // Without a usable body the code is 110000 plus the HTTP code, or 110000 alone when
            // the response is null.
            reportError(
                resultCode + 110000,
                resultCase
            )
        }
    }

    override fun onFaceDetectFailure(throwable: Throwable?) {}
    override fun getTaskType(): Int {
        return 4
    }

    override fun onPictureDetectTask(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {}
    override fun onAiPhotoResultFailure(throwable: Throwable?) {}
    override fun onCancelFailure(throwable: Throwable?) {}
    /**
     * A query failure uses code 5000, so reportError may retry it instead of ending the task.
     */
    override fun onPollFailure(throwable: Throwable?) {
        val resultCause = throwable?.message ?: "Unknown"
        Log.e(TAG, "PictureDetectTask::getAIGCResultFailure, cause=$resultCause")
        reportError(5000, resultCause)
    }

    override fun onPollRetry(throwable: Throwable?) {}
    override fun onCancelSuccess(response: Response<CancelResponse>?) {}
    override fun onGetAiPhotoResultSuccess(response: Response<CreateModelResultList>?) {}

    /**
     * Cancels pending handler work, tells the listener, and releases the task; code 5000 is the
     * one exception. The listener is called before release, because release sets it to null.
     */
    private fun reportError(code: Int, msg: String?) {
        val extra: MutableMap<String, String> = HashMap()
        extra["reason"] = (2000000 + code).toString()
        extra["errorMsg"] = msg + ""
        // code 5000 is a failed result query, retried up to two times while the network is up
        if (code == 5000) {
            // Example: the first two 5000 failures with a network re-query after 1000 ms and raise
            // retryTime to 1 and then 2; the third one ends the task. A successful poll resets the
            // count.
            if (retryTime < 2 && hasNetwork()) {
                handler.removeMessages(MsgQueryAIGCResult)
                handler.sendEmptyMessageDelayed(MsgQueryAIGCResult, 1000)
                retryTime++
            } else {
                handler.removeMessages(MsgProgress)
                handler.removeMessages(MsgQueryAIGCResult)
                listener?.onError(code, msg)
                release()
            }
        } else {
            handler.removeMessages(MsgProgress)
            handler.removeMessages(MsgQueryAIGCResult)
            listener?.onError(code, msg)
            release()
        }
    }

    /**
     * Runs the progress tick and the result query from handler messages; while init is true each
     * is only stored as a runnable instead of running.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MsgProgress -> {
                // Only the latest deferred runnable is kept, since each message overwrites the
                // field.
                if (init) {
                    initPendingProgressRunnable =
                        Runnable { updateProgress() }
                } else {
                    updateProgress()
                }
            }

            MsgQueryAIGCResult -> {
                // When more than 300000 ms have passed since the job id arrived, the task cancels
                // and reports 32900 instead of querying again.
                if (System.currentTimeMillis() - lastJobRequestTime > MAX_PROCESS_GEN_TIME) {
                    cancel()
                    reportError(32900, "timeout")
                    return
                }
                if (init) {
                    initPendingProgRequestRunnable =
                        Runnable { requestResult() }
                } else {
                    requestResult()
                }
            }
        }
    }

    /**
     * Returns the task to an inert state: no pending messages, no callbacks, no listener, and
     * empty image lists.
     */
    override fun release() {
        // release() runs once. Later calls return here.
        if (State == 8) return

        // Removing every message first stops any queued progress tick or query from running after
        // the task is released.
        handler.removeCallbacksAndMessages(null)
        initPendingProgRequestRunnable = null
        initPendingProgressRunnable = null
        // Detaching from the service means later network replies no longer reach this object.
        mService.setAiPhotoCallback(null)
        listener = null
        State = 8
        onStateUpdate?.invoke(State, this)
        faceImages.clear()
        maskImages.clear()
        // Clearing under the lock makes the compress coroutine's index checks see the empty list
        // and stop.
        synchronized(compressedImages) { compressedImages.clear() }
        lastJobRequestTime = 0
        pollCount = 0
        progressStartTime = 0
    }

    override fun onStringFailure(throwable: Throwable?) {}
    override fun onRequestAiPhotoSuccess(response: Response<CreateModelResult>?) {}
    override fun onCreateModelFailure(throwable: Throwable?) {}
    override fun onCreateModelListFailure(throwable: Throwable?) {}
    override fun onRequestAiPhotoFailure(throwable: Throwable?) {}
    override fun onPictureDetectFailure(throwable: Throwable?) {}
    /**
     * Handles each poll reply; the status decides whether the task finishes, fails or keeps
     * polling.
     */
    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
        val body = response?.body()
        if (body != null) {
            if (body.c == 200 && body.d != null) {
                // Any code 200 reply resets the 5000 retry budget in reportError.
                retryTime = 0
                val resultCase =
                    "c=200, status=" + body.d.status + ", msg=" + body.m
                // 3 finishes the task, 4, 5 and 6 report errors, anything else keeps polling
                when (val status = body.d.status) {
                    // On completion the progress jumps to 100, the listener gets the job id when
                    // one is set, and the task is released.
                    3 -> {
                        handler.removeMessages(MsgProgress)
                        lastEstProgress = curProgress
                        curProgress = 100f
                        listener?.onProgress(curProgress)
                        val finishedJobId = jobId
                        if (finishedJobId != null) listener?.onFinish(finishedJobId)
                        release()
                    }

                    5, 6 -> {
                        Log.e(
                            TAG,
                            "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + resultCase
                        )
                        // Clears every pending message before reporting, so no further query runs
                        // for a failed job.
                        handler.removeCallbacksAndMessages(null)
                        reportError(
                            323100,
                            body.d.reason
                        )
                    }

                    4 -> {
                        Log.e(
                            TAG,
                            "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + resultCase
                        )
                        handler.removeCallbacksAndMessages(null)
                        reportError(323000, body.d.reason)
                    }

                    else -> {
                        Log.d(
                            TAG, "PictureDetectTask::getAIGCResultSuccess, result = " + resultCase
                        )
                        // Any other status removes the pending query and schedules one more, with
                        // the same delay used after the job id arrived.
                        handler.removeMessages(MsgQueryAIGCResult)
                        handler.sendEmptyMessageDelayed(
                            MsgQueryAIGCResult,
                            Math.max(totalDuration / 6L, 3000L)
                        )
                    }
                }
            } else {
                val resultCause: String
                if (body.d == null) {
                    resultCause = "code=" + body.c + ", d=null, msg=" + body.m
                } else {
                    resultCause = "code=" + body.c + ", msg=" + body.m
                }
                Log.e(
                    TAG,
                    "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + resultCause
                )
                // A non-200 poll reply reports 320000 plus the server code, with no retry.
                reportError(
                    body.c + 320000, resultCause
                )
            }
        } else {
            val resultCause: String
            var resultCode = 0
            if (response == null) {
                resultCause = "response=null"
            } else if (response.body() == null) {
                resultCode = response.code()
                resultCause =
                    ("body=null, code=" + response.code() + ", msg=" + response.message())
            } else {
                resultCode = response.code()
                resultCause = ("code=" + response.code() + ", msg=" + response.message())
            }
            Log.e(
                TAG,
                "PictureDetectTask::Error! fun->getAIGCResultSuccess, cause=" + resultCause
            )
            // A missing or empty body is treated like a query failure (5000) and can be retried.
            reportError(5000, resultCause)
        }
    }

    /**
     * Stops scheduled work and marks the task as cancelled (7) without releasing it; the compress
     * coroutine checks for this before its upload step.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)
        // A released task (8) stays at 8, because State only moves up to 7 from below.
        if (State < 7) {
            State = 7
            onStateUpdate?.invoke(State, this)
        }
    }

    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {}

    companion object {
        private const val TAG = "PictureDetectTask"
        /**
         * Handler message ids: 101 triggers a result query and 100 a progress tick.
         */
        private const val MsgQueryAIGCResult = 101
        private const val MsgProgress = 100
        // longest wait for the result after the job was created, in ms
        private const val MAX_PROCESS_GEN_TIME = 300000L
    }

    /**
     * Pairs of cache key and URL, one per image in order; an empty URL means the upload is still
     * pending.
     */
    private val faceImages: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Same key-and-URL shape as faceImages; its empty slots take URLs left over after every face
     * slot is filled.
     */
    private val maskImages: MutableList<Pair<String, String>> = ArrayList()
    private val context: Context = mContext
    private var retryMap: HashMap<String, Int> = HashMap()
    private lateinit var mService: AiPhotoServer
    private var lastEstProgress = 0f
    /**
     * Drives the poll delay and the progress tick spacing; both formulas fall back to their
     * minimums or to zero when it is 0.
     */
    private var totalDuration: Long = 0
    /**
     * Set when the job id arrives and reset to 0 by release.
     */
    private var lastJobRequestTime: Long = 0
    private var progressStartTime = 0
    private var pollCount = 0
    /**
     * Progress ticks stop once curProgress reaches this cap; configure raises it from 90 to 95.
     */
    private var maxProgress = 90
    /**
     * Called with the new State and this task on every state change, including the final 8 from
     * release.
     */
    var onStateUpdate: ((Int, PictureDetectTask) -> Unit)? = null
    var taskId: String? = null
    /**
     * While true, handleMessage stores the pending work in the two runnables below instead of
     * running it.
     */
    private var init = false
    private var initPendingProgRequestRunnable: Runnable? = null
    private var initPendingProgressRunnable: Runnable? = null
    /**
     * Must be called before start: it sets the service the task talks to and the ids and key that
     * the upload, create and query calls send.
     */
    fun configure(
        templateid: String,
        service: AiPhotoServer,
        userid: String,
        signKey: String,
        userLevel: Int
    ) {
        this.templateId = templateid
        this.mService = service
        this.userId = userid
        this.userLevel = userLevel
        maxProgress = 95
        this.signKey = signKey
    }

    /**
     * Returns silently while there is no job id or template id; signKey is sent as the query's
     * extra argument and must not be null.
     */
    private fun requestResult() {
        val abTestInfo = signKey
        if (jobId.isNullOrEmpty() || templateId.isNullOrEmpty()) return
        mService.queryPictureDetectTask(context, this.templateId!!, jobId!!, abTestInfo!!)
    }

    /**
     * Each tick adds 0.2 and schedules the next after totalDuration / maxProgress / 5 ms, so
     * reaching the cap takes about totalDuration; for example 95000 ms with a cap of 95 gives 200
     * ms per tick and 475 ticks.
     */
    private fun updateProgress() {
        curProgress += 0.2f
        listener?.onProgress(curProgress)
        // Once the cap is reached no further tick is scheduled, and progress waits for the final
        // status to jump to 100.
        if (curProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(
                MsgProgress,
                this.totalDuration / maxProgress.toLong() / 5
            )
        }
    }

}
