/*
 * Runs one face-swap job. It checks the request, then compresses each source image, reusing a
 * cached compression if it is under 12 hours old. It uploads only the images that have no fresh
 * cached url, then asks the service to swap the faces into each template, and finally either
 * downloads every result or finishes at once. The work begins in start on an IO coroutine and
 * continues in the service callbacks uploadFaceImageSuccess and onResponse, and the download
 * listener in downloadResult ends it. status goes through 1, 2, 3, 5 and 6 as the job moves on,
 * cancel sets 7 and reset sets 8, and the coroutine checks these values between steps. Request and
 * upload failures all go through reportError, which tells both listeners and resets.
 */
package com.cydelor.ai.swapface

import ib.CacheUtils
import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.photo.UrlData
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Implements SwapFaceCallback so the service can report upload and swap results back to this
 * object; start registers it with mService.setCallback and reset unregisters it. init must run
 * before start because mService is lateinit.
 */
class SwapFaceTask(private val mContext: Context) : BaseTask(mContext), SwapFaceCallback {

    private lateinit var mService: SwapFaceServer
    /**
     * Called with the new status and this task each time the code changes status.
     */
    var callback: ((status: Int, task: SwapFaceTask) -> Unit)? = null

    /**
     * Base percentage for download progress; onResponse sets it to 50, so download progress fills
     * the range from 50 to 100.
     */
    private var progress = 0f
    private var durationMs = 0L
    private var startTime = 0L
    /**
     * Counts results whose download has ended, whether it succeeded or failed; when it equals
     * completedTotal, the last result is done.
     */
    var completedCount = 0
    /**
     * Number of result urls in the last swap response; it is zero before that response and after
     * reset.
     */
    private var completedTotal = 0

    private var aigcJob: Job? = null
    private var uploadJob: Job? = null
    private var deferTick = false
    private var pendingTick: Runnable? = null
    private var deferredTick: Runnable? = null
    /**
     * Ceiling that the timed ticks climb toward; init sets it to 90 when auto download is on and
     * 95 when it is off.
     */
    private var progressLimit = 90
    private val maxWaitMs = 300000L

    /** The templates to swap into, one result each; saved paths and result urls in result order. */
    var templateIds: List<String>? = null
    val outputPaths = ArrayList<String>()
    val outputUrls = ArrayList<String>()

    /**
     * Matches the compressed images by index. An entry's url stays empty until the upload response
     * fills it, and urls from the cache are used as they are.
     */
    private val uploadedPaths = ArrayList<Pair<String, String>>() // cache key, url

    /** 进度条自增 */
    private fun tickProgress() {
        // 更新进度
        currentProgress = currentProgress + 0.2f
        taskListener?.onUpdateProgress(currentProgress)

        // Each tick adds 0.2, so one percent takes five ticks, and the Long delay durationMs /
        // progressLimit / 5 spreads the climb over about durationMs; for example, 45000 ms with a
        // limit of 90 gives a tick every 100 ms. No new tick is scheduled once the limit is
        // reached.
        if (currentProgress < progressLimit) {
            // 下一次进度
            handler.sendEmptyMessageDelayed(100, durationMs / progressLimit / 5)
        }
    }

    fun getTotalCount() = completedTotal

    /**
     * Sets the lateinit service and the BaseTask fields that start and downloadResult read, so it
     * must be called before start.
     */
    fun init(
        service: SwapFaceServer,
        templateIds: List<String>?,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int
    ) {
        mService = service
        this.templateIds = templateIds
        userId = userid
        this.userLevel = userLevel
        isAutoDownload = autoDownload
        this.downloader = downloader
        progressLimit = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
    }

    private fun downloadResult(url: SwapFaceUrl, index: Int) {
        Log.d(TAG, "SwapFaceTask::download swapface url=" + url.url)
        // The index and the current time keep file names distinct even when the same template id
        // appears twice; start has already removed any trailing separator from saveDir.
        val saveFileName: String =
            "${index}_${System.currentTimeMillis()}_${url.templateId}_swapface.png"
        val filePath = "${saveDir}${File.separator}$saveFileName"

        status = 5
        callback?.invoke(status, this)
        // Requires init to have supplied a downloader whenever auto download is on.
        val downloader = downloader!!
        downloader.download(url.url, filePath, object : DownloadListener {
            override fun onDownloadFailure(code: Int, message: String?) {
                // A failed download still counts toward completedCount so that the last result can
                // end the task, but this path sets neither status 6 nor progress 100 before it
                // resets.
                completedCount++
                swapFaceListener?.onMaskFailed(url)
                if (completedCount == completedTotal) {
                    taskListener?.onFinish()
                    reset()
                }
            }

            override fun onFinish(path: String?) {
                path ?: kotlin.run {
                    onDownloadFailure(0, null)
                    return
                }
                // A null path is handled above as a failed download.
                outputPaths.add(path)
                Log.d(TAG, "SwapFaceTask::download save path=${path},label:${url.templateId}")
                completedCount++
                swapFaceListener?.onFinish(path, url)
                // Only the download that finishes last sets status 6 and progress 100, reports the
                // finish and resets the task.
                if (completedCount == completedTotal) {
                    status = 6
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onFinish()
                    reset()
                }
            }

            override fun onProgress(percent: Int) {
                // With progress at 50, completedTotal 2, completedCount 1 and percent 40, the
                // value is 50 + 50 / 2 * (1 + 0.4) = 85.
                currentProgress = (
                    progress + 50f / completedTotal * (completedCount + percent / 100f)
                )
                taskListener?.onUpdateProgress(currentProgress)
            }

            override fun onStart() {
                taskListener?.onDownloadStart(url.url)
            }
        })
    }

    /**
     * Removes the pending messages 100 and 101, passes the code and message to both the task
     * listener and the swap-face listener, and then resets. Codes arrive as 31xxx from input
     * checks, 110000 plus the HTTP code, 120000 or 320000 plus a server code, 323000, or 5000.
     */
    private fun reportError(code: Int, message: String?) {
        if (code == 5000) {
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(code, message)
            swapFaceListener?.onFailure(code, message)
            reset()
        } else {
            handler.removeMessages(100)
            handler.removeMessages(101)
            taskListener?.onFailure(code, message)
            swapFaceListener?.onFailure(code, message)
            reset()
        }
    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(
            TAG,
            "SwapFaceTask::Error! fun->requestAIGCFailure, throwable = $throwable"
        )
        // The code and message come from getErrorInfo, with 100000 passed as its first argument.
        val err = getErrorInfo(100000, throwable)
        reportError(err.code, err.message)
    }

    override fun onFailure(t: Throwable?) {
        val cause = t?.message ?: "Unknown"
        Log.e(TAG, "SwapFaceTask::getAIGCResultFailure, cause=$cause")
        // Any failure of the swap request is reported as 5000, with the throwable's message or
        // "Unknown" as the message.
        reportError(5000, cause)
    }

    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Returns at once when status is above 0. That includes 7 after cancel and 8 after reset,
        // and reset also runs after a failed check below.
        if (status > 0) {
            return
        }
        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                reportError(31100, "invalid parameter")
                return
            }
            // downloadResult adds File.separator itself, so one trailing separator is removed
            // here; for example, "/data/out/" becomes "/data/out".
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        // The checks run in order and each reports its own code: a missing saveDir gives 31100, no
        // templates 31400, no images 31802, and a missing image file 31500.
        val templateIds = aiFaceRequestParam.templateIds
        if (templateIds.isNullOrEmpty()) {
            reportError(31400, "invalid parameter")
            return
        }

        val imagePaths = aiFaceRequestParam.imagePaths
        if (imagePaths.isNullOrEmpty()) {
            reportError(31802, "invalid parameter")
            return
        }
        for (imagePath in imagePaths) {
            if (!File(imagePath).exists()) {
                reportError(31500, "invalid parameter")
                return
            }
        }

        // The request's templates replace any that init set; onResponse pairs them with the result
        // urls by index.
        this.templateIds = templateIds


        srcPaths.clear()
        srcPaths.addAll(imagePaths)
        // Registers for callbacks before any upload or swap request is sent.
        mService.setCallback(this)
        // First filled with the original files; each slot is then replaced by its compressed file
        // or by a file the listener supplies.
        val compressedImages = CopyOnWriteArrayList<File>()
        compressedImages.clear()
        // Compression, cache lookups and file hashing run on the IO dispatcher. Index i of
        // srcPaths and of compressedImages refers to the same image throughout.
        CoroutineScope(Dispatchers.IO).launch {
            srcPaths.forEach {
                compressedImages.add(File(it))
            }
            status = 1
            callback?.invoke(status, this@SwapFaceTask)
            taskListener?.onUploadStart()
            // If a listener or callback reset the task during the calls above, the run stops here.
            if (status == 8) return@launch
            for (i in compressedImages.indices) {
                if (!FileUtils.isFileExist(compressedImages[i])) {
                    reportError(31600, "file does not exist!")
                    return@launch
                }
                // The compression cache is keyed by the MD5 of the source path string.
                var compressedPath: BaseModel.CacheCompressData? =
                    CacheUtils.getCache(
                        mContext,
                        CacheUtils.getStringMd5(srcPaths[i]),
                        BaseModel.CacheCompressData::class.java
                    )
                if (compressedPath != null) {
                    Logger2.log(
                        TAG,
                        " compress has cache:${compressedPath.path},md5:${
                            CacheUtils.getStringMd5(
                                srcPaths[i]
                            )
                        }"
                    )
                    if (File(compressedPath.path).exists()) {
                        Logger2.log(
                            TAG,
                            " compress file is exists："
                                    + compressedPath.path
                        )
                    } else {
                        Logger2.log(
                            TAG,
                            " compress file not found："
                                    + compressedPath.path
                        )
                    }
                } else {
                    Logger2.log(
                        TAG,
                        " compress no cache:,md5:${CacheUtils.getStringMd5(srcPaths[i])}"
                    )
                }
                // A cached compression is used only if it is under 43200000 ms (12 hours) old, its
                // path is not empty and the file still exists. Otherwise any stale entry is
                // removed and the image is compressed again.
                if (compressedPath != null && System.currentTimeMillis() - compressedPath.t < 43200000L && !TextUtils.isEmpty(
                        compressedPath.path
                    ) && File(
                        compressedPath.path
                    ).exists()
                ) {
                    Logger2.log(TAG, "find compress image")
                    compressedImages[i] = File(compressedPath.path)
                } else {
                    if (compressedPath != null) {
                        Logger2.log(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(
                            mContext,
                            CacheUtils.getStringMd5(srcPaths[i])
                        )
                    }
                    // Any exception from Compressor reports 31700 and ends the coroutine. A
                    // successful result is cached under the path's MD5 with the current time.
                    val compressedImage = try {
                        Compressor.compress(mContext, compressedImages[i]) {
                            resolution(aiFaceRequestParam.width, aiFaceRequestParam.height)
                            format(Bitmap.CompressFormat.JPEG)
                            quality(aiFaceRequestParam.quality)
                        }
                    } catch (e: Exception) {
                        reportError(31700, "internal error!")
                        return@launch
                    }
                    compressedImages[i] = compressedImage
                    CacheUtils.putCache(
                        mContext,
                        CacheUtils.getStringMd5(srcPaths[i]),
                        BaseModel.CacheCompressData(
                            compressedImage.absolutePath,
                            CacheUtils.getStringMd5(srcPaths[i]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.log(
                        TAG,
                        " compress add image path:${compressedImage.absolutePath},md5:${
                            CacheUtils.getStringMd5(
                                srcPaths[i]
                            )
                        }"
                    )
                }
            }
            // A cancel (7) or reset (8) during compression stops the run before anything is
            // uploaded.
            if (status >= 7) return@launch
            // The listener may return replacement paths by index. A slot is replaced only when its
            // path is not empty and the file exists, and a null list keeps every compressed file.
            val facePaths = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
            facePaths?.let {
                for (index in it.indices) {
                    if (!TextUtils.isEmpty(it[index])) {
                        val newFile = File(it[index])
                        if (newFile.exists()) {
                            compressedImages[index] = newFile
                        }
                    }
                }
            }
            // 待上传的数据
            val need2UploadPair = ArrayList<Pair<String, String>>()
            // The upload cache is keyed by the MD5 of the compressed file's content plus
            // "_fusion", so identical content reuses a url that is under 12 hours old. Each image
            // adds one entry to uploadedPaths in image order, with an empty url when it still
            // needs uploading.
            compressedImages.forEach {
                val md5 = CacheUtils.getFileMd5(it) + "_fusion"
                var cachedUploadData = CacheUtils.getCache(
                    mContext,
                    md5,
                    BaseModel.CacheData::class.java
                )
                if (cachedUploadData != null && System.currentTimeMillis() - cachedUploadData.t < 43200000L && !TextUtils.isEmpty(
                        cachedUploadData.url
                    )
                ) {
                    uploadedPaths.add(Pair(md5, cachedUploadData.url))
                } else {
                    if (cachedUploadData != null) {
                        CacheUtils.removeCache(mContext, md5)
                    }
                    need2UploadPair.add(Pair(md5, it.absolutePath))
                    uploadedPaths.add(Pair(md5, ""))
                }
            }

            // An upload is sent only when at least one image has no url; when every image has one,
            // the swap is requested at once.
            if (need2UploadPair.size > 0) {
                // Each part uses the form field "files" and carries the cache key from the pair's
                // first element. A NullPointerException while building a part reports 31700.
                val images = ArrayList<MultipartBody.Part>().apply {
                    need2UploadPair.forEach { imageInfoPair ->
                        try {
                            this.add(
                                CacheUtils.createPart(
                                    imageInfoPair.second,
                                    "files",
                                    imageInfoPair.first
                                )
                            )
                        } catch (e: NullPointerException) {
                            reportError(31700, "internal error!")
                            return@launch
                        }
                    }
                }
                if (images.isEmpty()) {
                    Log.e(TAG, "SwapFaceTask::Error! fun->requestAIGC params error, finish")
                    reportError(31700, "internal error!")
                } else {
                    status = 2
                    callback?.invoke(status, this@SwapFaceTask)
                    taskListener?.onImagePaths(srcPaths, compressedImages.map { it.absolutePath })
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    // The job is kept so that cancel can stop the upload.
                    uploadJob = mService.uploadFaceImage(
                        mContext,
                        userId,
                        signKey,
                        images
                    )
                }
            } else {
                // Every url came from the cache, so status goes straight from 1 to 3 without an
                // upload.
                status = 3
                callback?.invoke(status, this@SwapFaceTask)
                taskListener?.onResultPaths(
                    srcPaths,
                    uploadedPaths.map { it.second }, null)

                // 直接去请求结果了
                aigcJob = mService.requestSwapFace(
                    mContext,
                    userId,
                    signKey,
                    uploadedPaths.map { it.second },
                    templateIds!!,
                    userLevel
                )
            }
        }
    }

    fun updateProgress(jobId: String, progress: Float) {
    }

    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            // A non-200 code or an empty url list counts as a failure; for example, server code
            // 500 is reported as 120500.
            if (body.c != 200 || body.d.isEmpty()) {
                val cause = if (body.d == null) {
                    "code=${body.c}, body.d(url)=null, msg=${body.m}"
                } else {
                    "code=${body.c}, msg=${body.m}"
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e(TAG, "SwapFaceTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
                reportError(body.c + 120000, cause)
                return
            }

            // Returned urls fill the empty slots in order. For example, with entries [a:"",
            // b:"urlB", c:""] and a response of [u1, u2], a gets u1 and c gets u2, so the server
            // must return urls in the order the parts were sent. Each filled url is cached under
            // its key with the current time.
            body.d.forEach { path ->
                loop@ for (index in uploadedPaths.indices) {
                    if (TextUtils.isEmpty(uploadedPaths[index].second)) {
                        val uploadedMd5 = uploadedPaths[index].first
                        uploadedPaths[index] = Pair(uploadedMd5, path)
                        CacheUtils.putCache(
                            mContext, uploadedMd5, BaseModel.CacheData(path, uploadedMd5, System.currentTimeMillis())
                        )
                        break@loop
                    }
                }
            }

            status = 3
            callback?.invoke(status, this)
            taskListener?.onResultPaths(
                srcPaths,
                uploadedPaths.map { it.second }, null)

            // When templateIds is null, no swap is requested and status stays at 3.
            val templateIds = templateIds ?: return
            aigcJob = mService.requestSwapFace(
                mContext,
                userId,
                signKey,
                uploadedPaths.map { it.second },
                templateIds,
                userLevel
            )
        } else {
            val cause = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "SwapFaceTask::Error! fun->uploadFaceImageSuccess, case=$cause")
            // The code is 110000 plus the HTTP code, for example 404 becomes 110404, and it is
            // 110000 when there is no response.
            reportError(
                (response?.code() ?: 0) + 110000,
                cause
            )
        }
    }

    override fun getTaskType() = 6

    override fun handleMessage(msg: Message) {
        // Only message 100 is handled. While deferTick is true, the tick is stored in deferredTick
        // instead of being run.
        when (msg.what) {
            100 -> {
                if (deferTick) {
                    deferredTick = Runnable {
                        tickProgress()
                    }
                } else {
                    tickProgress()
                }
            }
        }
    }

    fun reset() {
        // Returns early when the task has already been reset, so repeated calls notify callback
        // only once. outputPaths and outputUrls are not cleared here.
        if (status == 8) return
        handler.removeCallbacksAndMessages(null)
        pendingTick = null
        deferredTick = null
        // After this, the service's later callbacks no longer reach this task.
        mService.setCallback(null)
        uploadJob = null
        status = 8
        callback?.invoke(status, this)
        uploadedPaths.clear()

        startTime = 0L
        completedCount = 0
        completedTotal = 0
    }

    override fun onResponse(response: Response<AIGCSwapFaceResult>?) {
        if (response?.body() != null) {
            val body = response.body()!!
            // Success needs code 200, a non-null d and a non-empty urlList. An empty list reports
            // 323000, any other code reports 320000 plus that code (for example 400 becomes
            // 320400), and a missing body reports 5000.
            if (body.c == 200 && body.d != null) {
                val cause = "c=${body.c}, msg=${body.m}"
                if (body.d.urlList != null && body.d.urlList.isNotEmpty()) {
                    // Stops the timed ticks; from here on, progress comes from downloads starting
                    // at the base of 50.
                    handler.removeMessages(100)
                    progress = 50f
                    val outputs = ArrayList<SwapFaceUrl>()
                    // Pairs each result url with the template at the same index; when templateIds
                    // is null, the template id is "".
                    body.d.urlList.forEachIndexed { index, output ->
                        outputs.add(
                            SwapFaceUrl(
                                output,
                                templateIds?.get(index) ?: ""
                            )
                        )
                    }
                    // Sets how many downloads must end before the task finishes.
                    completedTotal = outputs.size
                    Log.d(TAG, "SwapFaceTask::getAIGCResultSuccess output = $outputs")
                    taskListener?.onResultUrlList(outputs.map { UrlData(it.url, false, "") })
                    if (isAutoDownload) {
                        outputs.forEachIndexed { index, url ->
                            downloadResult(url, index)
                            // Urls are added in result order, right after each download is
                            // started.
                            outputUrls.add(url.url)
                        }
                    } else {
                        // Without auto download, the urls are handed over only through
                        // onResultUrlList, and the task finishes at 100 and resets.
                        currentProgress = 100f
                        taskListener?.onUpdateProgress(currentProgress)
                        taskListener?.onFinish()
                        reset()
                    }
                } else {
                    Log.e(TAG, "SwapFaceTask::Error! fun->getAIGCResultSuccess, cause=$cause")
                    handler.removeCallbacksAndMessages(null)
                    reportError(323000, cause)
                }
            } else {
                val cause =
                    if (body.d == null) "code=${body.c}, d=null, msg=${body.m}" else "code=${body.c}, msg=${body.m}"
                Log.e(TAG, "SwapFaceTask::Error! fun->getAIGCResultSuccess, cause=$cause")
                reportError(
                    body.c + 320000,
                    cause
                )
            }
        } else {
            val cause = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else "code=${response.code()}, msg=${response.message()}"
            Log.e(TAG, "SwapFaceTask::Error! fun->getAIGCResultSuccess, cause=$cause")
            reportError(
                5000,
                cause
            )
        }
    }

    override fun cancel() {
        // Cancels the upload and swap jobs and removes all handler messages. It sets status 7 only
        // if status is below 7, so a reset task stays at 8, and unlike reset it leaves the service
        // callback and the counters as they are.
        aigcJob?.cancel()
        aigcJob = null
        uploadJob?.cancel()
        uploadJob = null
        handler.removeCallbacksAndMessages(null)
        if (status < 7) {
            status = 7
            callback?.invoke(status, this)
        }
    }

    companion object {
        private const val TAG = "SwapFaceTask"
    }
}
