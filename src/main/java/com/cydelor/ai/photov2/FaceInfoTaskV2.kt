/*
 * Runs one face-info job: it takes local image paths, reuses or makes compressed JPEG copies,
 * uploads the images that have no recent cached URL, and then calls aiPhotoService.getFaceInfo
 * with the full URL list. start drives the work on an IO coroutine, and the upload result comes
 * back through uploadFaceImageSuccess or uploadFaceImageFailure, because start registers the task
 * as the service callback. The status moves through 1, 2 and 3; cancel sets 7 and destroy sets 8,
 * and compressedImages is the lock that keeps the coroutine and destroy from racing on the shared
 * lists. Failures go through handleFailure, which retries error 5000 with handler message 101 and
 * otherwise reports the error and destroys the task. initParams must run before start.
 */
package com.cydelor.ai.photov2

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
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2

import ib.CacheUtils

import java.io.File
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MultipartBody

import retrofit2.Response

/**
 * V2 人脸识别任务（人脸特征抽取）。
 * 继承 [BaseTask]，自带进度动画和状态机管理。
 */
class FaceInfoTaskV2(private val mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    private var uploadRetryCount = 0
    /**
     * Paces advanceProgress: the ticks from the starting progress up to maxProgress are spread
     * over roughly this many milliseconds.
     */
    private var estimatedDuration: Long = 0L
    /**
     * Set when the first message 101 arrives and cleared by destroy; the timeout is measured from
     * this value.
     */
    private var startTimeMillis = 0L
    /**
     * Set only by initParams, so any use before that throws UninitializedPropertyAccessException;
     * start reaches it through setCallback.
     */
    private lateinit var aiPhotoService: AiPhotoServer
    /**
     * Called with the new status after each change the task makes: 1, 2, 3, 7 and 8.
     */
    var progressListener: ((status: Int, task: FaceInfoTaskV2) -> Unit)? = null
    /**
     * While isPaused is true, handleMessage stores the due step in one of the pending Runnables
     * below instead of running it.
     */
    private var isPaused: Boolean = false
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null
    /**
     * Upper bound for currentProgress in advanceProgress; initParams raises it to 95.
     */
    private var maxProgress = 90
    /**
     * 600,000 ms, which is 10 minutes; past this, message 101 cancels the task and fails it with
     * 32900.
     */
    private val timeoutMillis = 600_000L
    /**
     * Each entry holds the cache key (file MD5 plus "_fusion") and the uploaded URL, in
     * compressedImages order. An empty URL marks a file that still has to be uploaded, unless
     * the flag is false because its part could not be built.
     */
    private val uploadedFaceTriples = mutableListOf<Triple<String, String, Boolean>>() // key to url

    /**
     * Stores the service and the request settings that later steps read; userId and signKey go
     * with every server call. It does not register the callback, because start does that.
     */
    fun initParams(
        service: AiPhotoServer,
        templateId: String?,
        params: HashMap<String, String>,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String,
    ) {
        aiPhotoService = service
        this.params = params
        this.templateId = templateId
        this.userId = userid
        this.userLevel = userLevel
        maxProgress = 95
        this.signKey = signKey
        this.token = token
    }

    /**
     * Drops every pending handler message, both progress ticks and retries. It moves the status to
     * 7 only from an earlier state, so a task already at 7 or 8 is left alone and listeners are
     * not notified again. Unlike destroy, it keeps the service callback and the listeners
     * attached.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)
        if (status < 7) {
            status = 7
            progressListener?.invoke(status, this)
        }
    }

    override fun getTaskType(): Int = 7

    /**
     * Transport-level upload error: the code 100000 and the throwable go through getErrorInfo, and
     * whatever code results goes to handleFailure.
     */
    override fun uploadFaceImageFailure(e: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceInfoFailure, throwable = $e")
        val errorInfo = getErrorInfo(100000, e)
        handleFailure(errorInfo.code, errorInfo.message)
    }

    /**
     * Reported as error 5000, the one code handleFailure retries, so a failed picture detection
     * gets up to two more tries while canRetry() allows.
     */
    override fun onPictureDetectFailure(e: Throwable?) {
        val msg = e?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getFaceInfoFailure, cause=$msg")
        handleFailure(5000, msg)
    }

    /**
     * Fills the empty, uploadable slots of uploadedFaceTriples with the returned URLs in the order
     * the server lists them and caches each URL under its fusion key. It then moves to status 3
     * and requests face info for the URLs of all slots.
     */
    override fun uploadFaceImageSuccess(uploadResponse: Response<UploadImageResponse>?) {
        val result = uploadResponse?.body()
        if (result != null) {
            if (result.c == 200 && !result.d.isNullOrEmpty()) {
                val urls = result.d
                // Example: slots [k1 cached, k2 empty, k3 empty with flag false, k4 empty] and
                // urls [a, b] end as k2=a and k4=b, and k3 is passed over. The break moves on to
                // the next URL once a slot is filled.
                for (url in urls) {
                    for (i in uploadedFaceTriples.indices) {
                        if (TextUtils.isEmpty(uploadedFaceTriples[i].second) && uploadedFaceTriples[i].third) {
                            val key = uploadedFaceTriples[i].first
                            uploadedFaceTriples[i] = Triple(key, url, true)
                            CacheUtils.saveCache(mContext, key, CacheData(url, key, System.currentTimeMillis()))
                            break
                        }
                    }
                }

                status = 3
                progressListener?.invoke(status, this)
                taskListener?.onResultPaths(
                    srcPaths,
                    compressedImages.map { it.absolutePath },
                    uploadedFaceTriples.map { it.second }
                )
                // A slot that got no URL is still handed over as an empty string.
                aiPhotoService.getFaceInfo(
                    mContext,
                    userId, uploadedFaceTriples.map { it.second },
                    signKey
                )
            } else {
                val logMsg = if (result.d == null) {
                    "code=${result.c}, body.d(url)=null, msg=${result.m}"
                } else {
                    "code=${result.c}, msg=${result.m}"
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", logMsg)
                Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $logMsg")
                // Server-side rejection: the body's code is offset by 120000, so c=500 becomes
                // 120500.
                handleFailure(result.c + 120000, logMsg)
            }
        } else {
            // No usable body: the HTTP code is offset by 110000, so 404 becomes 110404; a null
            // response keeps lastErrorCode at 0 and reports 110000.
            var logMsg = ""
            var lastErrorCode = 0
            if (uploadResponse == null) {
                logMsg = "response=null"
            } else if (uploadResponse.body() == null) {
                lastErrorCode = uploadResponse.code()
                logMsg = "body=null, code=${uploadResponse.code()}, msg=${uploadResponse.message()}"
            } else {
                lastErrorCode = uploadResponse.code()
                logMsg = "code=${uploadResponse.code()}, msg=${uploadResponse.message()}"
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", logMsg)
            Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, case=$logMsg")

            handleFailure(110000 + lastErrorCode, logMsg)
        }
    }

    override fun onCreateModelFailure(e: Throwable?) {
    }

    /**
     * Only error 5000 is retried: while retryCount is under 2 and canRetry() agrees, it removes
     * any queued 101 and schedules one a second later, so a third 5000 in a row ends the task. In
     * every other case it clears messages 100 and 101 and calls onFailure before destroy, because
     * destroy sets taskListener to null.
     */
    private fun handleFailure(error: Int, errorMsg: String?) {
        val hashMap = HashMap<String, String>()
        hashMap["reason"] = (3000000 + error).toString()
        hashMap["errorMsg"] = errorMsg.toString()
        if (error == 5000) {
            if (retryCount < 2 && canRetry()) {
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(101, 1000L)
                retryCount = retryCount + 1
            } else {
                handler.removeMessages(100)
                handler.removeMessages(101)
                taskListener?.onFailure(error, errorMsg)
                destroy()
            }
        } else {
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(error, errorMsg)
            destroy()
        }
    }

    /**
     * Runs only while status is 0 or below; otherwise it returns at once. An empty path list fails
     * with 31802 and a missing file with 31500, before any state changes. The rest runs on an IO
     * coroutine, so start returns before compression or upload begins.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        if (status > 0) return
        val paths = aiFaceRequestParam.imagePaths
        if (paths.isNullOrEmpty()) {
            handleFailure(31802, "invalid parameter")
            return
        }
        for (path in paths) {
            val photoFile = File(path)
            if (!photoFile.exists()) {
                handleFailure(31500, "invalid parameter")
                return
            }
        }
        isInterrupted = false
        srcPaths.clear()
        srcPaths.addAll(paths)
        // Registers this task for the service's replies; destroy detaches it again.
        aiPhotoService.setCallback(this)
        compressedImages.clear()

        CoroutineScope(Dispatchers.IO).launch {
            // destroy() may run on another thread while this coroutine works. It clears the lists
            // under the compressedImages lock, so every stretch that touches them (or the status)
            // takes that lock and ends the job once the state is 8.
            synchronized(compressedImages) {
                if (status == 8) return@launch
                // Each slot starts as its source file and is later replaced by a cached or fresh
                // compressed copy, so slot i stays tied to srcPaths[i].
                for (path in srcPaths.indices) {
                    compressedImages.add(File(srcPaths[path]))
                }

                status = 1
            }
            progressListener?.invoke(status, this@FaceInfoTaskV2)
            taskListener?.onUploadStart()

            // State 8 ends the job before any cache or network work.
            if (status == 8) return@launch

            for (index in compressedImages.indices) {
                val image = synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages[index]
                }
                if (!FileUtils.isFileExists(image)) {
                    handleFailure(31600, "file does not exist!")
                    return@launch
                }

                // The compress cache is keyed by CacheUtils.getStringMd5 of the source path
                // string, so a path maps to one cached copy.
                val oldHas = CacheUtils.getCache(
                    mContext,
                    CacheUtils.getStringMd5(srcPaths[index]),
                    CacheCompressData::class.java
                )
                if (null != oldHas) {
                    Logger2.d(
                        TAG,
                        " compress has cache:" + oldHas.path + ",md5:" + CacheUtils.getStringMd5(srcPaths[index])
                    )
                    if (File(oldHas.path).exists()) {
                        Logger2.d(TAG, " compress file is exists：" + oldHas.path)
                    } else {
                        Logger2.d(TAG, " compress file not found：" + oldHas.path)
                    }
                } else {
                    Logger2.d(TAG, " compress no cache:,md5:" + CacheUtils.getStringMd5(srcPaths[index]))
                }

                if (null != oldHas) {
                    val time = oldHas.t
                    // A cache hit needs an age under 12 hours (43,200,000 ms) and an existing file
                    // at the stored path; an entry saved 13 hours ago falls through and is removed
                    // below.
                    if (System.currentTimeMillis() - time < 1000 * 60 * 60 * 12 && !TextUtils.isEmpty(oldHas.path) && File(
                            oldHas.path
                        ).exists()
                    ) {
                        Logger2.d(TAG, ("find compress image"))
                        synchronized(compressedImages) {
                            if (status == 8) return@launch
                            compressedImages.set(index, File(oldHas.path))
                        }
                        continue
                    }
                }

                // Any entry that gets this far is stale or points at a missing file, so it is
                // dropped before a new copy replaces it.
                if (null != oldHas) {
                    Logger2.d(TAG, "expire,delete compress file")
                    CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(srcPaths[index]))
                }
                // Compression runs outside the lock, so destroy is not blocked while it works; the
                // result is stored only if the task has not reached state 8.
                val compressedFile =
                    Compressor.compress(mContext, image) {
                        resolution(aiFaceRequestParam.width, aiFaceRequestParam.height)
                        format(Bitmap.CompressFormat.JPEG)
                        size(aiFaceRequestParam.maxFileSize)
                    }
                synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages.set(index, compressedFile)
                }
                // The new entry is stamped with the current time, which starts a fresh 12-hour
                // window for this path.
                CacheUtils.saveCache(
                    mContext,
                    CacheUtils.getStringMd5(srcPaths[index]),
                    CacheCompressData(
                        compressedFile.absolutePath,
                        CacheUtils.getStringMd5(srcPaths[index]),
                        System.currentTimeMillis()
                    )
                )
                Logger2.d(
                    TAG,
                    " compress add image path:" + compressedFile.absolutePath + ",md5:" + CacheUtils.getStringMd5(srcPaths[index])
                )
            }

            // The second check catches a cancel or destroy that happened during compression, before the
            // listener or the upload is called.
            synchronized(compressedImages) {
                if (status >= 7) return@launch

                // The listener may hand back replacement images; non-empty, existing paths take their slot.
                val fusedPaths = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
                if (fusedPaths != null) {
                    for (i in fusedPaths.indices) {
                        if (!TextUtils.isEmpty(fusedPaths[i])) {
                            val fusedFile = File(fusedPaths[i])
                            if (fusedFile.exists()) {
                                compressedImages[i] = fusedFile

                            }
                        }
                    }
                }

                val uploadFiles = mutableListOf<Pair<String, String>>()
                for (file in compressedImages) {
                    // Unlike the compress cache, this key comes from the content of the file now
                    // in the slot, so a replacement image from the listener gets its own URL cache
                    // entry.
                    val fusionImageKey = CacheUtils.getFileMd5(file) + "_fusion"
                    val oldFusionHas = CacheUtils.getCache(mContext, fusionImageKey, CacheData::class.java)
                    if (oldFusionHas != null) {
                        val time = oldFusionHas.t
                        // A URL younger than 12 hours fills the slot at once. Otherwise the stale
                        // entry is removed and the file is queued with an empty slot, which
                        // uploadFaceImageSuccess fills later.
                        if (System.currentTimeMillis() - time < 1000 * 60 * 60 * 12 && !TextUtils.isEmpty(oldFusionHas.url)) {
                            uploadedFaceTriples.add(Triple(fusionImageKey, oldFusionHas.url, true))
                            continue
                        }
                    }
                    oldFusionHas?.let {
                        CacheUtils.removeCache(mContext, fusionImageKey)
                    }
                    uploadFiles.add(Pair(fusionImageKey, file.absolutePath))
                    uploadedFaceTriples.add(Triple(fusionImageKey, "", true))
                }

                if (uploadFiles.isNotEmpty()) {
                    val multipartBodyParts = mutableListOf<MultipartBody.Part>()
                    for (i in uploadFiles.indices) {
                        try {
                            val part = CacheUtils.createMultipartPart(uploadFiles[i].second, "files", uploadFiles[i].first)
                            multipartBodyParts.add(part)
                        } catch (e: NullPointerException) {
                            // When a part cannot be built, the matching empty slot gets flag
                            // false, so uploadFaceImageSuccess gives no URL to a file that was
                            // never sent.
                            val slot = uploadedFaceTriples.indexOfFirst { it.first == uploadFiles[i].first && TextUtils.isEmpty(it.second) && it.third }
                            if (slot >= 0) uploadedFaceTriples[slot] = Triple(uploadFiles[i].first, "", false)
                        }
                    }

                    // Reached when no queued file produced a part. handleFailure can run inside
                    // this lock because destroy's synchronized block re-enters the lock this
                    // thread already holds.
                    if (multipartBodyParts.isNullOrEmpty()) {
                        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceInfo params error, finish")
                        handleFailure(31700, "internal error!")
                    } else {
                        // Status 2 marks the upload as sent; the reply arrives through
                        // uploadFaceImageSuccess or uploadFaceImageFailure.
                        status = 2
                        progressListener?.invoke(status, this@FaceInfoTaskV2)
                        taskListener?.onImagePaths(srcPaths, compressedImages.map { it.absolutePath })
                        taskListener?.onEvent("AIface_loadingPage_upload", null)

                        aiPhotoService.uploadFaceImage(
                            mContext,
                            userId, signKey, multipartBodyParts
                        )
                    }
                } else {
                    // Every image had a fresh cached URL, so the upload is skipped and face info
                    // is requested at once, as uploadFaceImageSuccess does after an upload.
                    status = 3
                    progressListener?.invoke(status, this@FaceInfoTaskV2)
                    taskListener?.onResultPaths(
                        srcPaths,
                        compressedImages.map { it.absolutePath },
                        uploadedFaceTriples.map { it.second }
                    )
                    aiPhotoService.getFaceInfo(
                        mContext,
                        userId, uploadedFaceTriples.map { it.second },
                        signKey,
                    )
                }
            }
        }
    }

    /**
     * Adds 0.2 per tick and reschedules message 100 until maxProgress is reached. The delay
     * divides estimatedDuration by maxProgress and then by 5 to match the 0.2 step: with 45,000 ms
     * and a max of 90, each tick waits 100 ms, and 450 ticks take about 45 seconds.
     */
    private fun advanceProgress(){
        currentProgress = currentProgress + 0.2f
        taskListener?.onUpdateProgress(currentProgress)
        if (currentProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(
                100,
                (estimatedDuration / maxProgress) / 5
            )
        }
    }

    private fun pollFaceStatus() {
    }

    /**
     * Message 100 is a progress tick and message 101 is the retry tick that handleFailure
     * schedules.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (isPaused) {
                    pendingProgressTask = Runnable { advanceProgress() }
                } else {
                    advanceProgress()
                }
            }

            101 -> {
                if (startTimeMillis == 0L) startTimeMillis = System.currentTimeMillis()
                // The first 101 starts the clock. One arriving more than 600,000 ms later cancels
                // the task (status 7, handler cleared) and then fails it with 32900, which
                // destroys it.
                if (System.currentTimeMillis() - startTimeMillis > timeoutMillis) {
                    cancel()
                    handleFailure(32900, "timeout")
                    return
                }
                if (isPaused) {
                    pendingPollTask = Runnable { pollFaceStatus() }
                } else {
                    pollFaceStatus()
                }
            }
        }
    }

    override fun onAiPhotoResultFailure(e: Throwable?) {
    }

    /**
     * Only a body code of 200 counts as success; a null response, a null body or any other code
     * goes to the 5000 retry path with the server's message or an empty string.
     */
    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>?) {
        val success = response?.body()?.c == 200
        if (success) {
            taskListener?.onPictureDetectResult(true, -1, response!!.body()!!.d!!.toString())
        } else {
            handleFailure(5000, response?.body()?.m ?: "")
        }
    }


    override fun onQueryResult(response: Response<CreateModelResultList>?) {
    }

    override fun onCreateModelResponse(response: Response<CreateModelResult>?) {
    }

    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onAiPhotoResult(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?) {
    }

    override fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?) {
    }

    override fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?) {
    }

    override fun onPhotoDetectResponse(response: Response<com.cydelor.ai.photo.PictureDetectResponse>?) {
    }

    override fun onStringFailure(e: Throwable?) {
    }

    override fun onFaceKeyResultFailure(e: Throwable?) {
    }

    override fun onPhotoDetectFailure(e: Throwable?) {
    }

    override fun onQueryFailure(e: Throwable?) {
    }

    override fun onAiPhotoFailure(e: Throwable?) {
    }

    override fun onFaceKeyTaskFailure(e: Throwable?) {
    }

    /**
     * Returns at once when already destroyed, so a second call does nothing. It first stops
     * handler work and detaches the service callback and taskListener. Then it sets status 8 and
     * clears both lists under the compressedImages lock, which the coroutine in start checks
     * before each access to them, and finally resets the counters.
     */
    fun destroy() {
        if (status == 8) {
            return
        }
        handler.removeCallbacksAndMessages(null)
        pendingPollTask = null
        pendingProgressTask = null
        aiPhotoService.setCallback(null)
        taskListener = null
        synchronized(compressedImages) {
            status = 8
            progressListener?.invoke(status, this)
            uploadedFaceTriples.clear()
            compressedImages.clear()
        }
        startTimeMillis = 0L
        retryCount = 0
        uploadRetryCount = 0
    }

    fun onJobProgress(jobId: String, currentProgress: Float) {
    }

    companion object {
        /**
         * Tag for every Log and Logger2 call in this class.
         */
        private const val TAG = "CheckPhotoTask"
    }
}
