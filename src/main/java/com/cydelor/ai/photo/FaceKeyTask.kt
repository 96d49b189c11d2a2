/*
 * Runs one face job from local image files to a final per-image result: it compresses each image
 * (reusing cached copies), uploads those without a cached URL, submits the URLs to create a job,
 * then polls that job until it ends. The work up to the upload request runs in a coroutine on the
 * IO dispatcher; the rest is driven by AiPhotoCallback methods that the service invokes and by two
 * handler messages (100 moves the progress bar, 101 polls the job). compressedImages,
 * srcImagesPath and resultList are shared between the coroutine, the callbacks and release(), and
 * index i means the same image in each. The stage value orders the steps: 1 compressing, 2
 * uploading, 3 URLs ready, 4 job running, 7 aborted, 8 released. Every fatal path goes through
 * reportError, which reports the error and then releases the task.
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
import com.cydelor.ai.makeupTask.PictureDetectResponse as MakeupPictureDetectResponse
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import aistatus.AiPhotoStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.*
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File

/**
 * A single-use task: start() returns at once unless the stage is 0, and release() leaves it at
 * stage 8.
 */
class FaceKeyTask(mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    companion object {
        private const val TAG = "CheckPhotoTask"
    }

    /**
     * lateinit, so setup() has to run before start() or any poll reaches the service.
     */
    private lateinit var mService: AiPhotoServer
    /**
     * 10 × 60 × 1000 = 600000 ms, i.e. ten minutes, measured from startTime when a poll message is
     * handled.
     */
    private val timeoutDuration = 10 * 60 * 1000L
    private val context: Context = mContext
    private var paused: Boolean = false
    /**
     * Progress value at which advanceProgress stops rescheduling itself; setup() raises it from 90
     * to 95.
     */
    private var progressTarget: Int = 90
    /**
     * Called with the new stage after each stage change made in this class, including 7 from
     * abort() and 8 from release().
     */
    public var stateListener: ((Int, FaceKeyTask) -> Unit)? = null
    /**
     * Set when the job id arrives; until then it is 0, so the timeout check counts from the epoch.
     */
    private var startTime: Long = 0
    /**
     * One entry per compressed image, in compressedImages order: (cache key, uploaded URL or ""
     * while pending, whether the image is still eligible to receive a URL).
     */
    private var resultList: MutableList<Triple<String, String, Boolean>> = ArrayList()
    private var progressAtStart: Float = 0.0f
    private var tickCount = 0
    /**
     * pendingPollTask and pendingTickTask hold a deferred poll or progress tick while paused is
     * true; release() drops both.
     */
    private var pendingPollTask: Runnable? = null
    private var pendingTickTask: Runnable? = null
    /**
     * 0 until the first job id arrives; onFaceKeyTaskSuccess uses that 0 to start the progress
     * timer only once.
     */
    private var pollIntervalMs = 0L
    /**
     * Stores the service and request values in the base task and sets progressTarget to 95;
     * start() needs this to have run first.
     */
    public fun setup(
        service: AiPhotoServer,
        templateId: String?,
        params: HashMap<String, String>,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String
    ) {
        this.mService = service
        this.setParams(params)
        this.setTemplateId(templateId)
        this.setUserId(userid)
        this.setUserLevel(userLevel)
        this.progressTarget = 95
        this.setSignKey(signKey)
        this.setToken(token)
    }
    /**
     * Keeps the interval and tells the task listener, so a UI can match its own timing to the poll
     * rate.
     */
    private fun setPollInterval(value: Long) {
        pollIntervalMs = value
        taskListener()?.onPollIntervalChanged(value)
    }

    /**
     * The report value adds 3000000 to the code, e.g. 31500 becomes "3031500", and msg + "" turns
     * a null msg into the text "null".
     */
    private fun reportError(code: Int, msg: String?) {
        val params = HashMap<String, String>().apply {
            put("reason", (3000000 + code).toString())
            put("errorMsg", msg + "")
        }

        // 5000 (request failure) is retried a few times before giving up
        if (code == 5000 && getAttempts() < 2 && canRetry()) {
            handler.removeMessages(101)
            handler.sendEmptyMessageDelayed(101, 1000)
            setAttempts(getAttempts() + 1)
            return
        }
        // Both timers are stopped before the listener hears of the error, so no tick or poll runs
        // against a task that is about to be released.
        handler.removeMessages(100)
        handler.removeMessages(101)
        taskListener()?.onError(code, msg)
        // After this the task is at stage 8 and every later callback or stage check sees it as
        // finished.
        release()
    }
    /**
     * Does nothing until both a job id and a user id exist and a token is set; the result comes
     * back through onFaceKeyResultSuccess.
     */
    private fun requestFaceKey() {
        // TextUtils.isEmpty treats null as empty, so the !! on getJobId() below cannot throw.
        if (TextUtils.isEmpty(getJobId()) || TextUtils.isEmpty(getUserId())) return
        val token = this.getToken() ?: return
        mService.queryFaceKeyTask(context, getUserId(), getJobId()!!, token)
    }

    /**
     * Each tick adds 0.2. The delay uses Long division: with a 3000 ms interval and target 95 it
     * is 3000 / 95 = 31, then 31 / 5 = 6 ms, so going from 0 to 95 takes 475 ticks.
     */
    private fun advanceProgress() {
        setProgress(getProgress() + 0.2f)
        taskListener()?.onProgress(getProgress())
        if (getProgress() < progressTarget) {
            handler.sendEmptyMessageDelayed(
                100,
                pollIntervalMs / progressTarget / 5
            )
        }
    }

    /**
     * Only a fresh task (stage 0) starts. Every listed path must exist, otherwise 31500 is
     * reported; a null or empty path or params list gives 31802 instead.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        if (getStage() > 0) {
            return
        }
        if (!aiFaceRequestParam.imagesPath.isNullOrEmpty() && !aiFaceRequestParam.params.isNullOrEmpty()) {
            aiFaceRequestParam.imagesPath?.forEach {
                if (!File(it).exists()) {
                    reportError(31500, "invalid parameter")
                    // This return leaves start() itself, not just the forEach lambda, so nothing
                    // is set up for a rejected request.
                    return
                }
            }
            setParams(aiFaceRequestParam.params!!)
            setCanceled(false)
            srcImagesPath.clear()
            srcImagesPath.addAll(aiFaceRequestParam.imagesPath!!)
            // Registers this task for the service callbacks that drive every step after the upload
            // request.
            mService.setListener(this)
            compressedImages.clear()
            // The pipeline runs on the IO dispatcher, so the listener callbacks below arrive off
            // the main thread.
            // release() on the main thread clears the lists, so each stretch that uses them or
            // sets the stage holds compressedImages' lock and first checks that the task is not
            // released (stage 8) or, once compressed, aborted (stage 7).
            CoroutineScope(Dispatchers.IO).launch {
                synchronized(compressedImages) {
                    if (getStage() == 8) return@launch
                    for (i in srcImagesPath.indices) {
                        compressedImages.add(File(srcImagesPath[i]))
                    }
                    setStage(1)
                }
                stateListener?.invoke(getStage(), this@FaceKeyTask)
                taskListener()?.onCompressStart()
                // release() may have run while listeners were being notified. Stage 8 stops the
                // pipeline here, at each image and again after compression.
                val indices = synchronized(compressedImages) {
                    if (getStage() == 8) return@launch
                    compressedImages.indices
                }
                for (i in indices) {
                    val image = synchronized(compressedImages) {
                        if (getStage() == 8) return@launch
                        compressedImages[i]
                    }
                    // A file that has disappeared since start() validated it ends the job with
                    // 31600.
                    if (!FileUtils.isFileExist(image)) {
                        reportError(31600, "file does not exist!")
                        return@launch
                    }
                    // The compression cache is keyed by the MD5 of the source path text, so the
                    // same path within 12 hours reuses the old compressed copy even if the file
                    // has changed.
                    val cacheData = CacheUtils.getCache(
                        context,
                        CacheUtils.getStringMd5(srcImagesPath[i]),
                        CacheCompressData::class.java
                    )
                    if (cacheData != null) {
                        Logger2.d(
                            TAG,
                            " compress has cache:${cacheData.path},md5:${CacheUtils.getStringMd5(srcImagesPath[i])}"
                        )
                        if (File(cacheData.path).exists()) {
                            Logger2.d(TAG, " compress file is exists\uff1a${cacheData.path}")
                        } else {
                            Logger2.d(TAG, " compress file not found\uff1a${cacheData.path}")
                        }
                    } else {
                        Logger2.d(TAG, " compress no cache:,md5:${CacheUtils.getStringMd5(srcImagesPath[i])}")
                    }
                    // a compressed copy is reused for 12 hours
                    if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L
                        && !TextUtils.isEmpty(cacheData.path)
                    ) {
                        if (File(cacheData.path).exists()) {
                            Logger2.d(TAG, "find compress image")
                            synchronized(compressedImages) {
                                if (getStage() == 8) return@launch
                                compressedImages[i] = File(cacheData.path)
                            }
                            continue
                        }
                    }
                    // Reached for an expired entry, an entry with an empty path, or a fresh entry
                    // whose file is gone; each is dropped and the image is compressed again.
                    if (cacheData != null) {
                        Logger2.d(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(context, CacheUtils.getStringMd5(srcImagesPath[i]))
                    }
                    // Produces a JPEG bounded by the request's target width, height and size.
                    val compressedImage = Compressor.compress(context, image) {
                        resolution(aiFaceRequestParam.targetWidth, aiFaceRequestParam.targetHeight)
                        format(Bitmap.CompressFormat.JPEG)
                        size(aiFaceRequestParam.targetSize)
                    }
                    synchronized(compressedImages) {
                        if (getStage() == 8) return@launch
                        compressedImages[i] = compressedImage
                    }
                    // The new copy is cached under the source path's MD5 with the current time, so
                    // the 12-hour reuse check above applies to it.
                    CacheUtils.putCache(
                        context,
                        CacheUtils.getStringMd5(srcImagesPath[i]),
                        CacheCompressData(
                            compressedImage.absolutePath,
                            CacheUtils.getStringMd5(srcImagesPath[i]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.d(
                        TAG,
                        " compress add image path:${compressedImage.absolutePath},md5:${CacheUtils.getStringMd5(srcImagesPath[i])}"
                    )
                }
                // Checks >= 7 rather than == 8, so an abort() during compression also stops the
                // job here, before any upload.
                val paths = synchronized(compressedImages) {
                    if (getStage() >= 7) return@launch
                    compressedImages.map { it.absolutePath }
                }
                // The listener may return a replacement path per index; it is called outside the
                // lock so a slow listener does not block release().
                val filteredPaths = taskListener()?.filterCompressedImages(paths)
                synchronized(compressedImages) {
                    if (getStage() >= 7) return@launch
                    // A replacement counts only if it is non-empty and names an existing file;
                    // otherwise the compressed file at that index stays.
                    if (filteredPaths != null) {
                        for (i in filteredPaths.indices) {
                            if (!TextUtils.isEmpty(filteredPaths[i])) {
                                val file = File(filteredPaths[i])
                                if (file.exists()) {
                                    compressedImages[i] = file
                                }
                            }
                        }
                    }
                    val uploadList = ArrayList<Pair<String, String>>()
                    compressedImages.forEach { file ->
                        val key = "${CacheUtils.getFileMd5(file)}_fusion"
                        val cacheData = CacheUtils.getCache(context, key, CacheData::class.java)
                        // an uploaded url is reused for 12 hours
                        if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L
                            && !TextUtils.isEmpty(cacheData.url)
                        ) {
                            resultList.add(Triple(key, cacheData.url, true))
                            return@forEach
                        }
                        if (cacheData != null) {
                            CacheUtils.removeCache(context, key)
                        }
                        // The "" URL marks the entry as waiting for a URL from the upload
                        // response.
                        uploadList.add(Pair(key, file.absolutePath))
                        resultList.add(Triple(key, "", true))
                    }
                    // Only images without a fresh cached URL are uploaded; if every image hit the
                    // cache, the job request is sent at once.
                    if (uploadList.size > 0) {
                        val parts: MutableList<MultipartBody.Part> = ArrayList()
                        for (pair in uploadList) {
                            try {
                                val multiPartFile = CacheUtils.prepareFilePart(pair.second, "files", pair.first)
                                parts.add(multiPartFile)
                            } catch (e: NullPointerException) {
                                // skip images whose part cannot be built
                                val idx = resultList.indexOfFirst { it.first == pair.first && it.second.isEmpty() && it.third }
                                // Marking the entry false means uploadFaceImageSuccess will not
                                // give a URL to an image that was never sent.
                                if (idx >= 0) resultList[idx] = Triple(pair.first, "", false)
                            }
                        }
                        // When not one part could be built there is nothing to upload, and the job
                        // ends with 31700.
                        if (parts.isEmpty()) {
                            Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKey params error, finish")
                            reportError(31700, "internal error!")
                            return@launch
                        }
                        setStage(2)
                        stateListener?.invoke(getStage(), this@FaceKeyTask)
                        taskListener()?.onCompressFinish(srcImagesPath, compressedImages.map { it.absolutePath })
                        taskListener()?.onEvent("AIface_loadingPage_upload")
                        // The result arrives in uploadFaceImageSuccess or uploadFaceImageFailure.
                        mService.uploadFaceImage(context, getUserId(), getToken(), parts)
                    } else {
                        // Every URL came from cache, so this skips stage 2 and does the same thing
                        // uploadFaceImageSuccess does after a successful upload.
                        setStage(3)
                        stateListener?.invoke(getStage(), this@FaceKeyTask)
                        taskListener()?.onImagesUpdated(
                            srcImagesPath,
                            compressedImages.map { it.absolutePath },
                            resultList.map { it.second }
                        )
                        val token = getToken()
                        // URLs are sent in resultList order, which matches compressedImages and
                        // srcImagesPath index for index.
                        mService.requestFaceKeyTask(
                            context, getUserId(), token,
                            resultList.map { it.second },
                            getParams()
                        )
                    }
                }
            }
            return
        }
        reportError(31802, "invalid parameter")
    }

    /**
     * Runs the same compress, filter, URL-cache and upload steps as start(), but takes the size
     * limits as arguments. It checks stage 8 only after announcing compression and after the loop.
     * When every URL is cached it ends with requestFaceInfo rather than requestFaceKeyTask.
     */
    private fun getFaceInfo(srcImagesPath: List<String>, width: Int, height: Int, maxSize: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            for (i in srcImagesPath.indices) {
                compressedImages.add(File(srcImagesPath[i]))
            }
            setStage(1)
            stateListener?.invoke(getStage(), this@FaceKeyTask)
            taskListener()?.onCompressStart()
            if (getStage() == 8) {
                return@launch
            }
            for (i in compressedImages.indices) {
                if (!FileUtils.isFileExist(compressedImages[i])) {
                    reportError(31600, "file does not exist!")
                    return@launch
                }
                val cacheData = CacheUtils.getCache(
                    context,
                    CacheUtils.getStringMd5(srcImagesPath[i]),
                    CacheCompressData::class.java
                )
                if (cacheData != null) {
                    Logger2.d(
                        TAG,
                        " compress has cache:${cacheData.path},md5:${CacheUtils.getStringMd5(srcImagesPath[i])}"
                    )
                    if (File(cacheData.path).exists()) {
                        Logger2.d(TAG, " compress file is exists\uff1a${cacheData.path}")
                    } else {
                        Logger2.d(TAG, " compress file not found\uff1a${cacheData.path}")
                    }
                } else {
                    Logger2.d(TAG, " compress no cache:,md5:${CacheUtils.getStringMd5(srcImagesPath[i])}")
                }
                // a compressed copy is reused for 12 hours
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L
                    && !TextUtils.isEmpty(cacheData.path)
                ) {
                    if (File(cacheData.path).exists()) {
                        Logger2.d(TAG, "find compress image")
                        compressedImages[i] = File(cacheData.path)
                        continue
                    }
                }
                if (cacheData != null) {
                    Logger2.d(TAG, "expire,delete compress file")
                    CacheUtils.removeCache(context, CacheUtils.getStringMd5(srcImagesPath[i]))
                }
                val compressedImage = Compressor.compress(context, compressedImages[i]) {
                    resolution(width, height)
                    format(Bitmap.CompressFormat.JPEG)
                    size(maxSize)
                }
                compressedImages[i] = compressedImage
                CacheUtils.putCache(
                    context,
                    CacheUtils.getStringMd5(srcImagesPath[i]),
                    CacheCompressData(
                        compressedImage.absolutePath,
                        CacheUtils.getStringMd5(srcImagesPath[i]),
                        System.currentTimeMillis()
                    )
                )
                Logger2.d(
                    TAG,
                    " compress add image path:${compressedImage.absolutePath},md5:${CacheUtils.getStringMd5(srcImagesPath[i])}"
                )
            }
            if (getStage() == 8) {
                return@launch
            }
            val filteredPaths = taskListener()?.filterCompressedImages(compressedImages.map { it.absolutePath })
            if (filteredPaths != null) {
                for (i in filteredPaths.indices) {
                    if (!TextUtils.isEmpty(filteredPaths[i])) {
                        val file = File(filteredPaths[i])
                        if (file.exists()) {
                            compressedImages[i] = file
                        }
                    }
                }
            }
            val uploadList = ArrayList<Pair<String, String>>()
            compressedImages.forEach { file ->
                val key = "${CacheUtils.getFileMd5(file)}_fusion"
                val cacheData = CacheUtils.getCache(context, key, CacheData::class.java)
                // an uploaded url is reused for 12 hours
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L
                    && !TextUtils.isEmpty(cacheData.url)
                ) {
                    resultList.add(Triple(key, cacheData.url, true))
                    return@forEach
                }
                if (cacheData != null) {
                    CacheUtils.removeCache(context, key)
                }
                uploadList.add(Pair(key, file.absolutePath))
                resultList.add(Triple(key, "", true))
            }
            if (uploadList.size > 0) {
                val parts: MutableList<MultipartBody.Part> = ArrayList()
                for (pair in uploadList) {
                    try {
                        val multiPartFile = CacheUtils.prepareFilePart(pair.second, "files", pair.first)
                        parts.add(multiPartFile)
                    } catch (e: NullPointerException) {
                        // skip images whose part cannot be built
                    }
                }
                if (parts.isEmpty()) {
                    Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKey params error, finish")
                    reportError(31700, "internal error!")
                    return@launch
                }
                setStage(2)
                stateListener?.invoke(getStage(), this@FaceKeyTask)
                taskListener()?.onCompressFinish(srcImagesPath, compressedImages.map { it.absolutePath })
                taskListener()?.onEvent("AIface_loadingPage_upload")
                mService.uploadFaceImage(context, getUserId(), getToken(), parts)
            } else {
                setStage(3)
                stateListener?.invoke(getStage(), this@FaceKeyTask)
                taskListener()?.onImagesUpdated(
                    srcImagesPath,
                    compressedImages.map { it.absolutePath },
                    resultList.map { it.second }
                )
                val token = getToken()
                mService.requestFaceInfo(context, getUserId(), resultList.map { it.second }, token)
            }
        }
    }

    /**
     * Answer to the job request. A stage of 4 or higher means a job already exists or the task
     * ended, so a late or repeated answer is ignored.
     */
    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {
        if (getStage() >= 4) {
            return
        }
        val body = response?.body()
        if (body != null) {
            // On success d carries the job id; startTime is set here so the ten-minute timeout
            // counts from job creation.
            if (body.c == 200 && !TextUtils.isEmpty(body.d)) {
                startTime = System.currentTimeMillis()
                this.setJobId(body.d)
                if (getJobId() != null) {
                    this.setReady(true)
                    this.setStage(4)
                    stateListener?.invoke(getStage(), this)
                    taskListener()?.onJobReady(this)
                    // The first job sets a 3000 ms interval and starts both the progress tick and
                    // the first poll after 3000 ms; if an interval is already set, only the poll
                    // is scheduled.
                    if(pollIntervalMs == 0L) {
                        setPollInterval(3000L)
                        handler.sendEmptyMessageDelayed(
                            100,
                            pollIntervalMs
                        )
                        handler.sendEmptyMessageDelayed(
                            101,
                            pollIntervalMs
                        )
                    }else{
                        handler.sendEmptyMessageDelayed(
                            101,
                            pollIntervalMs
                        )
                    }

                }
            } else {
                val cause =
                    "code=${body.c}, jobId=${body.d}, msg=${body.m}"
                Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeySuccess, cause=$cause")
                // Server-side refusal: the response code is offset by 220000, e.g. c = 400 reports
                // 220400.
                reportError(body.c + 220000, cause)
            }
        } else {
            // Reached only with no body; a null response reports 210000, otherwise the HTTP code
            // plus 210000, e.g. 500 gives 210500.
            val cause: String
            val code: Int
            when {
                response == null -> {
                    cause = "response=null"
                    code = 0
                }
                response.body() == null -> {
                    cause = "body=null, code=${response.code()}, msg=${response.message()}"
                    code = response.code()
                }
                else -> {
                    cause = "code=${response.code()}, msg=${response.message()}"
                    code = response.code()
                }
            }
            Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeySuccess, case=$cause")
            reportError(code + 210000, cause)
        }
    }

    override fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {
    }


    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {
    }

    override fun onCustomModelFailure(t: Throwable?) {
    }

    /**
     * buildErrorInfo turns the throwable into the code and message that are reported, with 100000
     * as the base.
     */
    override fun uploadFaceImageFailure(t: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeyFailure, throwable = $t")
        val errorInfo = buildErrorInfo(
            100000,
            t
        )
        reportError(errorInfo.code, errorInfo.message)
    }

    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onAiPhotoResultReceived(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultConfirmed(response: Response<AiPhotoResult>?) {
    }

    fun onFaceKeyFailureUnused(t: Throwable?) {
    }

    fun onUploadProgress(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    /**
     * Fills in URLs in order: each returned URL goes to the first entry that is still "" and
     * eligible. For example, with entries [cached u1, "", ""] and d = [x, y], the second gets x
     * and the third gets y. Each URL is cached under its key with the current time.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            if (body.c == 200 && !body.d.isNullOrEmpty()) {
                body.d.forEach { url ->
                    for (i in resultList.indices) {
                        if (TextUtils.isEmpty(resultList[i].second) && resultList[i].third) {
                            val key = resultList[i].first
                            resultList[i] = Triple(key, url, true)
                            CacheUtils.putCache(
                                context,
                                key,
                                CacheData(url, key, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }
                // Continues exactly as the all-cached branch of start(): stage 3, listener update,
                // then the job request with every URL in order.
                this.setStage(3)
                stateListener?.invoke(getStage(), this)
                taskListener()?.onImagesUpdated(
                    srcImagesPath,
                    compressedImages.map { it.absolutePath },
                    resultList.map { it.second }
                )
                mService.requestFaceKeyTask(
                    context, getUserId(), getToken(),
                    resultList.map { it.second },
                    getParams()
                )
            } else {
                val cause = if (body.d == null) {
                    "code=${body.c}, body.d(url)=null, msg=${body.m}"
                } else {
                    "code=${body.c}, msg=${body.m}"
                }
                // Upload failures are reported to the listener as an event before the error; codes
                // are body.c + 120000, or the HTTP code (0 with no response) + 110000.
                taskListener()?.uploadFailed("AIface_loadingPage_upload_failed",cause)
                Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                reportError(body.c + 120000, cause)
            }
        } else {
            val cause: String
            val code: Int
            when {
                response == null -> {
                    cause = "response=null"
                    code = 0
                }
                response.body() == null -> {
                    cause = "body=null, code=${response.code()}, msg=${response.message()}"
                    code = response.code()
                }
                else -> {
                    cause = "code=${response.code()}, msg=${response.message()}"
                    code = response.code()
                }
            }
            taskListener()?.uploadFailed("AIface_loadingPage_upload_failed",cause)
            Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, case=$cause")
            reportError(code + 110000, cause)
        }
    }

    override fun onFaceDetectFailure(t: Throwable?) {
    }

    /**
     * Fixed type value for this task class.
     */
    override fun getTaskType():Int {
        return 7
    }

    /**
     * Passes the detection data on only when there is a body with c == 200; any other outcome goes
     * through the 5000 retry path.
     */
    override fun onPictureDetectTask(response: Response<MakeupPictureDetectResponse>?) {
        val ok = response?.body() != null && response.body()?.c == 200
        if (ok) {
            taskListener()?.onPictureDetected(response!!.body()!!.d!!)
        } else {
            reportError(5000, response?.body()?.m?:"")
        }
    }


    /**
     * Uses code 5000, so a failed request is retried by reportError, up to two times in a row,
     * before it is reported.
     */
    override fun onAiPhotoResultFailure(t: Throwable?) {
        val msg = t?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getFaceInfoFailure, cause=$msg")
        reportError(5000, msg)
    }

    override fun onCancelFailure(t: Throwable?) {
    }

    override fun onCreateModelListFailure(t: Throwable?) {
    }

    fun onAiPhotoResultRequestFailure(t: Throwable?) {
    }

    override fun onCancelSuccess(response: Response<CancelResponse>?) {
    }

    override fun onGetAiPhotoResultSuccess(response: Response<CreateModelResultList>?) {
    }

    /**
     * 100 advances progress and 101 polls the job; while paused, each is kept as a Runnable
     * instead of run.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // progress tick
            100 -> {
                if (paused) pendingTickTask = Runnable { advanceProgress() }
                else advanceProgress()
            }
            // result poll
            101 -> {
                // Checked before each poll. Once ten minutes have passed since the job id arrived,
                // the task is aborted and then released through reportError with 32900.
                if (System.currentTimeMillis() - startTime > timeoutDuration) {
                    abort()
                    reportError(32900, "timeout")
                    return
                }

                if (paused) {
                    pendingPollTask = Runnable {
                        requestFaceKey()
                    }
                } else {
                    requestFaceKey()
                }
            }
        }
    }

    /**
     * Idempotent: a second call returns at stage 8. It stops all handler messages and detaches
     * this task from the service and the task listener before clearing the state.
     */
    override fun release() {
        if (getStage() == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingTickTask = null
        pendingPollTask = null
        mService.setListener(null)
        this.setTaskListener(null)
        // Under the lock the IO coroutine takes for each stretch, so it sees stage 8 before it
        // touches the cleared lists again.
        synchronized(compressedImages) {
            this.setStage(8)
            stateListener?.invoke(getStage(), this)
            resultList.clear()
            compressedImages.clear()
        }
        startTime = 0
        retryCount = 0
        tickCount = 0
    }

    /**
     * Answer to each poll. A 200 with data resets the retry count, then the status decides whether
     * to finish, fail or poll again.
     */
    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {
        val result = response?.body()
        if (result != null) {
            if (result.c == 200 && result.d != null) {
                setAttempts(0)
                val cause =
                    "c=${result.c}, status=${result.d.status}, msg=${result.m}"

                if (result.d.status == AiPhotoStatus.SUCCESS) {
                    // Only the progress tick is stopped here; no new poll is scheduled on this
                    // path, and release() below removes the rest.
                    this.handler.removeMessages(100)
                    progressAtStart = getProgress()
                    Log.d(
                        TAG,
                        "CheckPhotoTask::getAiPhotoResultSuccess loraId = $result.d[0].loraId"
                    )
                    // Builds one entry per source image from the URL at the same index of
                    // resultList; all start as successful with no new image.
                    val success = srcImagesPath.mapIndexed { index, i ->
                        AiPhotoCheckBean(
                            i,
                            resultList[index].second,
                            "",
                            true
                        )
                    }.toMutableList()
                    val len = resultList.size
                    if (len > 0) {
                        for (i in 0..<len) {
                            // Any image whose URL appears as an errPic origin URL is marked failed
                            // with that error code.
                            result.d.errPic?.forEach {
                                if (it.originImageUrl == success[i].url) {
                                    success[i].success = false
                                    success[i].errorCode = it.errCode
                                }
                            }
                        }
                    }
                    // newPic and newPicOriginUrls are parallel lists. Each origin URL fills the
                    // first matching entry whose successUrl is still empty, so two images with the
                    // same URL receive the first and second new images in turn.
                    if (result.d.newPic != null && result.d.newPicOriginUrls != null) {
                        for (index in result.d.newPicOriginUrls.indices) {
                            val url = result.d.newPicOriginUrls[index]
                            val item =
                                success.firstOrNull { it -> it.url == url && it.successUrl.isEmpty() }
                            if (item != null) {
                                item.successUrl = result.d.newPic[index]
                            }
                        }
                    }
                    taskListener()?.onResult(AiPhotoCheckResult(success, result.d.roopImage ?: ""))

                    // Progress jumps to 100 before onFinish, then the task is released so later
                    // callbacks find it at stage 8.
                    this.setProgress(100f)
                    taskListener()?.onProgress(getProgress())
                    taskListener()?.onFinish()

                    release()
                    return
                }

                // A FAILED job reports 323000 with the server's reason; CLOSED or TIMEOUT reports
                // 323100.
                if (result.d.status == AiPhotoStatus.FAILED) {
                    Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                    handler.removeCallbacksAndMessages(null)
                    reportError(
                        323000,
                        result.d.reason
                    )
                } else if (result.d.status == AiPhotoStatus.CLOSED || result.d.status == AiPhotoStatus.TIMEOUT) {
                    Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                    handler.removeCallbacksAndMessages(null)
                    reportError(323100, "任务关闭或超时")
                } else {
                    // Any other status means the job is still running, so exactly one poll is
                    // rescheduled after pollIntervalMs.
                    Log.d(TAG, "CheckPhotoTask::getAiPhotoResultSuccess, result = $cause")
                    handler.removeMessages(101)
                    handler.sendEmptyMessageDelayed(
                        101,
                        pollIntervalMs
                    )
                }
            } else {
                val cause =
                    if (result.d == null) "code=${result.c}, d=null, msg=${result.m}" else
                        "code=${result.c}, msg=${result.m}"
                Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
                // The code is offset by 320000, e.g. c = 401 reports 320401.
                reportError(
                    result.c + 320000,
                    cause
                )
            }
        } else {
            val cause = when {
                response == null -> "response=null"
                response.body() == null -> "body=null, code=${response.code()}, msg=${response.message()}"
                else -> "code=${response.code()}, msg=${response.message()}"
            }
            Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$cause")
            // A poll with no usable body uses 5000, so reportError re-polls after one second, at
            // most twice in a row.
            reportError(5000, cause)
        }
    }

    /**
     * Same handling as an upload failure, but with 200000 as the base passed to buildErrorInfo.
     */
    override fun onCreateModelFailure(t: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeyFailure, throwable = $t")
        val errorInfo = buildErrorInfo(
            200000,
            t
        )
        reportError(errorInfo.code, errorInfo.message)
    }

    /**
     * Uses 5000, so the failure goes through the same one-second retry as a failed poll.
     */
    override fun onPictureDetectFailure(t: Throwable?) {
        val msg = t?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getAiPhotoResultFailure, cause=$msg")
        reportError(5000, msg)
    }

    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
    }

    /**
     * External stop: marks the task aborted but does not release it.
     */
    override fun stopTask() = abort()

    /**
     * Timers are cleared even when the task is already at stage 7 or 8. Stage 7 also makes the
     * start() coroutine return at its next stage >= 7 check, which comes after compression.
     */
    fun abort() {
        handler.removeCallbacksAndMessages(null)
        if (getStage() >= 7) {
            return
        }

        this.setStage(7)
        stateListener?.invoke(getStage(), this)
    }

    override fun onRequestAiPhotoSuccess(response: Response<CreateModelResult>?) {
    }

    fun getFaceInfoFailure(t: Throwable?) {
    }

    override fun onStringFailure(t: Throwable?) {
    }
}
