/*
 * Runs one photo face-swap job: it checks the input images, compresses them on the IO dispatcher,
 * reuses remote URLs cached under each compressed file's key for up to 12 hours, uploads the rest,
 * requests the swap and can download the result into saveDir. configure must run before start or
 * release, because mService is lateinit and both methods use it. The coroutine in start either
 * uploads or, when every image is cached, requests the swap directly. The service then calls back
 * onUploadSuccess and onFaceSwapSuccess, which move the status forward and hand off to
 * downloadVideo. Every finished run and every reportError ends in release, which sets Terminated
 * and drops the listener.
 */
package com.cydelor.ai.facefusion.photoswap

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.constants.TencentErrorCode
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.facefusion.CancelResponse
import com.cydelor.ai.facefusion.FaceData
import com.cydelor.ai.facefusion.FaceFusionCallback
import com.cydelor.ai.facefusion.FaceFusionResponse
import com.cydelor.ai.facefusion.FaceFusionResult
import com.cydelor.ai.facefusion.FaceFusionServer
import com.cydelor.ai.facefusion.FaceSwapResponse
import com.cydelor.ai.util.FileUtils
import ib.CacheUtils
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

class TencentPhotoFaceSwapTask(private val mContext: Context) : BaseTask(mContext), FaceFusionCallback {

    /**
     * The status values rise as a run advances, and start depends on that order: its guard stops
     * any run once status has passed Pick_Photo. QUALITY_PLAN_A and QUALITY_PLAN_B are chosen
     * between by configure.
     */
    companion object {
        private const val TAG = "TencentFaceSwapTask"

        private const val QUALITY_PLAN_A = 90

        private const val QUALITY_PLAN_B = 95

        private const val Pick_Photo = 0
        private const val Compressing = 1
        private const val Uploading = 2
        private const val InFusion = 3
        private const val Downloading = 5
        private const val Finished = 6

        private const val Terminated = 8
    }


    private lateinit var mService: FaceFusionServer
    /**
     * Holds one entry per compressed image, in image order. An empty second value means that image
     * is still waiting for an upload URL, and onUploadSuccess fills those slots in order.
     */
    private val uploadedPairs = mutableListOf<Pair<String, String>>() /// first-cacheKey, second-url
    private var quality = QUALITY_PLAN_A
    private var enableCompress = true

    // progress reached when the swap result arrived, the download fills up the rest
    private var progress = 0f

    /**
     * Receives each status value as it is set, together with this task, including Terminated from
     * release.
     */
    var stateListener: ((type: Int, task: TencentPhotoFaceSwapTask) -> Unit)? = null

    //---------------------------------------------------------------------
    //-- Callback
    //---------------------------------------------------------------------
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {}

    /**
     * Places the returned URLs into the empty slots of uploadedPairs and caches each URL under its
     * key. It then requests the swap with every URL in image order. Any other response ends the
     * run with -2.
     */
    override fun onUploadSuccess(
        response: Response<BaseModel.UploadImageResponse?>?
    ) {
        if (response?.body() != null) {
            val body = response.body()!!
            // A 200 response with an empty d list fails this test and is reported as an upload
            // failure.
            if (body.c == 200 && body.d.isNotEmpty()) {
                for (url in body.d) {
                    // Example: with pairs [(k1,cachedUrl), (k2,""), (k3,"")] and d = [a, b], k2
                    // gets a and k3 gets b. A URL that arrives after every slot is filled is
                    // skipped, and slots that get no URL stay empty.
                    val index = uploadedPairs.indexOfFirst { TextUtils.isEmpty(it.second) }
                    if (index >= 0) {
                        val key = uploadedPairs[index].first
                        uploadedPairs[index] = Pair(key, url)
                        CacheUtils.put(
                            mContext, key, BaseModel.CacheData(url, key, System.currentTimeMillis()))
                    }
                }

                status = InFusion
                stateListener?.invoke(status, this)

                taskListener?.onResultPaths(srcPaths,
                    compressedImages.map { it.absolutePath }, uploadedPairs.map { it.second })

                // request face swap
                mService.requestFaceSwap(mContext, projectId!!, modelId!!,
                    buildFaceData(templateId!!, uploadedPairs.map { it.second }), finalGender)
                return
            }

            // This branch also covers c == 200 with a null d.
            val cause = if (body.d == null) {
                "code=${body.c}, body.d(url)=null, msg=${body.m}"
            } else {
                "code=${body.c}, msg=${body.m}"
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "TencentFaceSwapTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
            reportError(-2, cause)
            return
        }

        // Builds a cause for a missing response or a missing body, and still reports -2 in both
        // cases.
        val cause = if (response == null) "response=null"
        else if (response.body() == null) "body=null, code=${response.code()}, msg=${response.message()}"
        else "code=${response.code()}, msg=${response.message()}"
        taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
        Log.e(TAG, "TencentFaceSwapTask::Error! fun->uploadFaceImageSuccess, case=$cause")
        reportError(-2, cause)
    }

    /**
     * A socket timeout is reported as -4 with "timeout". Any other throwable is reported as -2
     * with its message.
     */
    override fun onUploadFailure(throwable: Throwable?) {
        Log.e(TAG, "TencentFaceSwapTask::Error! fun->requestFaceFusionFailure, throwable = $throwable")
        if (throwable is SocketTimeoutException) {
            taskListener?.onEvent("AIface_loadingPage_upload_failed", "timeout")
            reportError(-4, "timeout")
        } else {
            val cause = throwable?.message ?: "Unknown"
            taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
            reportError(-2, cause)
        }
    }

    override fun onFaceFusionSuccess(
        response: Response<FaceFusionResponse?>?
    ) {
    }

    override fun onFaceFusionFailure(throwable: Throwable?) {}

    /**
     * On code 200 with data, the method publishes the result URL and then either downloads it or
     * finishes at 100%. Errors in the body are sorted by code. TIMEOUT_RETRY maps to -6. The four
     * face-quality codes are passed on as body.c so the caller can ask for a new picture. Every
     * other code maps to -8.
     */
    override fun onFaceSwapSuccess(
        response: Response<FaceSwapResponse?>?
    ) {
        if (response?.body() != null) {
            val body = response.body()!!
            val d = body.d
            if (body.c == 200 && d != null) {
                // Records the progress reached so far. downloadVideo scales the download progress
                // into the remaining range above this value.
                progress = currentProgress

                Log.d(TAG, "TencentFaceSwapTask::requestFacePhotoSwapSuccess output = ${d.resultUrl}")

                taskListener?.onResultUrl(d.resultUrl)

                if (isAutoDownload) {
                    downloadVideo(d.resultUrl)
                } else {
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onFinish()
                    release()
                }
                return
            }
            if (body.c == TencentErrorCode.TIMEOUT_RETRY.code) {
                val cause = if (body.d == null) {
                    "code=${body.c}, d=null, msg=${body.m}"
                } else {
                    "code=${body.c}, msg=${body.m}"
                }
                Log.e(TAG, "TencentFaceSwapTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
                reportError(-6, cause)
            } else if (body.c == TencentErrorCode.NO_FACE_DETECTED.code ||
                body.c == TencentErrorCode.FACE_AREA_INVALID.code ||
                body.c == TencentErrorCode.FEATURE_POINT_THRESHOLD_ERROR.code ||
                body.c == TencentErrorCode.FEATURE_POINT_OUTSIDE_ERROR.code
            ) {
                reportError(body.c, "picture need reselect")
            } else {
                val cause = if (body.d == null) {
                    "code=${body.c}, d=null, msg=${body.m}"
                } else {
                    "code=${body.c}, msg=${body.m}"
                }
                Log.e(TAG, "TencentFaceSwapTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
                reportError(-8, cause)
            }
            return
        }

        // A missing response or body is reported as -6, the same code as TIMEOUT_RETRY.
        val cause = if (response == null) "response=null"
        else if (response.body() == null) {
            "body=null, code=${response.code()}, msg=${response.message()}"
        } else "code=${response.code()}, msg=${response.message()}"
        Log.e(TAG, "TencentFaceSwapTask::Error! fun->getFaceFusionResultSuccess, cause=$cause")
        reportError(-6, cause)
    }

    /**
     * Follows the same timeout/-4 and other/-2 split as onUploadFailure, but logs a different
     * event name.
     */
    override fun onFaceSwapFailure(throwable: Throwable?) {
        Log.e(TAG, "TencentFaceSwapTask::Error! fun->requestFacePhotoSwapFailure, throwable = $throwable")
        if (throwable is SocketTimeoutException) {
            taskListener?.onEvent("tencent_swap_face_failed", "timeout")
            reportError(-4, "timeout")
        } else {
            val cause = throwable?.message ?: "Unknown"
            taskListener?.onEvent("tencent_swap_face_failed", cause)
            reportError(-2, cause)
        }
    }

    override fun onCancelSuccess(response: Response<CancelResponse?>?) {}

    override fun onCancelFailure(throwable: Throwable?) {}

    override fun onQuerySuccess(response: Response<FaceFusionResult?>?) {}

    /**
     * reportError already calls release, so the release that follows returns early on the
     * Terminated check.
     */
    override fun onQueryFailure(throwable: Throwable?) {
        val cause = throwable?.message ?: "Unknown"
        Log.e(TAG, "TencentFaceSwapTask::Error! fun->cancelFaceFusionFailure, cause=$cause")
        reportError(-10, cause)
        release()
    }

    fun onJobProgress(jobId: String, progress: Float) {}

    //---------------------------------------------------------------------
    //-- BaseTask
    //---------------------------------------------------------------------
    fun onDestroy() {}

    override fun getTaskType(): Int  = 1

    /**
     * This is the end of every path: success, each reportError and query failure all reach it. The
     * early return keeps a second call from notifying stateListener again.
     */
    override fun release() {
        if (status == Terminated) return

        // Both calls run before the locked block. Work already in flight in the coroutine
        // therefore finds taskListener null from here on.
        mService.setCallback(null)
        taskListener = null
        // Under the lock the IO coroutine takes for each stretch, so it sees Terminated before it
        // touches the cleared lists again.
        synchronized(compressedImages) {
            status = Terminated
            stateListener?.invoke(status, this)
            uploadedPairs.clear()
            compressedImages.clear()
        }
    }

    override fun handleMessage(msg: Message) {
    }
    //---------------------------------------------------------------------
    //-- AI base interface
    //---------------------------------------------------------------------
    fun configure(service: FaceFusionServer, projectId: String, modelId: String, templateId: String?,
        autoDownload: Boolean, downloader: Downloader?, saveDir: String?, userLevel: Int) {
        // Copies the job settings. This must happen before start, which reads projectId, modelId,
        // saveDir and isAutoDownload and calls mService.
        this.mService = service
        this.projectId = projectId
        this.modelId = modelId
        this.templateId = templateId
        this.userLevel = userLevel
        this.isAutoDownload = autoDownload
        this.downloader = downloader
        this.quality = if (autoDownload) QUALITY_PLAN_A else QUALITY_PLAN_B
        this.saveDir = saveDir
    }

    /**
     * userLevel -1 means derive it: 1 if reupload is true, else 0. Any other value is
     * passed through unchanged.
     */
    private val finalGender: Int
        get() = if (userLevel == -1) if (reupload) 1 else 0 else userLevel

    /**
     * Returns at once when status is already past Pick_Photo, so a started or released task cannot
     * be run again. Every validation failure reports -1, and reportError then releases the task.
     */
    fun start(srcImagesPath: List<String>, enableCompress: Boolean, width: Int = 1280,
        height: Int = 1280, maxFileSize: Long = 1 * 1024 * 1024) {
        if (status > Pick_Photo) return

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                reportError(-1, "invalid parameter")
                return
            }
            // Strips one trailing separator so that downloadVideo's join gives a single one. For
            // example, "/x/out/" becomes "/x/out".
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(modelId)) {
            reportError(-1, "invalid parameter")
            return
        }

        // The check fails on the first missing path, before any state is changed.
        for (file in srcImagesPath) {
            if (!File(file).exists()) {
                reportError(-1, "invalid parameter")
                return
            }
        }

        this.enableCompress = enableCompress
        srcPaths.clear()
        srcPaths.addAll(srcImagesPath)

        mService.setCallback(this)
        compressedImages.clear()

        // Compression, cache lookup and part building run off the main thread. Callbacks below are
        // invoked from the IO dispatcher. release() on the main thread clears the lists, so each
        // stretch that uses them or sets the status holds compressedImages' lock and first checks
        // that the task is not Terminated.
        CoroutineScope(Dispatchers.IO).launch {
            for (spath in srcImagesPath) {
                var compressed: File? = null
                // Every checker must accept the path, or the run ends with -5. The first checker
                // whose output is a different, existing file supplies the replacement. Later
                // checkers still run, but their output is ignored.
                if (fileCheckers.size > 0) {
                    for (checker in fileCheckers) {
                        if (!checker.accept(spath)) {
                            reportError(-5, "file does not exist!")
                            return@launch
                        }
                        val newPath = checker.process(spath)
                        if (compressed == null && !TextUtils.isEmpty(newPath) && newPath != spath) {
                            val file: File = File(newPath!!)
                            if (file.exists()) compressed = file
                        }
                    }
                }

                synchronized(compressedImages) {
                    if (status == Terminated) return@launch
                    if (compressed != null && compressed.exists()) {
                        compressedImages.add(compressed)
                    } else {
                        compressedImages.add(File(spath))
                    }
                }
            }

            synchronized(compressedImages) {
                if (status == Terminated) return@launch
                status = Compressing
            }
            stateListener?.invoke(status, this@TencentPhotoFaceSwapTask)
            taskListener?.onUploadStart()
            // Takes a snapshot of the index range. Each element is then read under the lock
            // separately, so release can stop the loop between images.
            val indices = synchronized(compressedImages) {
                if (status == Terminated) return@launch // force quit
                compressedImages.indices
            }

            val imageFiles = mutableListOf<Pair<String, String>>()
            for (i in indices) {
                val src = synchronized(compressedImages) {
                    if (status == Terminated) return@launch
                    compressedImages[i]
                }
                if (!FileUtils.exists(src)) {
                    reportError(-1, "file does not exist!")
                    return@launch
                }
                // Shrinks the image to fit 1280x1280 as a JPEG of about 1 MiB by default. The
                // result file is both the upload source and the basis of the cache key.
                val dest = Compressor.compress(mContext, src) {
                    resolution(width, height)
                    format(Bitmap.CompressFormat.JPEG)
                    size(maxFileSize)
                }

                // The "_fusion" suffix keeps these entries apart from other cache users of the
                // same file key.
                val cacheKey = CacheUtils.keyOf(dest) + "_fusion"
                val data = CacheUtils.get(mContext, cacheKey, BaseModel.CacheData::class.java)
                synchronized(compressedImages) {
                    if (status == Terminated) return@launch
                    // 12*60*60*1000 is 43,200,000 ms, or 12 hours. An entry 5 hours old with a URL
                    // is reused without upload. An entry 13 hours old, or one with an empty URL,
                    // is removed and queued for upload.
                    if (data != null && System.currentTimeMillis() - data.t < 12 * 60 * 60 * 1000 &&
                        !TextUtils.isEmpty(data.url)
                    ) {
                        uploadedPairs.add(Pair(cacheKey, data.url))
                    } else {
                        // remove the invalid data
                        if (data != null) CacheUtils.remove(mContext, cacheKey)

                        imageFiles.add(Pair(cacheKey, dest.absolutePath))
                        // The empty URL marks this slot for onUploadSuccess to fill in.
                        uploadedPairs.add(Pair(cacheKey, ""))
                    }
                    // From here on, compressedImages holds the compressed outputs, and those are
                    // the paths reported to listeners.
                    compressedImages[i] = dest
                }
            }
            val compressedPaths = synchronized(compressedImages) {
                if (status == Terminated) return@launch // force quit
                compressedImages.map { it.absolutePath }
            }

            taskListener?.onCompressedPaths(compressedPaths)
            // start upload
            if (imageFiles.size > 0) {
                val parts = mutableListOf<MultipartBody.Part>()
                for (file in imageFiles) {
                    try {
                        // Each part is named "files" and carries its cache key, which keeps the
                        // parts in the same order as the empty slots in uploadedPairs.
                        val part = CacheUtils.createPart(file.second, "files", file.first)
                        parts.add(part)
                    } catch (e: NullPointerException) {
                        // A part that fails to build ends the run with -1.
                        Log.e(TAG, "TencentFaceSwapTask::Error! fun->requestFaceDriven params error, finish")
                        reportError(-1, "internal error!")
                        return@launch
                    }
                }
                if (parts.isEmpty()) {
                    Log.e(TAG, "TencentFaceSwapTask::Error! fun->requestFaceDriven params error, finish")
                    reportError(-1, "internal error!")
                    return@launch
                }

                // The status change, the listener calls and the upload request all happen under
                // the lock. A concurrent release therefore cannot clear the lists partway through.
                synchronized(compressedImages) {
                    if (status == Terminated) return@launch
                    status = Uploading
                    stateListener?.invoke(status, this@TencentPhotoFaceSwapTask)
                    taskListener?.let {
                        it.onImagePaths(srcImagesPath, compressedImages.map { it.absolutePath })
                        it.onEvent("AIface_loadingPage_upload", null)
                    }
                    mService.uploadFaceImage(mContext, parts)
                }
            } else {
                synchronized(compressedImages) {
                    if (status == Terminated) return@launch
                    status = InFusion
                    stateListener?.invoke(status, this@TencentPhotoFaceSwapTask)

                    taskListener?.onResultPaths(
                        srcImagesPath, compressedImages.map { it.absolutePath }, uploadedPairs.map { it.second }
                    )

                    mService.requestFaceSwap(mContext, projectId!!, modelId!!,
                        buildFaceData(templateId!!, uploadedPairs.map { it.second }), finalGender)
                }
            }
        }
    }

    /**
     * Pairs each comma-separated template id with the URL at the same position, and passes that
     * URL as both image fields. There must be at least as many URLs as ids. For example, "t1,t2"
     * with [u1,u2] gives FaceData(u1,t1,u1) and FaceData(u2,t2,u2).
     */
    private fun buildFaceData(templateId: String, uploadImages: List<String>): List<FaceData> {
        val datas = mutableListOf<FaceData>()
        for ((i, id) in templateId.split(",").withIndex()) {
            datas.add(FaceData(uploadImages[i], id, uploadImages[i]))
        }
        return datas
    }

    private fun downloadVideo(url: String) {
        Log.d(TAG, "TencentFaceSwapTask::download video url=$url")
        // The file name is the current time in milliseconds with a .jpg suffix. It is joined to
        // the saveDir that start trimmed.
        val destFilePath = "${System.currentTimeMillis()}.jpg"
        val savePath = "$saveDir${File.separator}$destFilePath"
        status = Downloading
        stateListener?.invoke(status, this)

        downloader!!.download(url, savePath, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            // Maps the download's 0-100 onto the range left after the swap. For example, with
            // progress 40 at the swap result, a download at 50 gives 40 + 50*60/100 = 70.
            override fun onProgress(progress: Int) {
                currentProgress = this@TencentPhotoFaceSwapTask.progress +
                    progress * (100 - this@TencentPhotoFaceSwapTask.progress) / 100f
                taskListener?.onUpdateProgress(currentProgress)
            }

            // A null path goes through onDownloadFailure and ends with -9. A real path is stored
            // in resultPath before onFinish, and the task is then released.
            override fun onFinish(path: String?) {
                if (path != null) {
                    Log.d(TAG, "TencentFaceSwapTask::download save path=$path")
                    status = Finished
                    stateListener?.invoke(status, this@TencentPhotoFaceSwapTask)

                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onDownloadComplete(path)
                    resultPath = path
                    taskListener?.onFinish()
                    release()
                } else {
                    onDownloadFailure(-9, "save failed!")
                }
            }

            // The code argument is ignored, and every download failure is reported as -9.
            override fun onDownloadFailure(code: Int, msg: String?) {
                val cause = msg ?: "Unknown"
                Log.e(TAG, "TencentFaceSwapTask::Error! fun->downloadVideo, download video failure, msg=$cause")
                reportError(-9, cause)
            }
        })
    }

    /**
     * Each code, -6 included, calls onFailure and then release. That order matters, because
     * release sets taskListener to null.
     */
    fun reportError(code: Int, msg: String?) {
        when(code) {
            -6 -> {
                taskListener?.onFailure(code, msg)
                release()
            }
            else -> {
                taskListener?.onFailure(code, msg)
                release()
            }
        }
    }
}
