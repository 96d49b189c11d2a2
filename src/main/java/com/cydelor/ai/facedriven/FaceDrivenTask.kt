/*
 * Runs one face-driven animation job against a remote service. A source image is checked and
 * compressed, then either matched to an earlier uploaded URL or uploaded; the job is submitted and
 * polled until the server reports a final status, and the result may be downloaded and unpacked
 * before an on-device encoder blends the image into an MP4. The class both calls FaceDrivenServer
 * and receives its answers, so each network step is started in one method and continued in the
 * matching response or failure override. A single integer state guards re-entry and is reported
 * through stateCallback, while a Handler drives a simulated-progress timer and a polling timer
 * that are cleared when the task finishes. configure must run before startFaceDriven or resumeJob,
 * and startEncode only blends once a downloaded result exists.
 */
package com.cydelor.ai.facedriven

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.*
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.constants.CloudErrorCode
import com.cydelor.ai.constants.JobStatus
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.faceanimtool.encoder.AnimateBlendConfig
import com.cydelor.faceanimtool.encoder.AnimateBlendEncoder
import com.cydelor.faceanimtool.encoder.AnimateBlendListener
import com.cydelor.faceanimtool.encoder.WatermarkParam
import ib.CacheUtils
import listener.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import java.io.File
import java.net.SocketTimeoutException

/**
 * The state values this class writes rise in order: 1 prepared, 2 uploading, 3 image URL known, 4
 * job submitted, 5 downloading, 6 downloaded, 7 stopped and 8 finished. Checks such as state >= 4
 * and state < 7 rely on that order.
 */
class FaceDrivenTask(private val context: Context) : BaseTask(context), FaceDrivenCallback {

    companion object {
        private const val TAG = "FaceDrivenTask"

        // 进度刷新消息
        private const val MSG_PROGRESS = 100

        // 轮询任务结果消息
        private const val MSG_RESULT = 101
    }

    /**
     * Assigned only in configure; as a lateinit field, any use before configure throws.
     */
    private lateinit var service: FaceDrivenServer
    /**
     * Encoder for the current blend; a new startBlend releases the old one, and both success and
     * error release and clear it.
     */
    private var blendEncoder: AnimateBlendEncoder? = null
    /**
     * Estimated job length in milliseconds; 0 means no estimate yet, which onSubmitResponse uses
     * to decide whether to start simulated progress.
     */
    private var duration: Long = 0

    /**
     * Receives every state change with this task, on whatever thread made it, including the IO
     * coroutine in startFaceDriven.
     */
    var stateCallback: ((Int, FaceDrivenTask) -> Unit)? = null

    /**
     * progressCap is 90 when results are downloaded, leaving the last 10 percent to download
     * progress, and 95 otherwise.
     */
    fun configure(
        service: FaceDrivenServer,
        projectId: String,
        modelId: String,
        templateId: String,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?
    ) {
        this.service = service
        setProjectId(projectId)
        setModelId(modelId)
        setTemplateId(templateId)
        setAutoDownload(autoDownload)
        setDownloader(downloader)
        progressCap = if (autoDownload) 90 else 95
        setSaveDir(saveDir)
    }

    /**
     * Code -6 means a result query timed out. The poll is retried one second later at most twice,
     * and each valid result response resets retryCount, so a third timeout in a row fails. Every
     * other code stops both timers and finishes. onError runs before finishTask because finishTask
     * drops the listener.
     */
    fun failWithCode(code: Int, msg: String?) {
        if (code == -6) {
            // 超时需再轮询2次
            if (retryCount < 2) {
                handler.removeMessages(MSG_RESULT)
                handler.sendEmptyMessageDelayed(MSG_RESULT, 1000)
                retryCount++
            } else {
                handler.removeMessages(MSG_PROGRESS)
                handler.removeMessages(MSG_RESULT)
                listener?.onError(code, msg)
                finishTask()
            }
        } else {
            handler.removeMessages(MSG_PROGRESS)
            handler.removeMessages(MSG_RESULT)
            listener?.onError(code, msg)
            finishTask()
        }
    }

    /**
     * Set only once the download succeeds; startEncode refuses to blend while it is null.
     */
    private var videoResult: FaceDrivenOutput? = null
    /**
     * Path of the file actually uploaded, either the compressed image or a cached substitute.
     * startBlend uses it as the face image.
     */
    private var blendImagePath: String? = null

    /**
     * 开始换脸合成
     * @param srcImagePath 用户选择的图片路径
     * @param fromLocal 是否为本地选择图（相册或者最近一张）
     */
    fun startFaceDriven(
        srcImagePath: String,
        fromLocal: Boolean,
        imageWidth: Int = 1280,
        imageHeight: Int = 1280,
        imageSize: Long = 1048576L
    ) {
        // A state above 0 means a run is already under way or over, so repeated calls do nothing.
        if (state > 0) {
            return
        }
        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                this.failWithCode(-1, "invalid parameter")
                return
            }
            // A trailing separator is dropped because startBlend joins saveDir, File.separator and
            // the file name; "/out/" becomes "/out".
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        val srcFile = File(srcImagePath)
        // A missing source file or any empty id fails with -1 before any background work starts.
        if (!srcFile.exists() || TextUtils.isEmpty(projectId)
            || TextUtils.isEmpty(modelId) || TextUtils.isEmpty(templateId)
        ) {
            this.failWithCode(-1, "invalid parameter")
            return
        }

        this.isFromLocal = fromLocal
        getImagePaths().clear()
        getImagePaths().add(srcImagePath)

        // Routes all service answers to this task until finishTask detaches it.
        service.setCallback(this)

        CoroutineScope(Dispatchers.IO).launch {
            // 预处理检测，异步
            var imageFile = srcFile
            var path = srcImagePath
            // Each resource item must accept the current path, or the run fails with -5. An item's
            // converted path replaces it only when that path is non-empty, differs and exists on
            // disk, and later items then see the converted path.
            for (it in getResourceItems()) {
                if (it.exists(path)) {
                    val convertPath = it.convert(path)
                    if (!TextUtils.isEmpty(convertPath)) {
                        if (convertPath != path) {
                            if (File(convertPath!!).exists()) {
                                path = convertPath
                            }
                        }
                    }
                } else {
                    this@FaceDrivenTask.failWithCode(-5, "file does not exist!")
                    return@launch
                }
            }
            if (path != srcImagePath) {
                imageFile = File(path)
            }

            // 进入准备状态
            state = 1
            stateCallback?.invoke(state, this@FaceDrivenTask)
            listener?.onPrepared()
            // If the task was finished meanwhile, for example from within onPrepared, the state is
            // 8 and the coroutine stops before compressing.
            if (state == 8) {
                return@launch
            }

            if (!imageFile.exists()) {
                this@FaceDrivenTask.failWithCode(-1, "file does not exist!")
                return@launch
            }

            // Output is bounded by the caller's width, height and byte limit, which default to
            // 1280 by 1280 and 1048576 bytes, and is requested as JPEG.
            val compressedFile = Compressor.compress(context, imageFile) {
                resize(imageWidth, imageHeight)
                format(Bitmap.CompressFormat.JPEG)
                maxSize(imageSize)
            }
            // Checked again because the task may have been finished while compression ran.
            if (state == 8) {
                return@launch
            }

            // The listener may offer a substitute for the compressed file. Its first entry is used
            // only if it names an existing file; otherwise the compressed file is uploaded.
            val cachePaths = listener?.checkCache(listOf(compressedFile.absolutePath))
            var finalFile: File? = null
            if (!cachePaths.isNullOrEmpty() && !TextUtils.isEmpty(cachePaths[0])) {
                finalFile = File(cachePaths[0])
                if (!finalFile.exists()) {
                    finalFile = null
                }
            }
            if (null == finalFile) {
                finalFile = compressedFile
            }
            Log.d(
                TAG,
                "final upload path=${finalFile!!.absolutePath},size=${finalFile!!.length()}"
            )

            blendImagePath = finalFile.absolutePath
            // The key is a content hash of the final file plus a suffix, so the same image in a
            // later run finds the same uploaded URL.
            cacheKey = CacheUtils.md5(finalFile.absoluteFile)
            cacheKey += "_driven"
            val cacheData: BaseModel.CacheData? =
                CacheUtils.load(context, cacheKey, BaseModel.CacheData::class.java)
            // 已上传图片的地址缓存12小时
            val isExpired = cacheData == null
                    || System.currentTimeMillis() - cacheData.t >= 43200000L
                    || TextUtils.isEmpty(cacheData.url)
            // A fresh entry skips the upload. The state jumps to 3 and the cached URL is submitted
            // directly, as onUploadResponse does after a real upload.
            if (!isExpired) {
                state = 3
                stateCallback?.invoke(state, this@FaceDrivenTask)
                listener?.onUploadSuccess(
                    getImagePaths(),
                    listOf(finalFile.absolutePath),
                    listOf(cacheData!!.url)
                )
                service.submit(
                    context,
                    projectId!!,
                    modelId!!,
                    templateId!!,
                    cacheData!!.url,
                    if (isFromLocal) 1 else 0
                )
            } else {
                // A stale or incomplete entry is removed before the upload that will replace it.
                cacheData?.let {
                    CacheUtils.remove(context, cacheKey)
                }
                // The upload part is named after the cache key. A missing part or key fails with
                // -1.
                val part: MultipartBody.Part? =
                    CacheUtils.createPart(finalFile.absolutePath, "files", cacheKey.toString())
                if (part == null || cacheKey == null) {
                    Log.e(
                        TAG,
                        "FaceDrivenTask::Error! fun->requestFaceDriven params error, finish"
                    )
                    this@FaceDrivenTask.failWithCode(-1, "internal error!")
                    return@launch
                }

                // The upload result arrives later through onUploadResponse or onUploadFailure.
                state = 2
                stateCallback?.invoke(state, this@FaceDrivenTask)
                listener?.onUploadStart(getImagePaths(), listOf(finalFile.absolutePath))
                service.uploadFaceImage(part)
            }
        }
    }

    /**
     * Set per run in startFaceDriven; onUploadResponse saves the returned URL under it.
     */
    private var cacheKey: String? = null

    /**
     * Socket timeouts report -4 and other upload errors report -2. Neither goes through the -6
     * retry path.
     */
    override fun onUploadFailure(throwable: Throwable) {
        Log.e(TAG, "FaceDrivenTask::Error! fun->requestFaceDrivenFailure, throwable = $throwable")
        if (throwable is SocketTimeoutException) {
            failWithCode(-4, "timeout")
        } else {
            failWithCode(-2, throwable.message ?: "Unknown")
        }
    }

    /**
     * Socket timeouts report -4 and any other request error reports -3, both ending the task.
     */
    override fun onRequestFailure(throwable: Throwable) {
        Log.e(TAG, "FaceDrivenTask::Error! fun->requestFaceDrivenFailure, throwable = $throwable")
        if (throwable is SocketTimeoutException) {
            failWithCode(-4, "timeout")
        } else {
            failWithCode(-3, throwable.message ?: "Unknown")
        }
    }

    /**
     * Mapped to -6 so failWithCode retries the poll up to twice before giving up.
     */
    override fun onResultFailure(throwable: Throwable) {
        val cause = throwable.message ?: "Unknown"
        Log.e(TAG, "FaceDrivenTask::getFaceDrivenResultFailure, cause=$cause")
        failWithCode(-6, cause)
    }

    // 提交换脸任务结果
    override fun onSubmitResponse(response: FaceDrivenResponse<JobRequest>) {
        // A submit answer that arrives once the state is 4 or higher is ignored.
        if (state >= 4) {
            return
        }
        if (!response.isSuccess || response.isEmpty) {
            // The no-face code clears every pending message and fails with -5. Any other failure
            // fails with -3 and includes the job id if the response has one.
            if (response.code == CloudErrorCode.NO_FACE_DETECTED.code) {
                Log.e(
                    TAG,
                    "FaceDrivenTask::Error! fun->requestFaceDrivenSuccess, body.c=1011, msg=${response.message}"
                )
                handler.removeCallbacksAndMessages(null)
                listener?.trackEvent("AIface_106_loadingPage_no_face_server")
                failWithCode(-5, "body.c=1011, msg=${response.message}")
            } else {
                val cause = "code=${response.code}, jobId=${response.data?.jobId}, msg=${response.message}"
                Log.e(
                    TAG,
                    "FaceDrivenTask::Error! fun->requestFaceDrivenSuccess, cause=$cause"
                )
                failWithCode(-3, cause)
            }
            return
        }

        // The job id is what runPollTick, stopTask and a later resumeJob rely on.
        jobId = response.data!!.jobId
        state = 4
        stateCallback?.invoke(state, this)

        listener?.onSubmit(this)

        // 开始查询
        val duration = response.data!!.duration // 输入视频时长，s
        // In this block `duration` is the response value in seconds and `this.duration` is the
        // field in milliseconds; a response of 10 gives 10000.
        if (this.duration == 0L) {
            // 未返回时长时按15秒预估
            setDuration(
                if (duration > 0) {
                    duration * 1000L
                } else {
                    15000L
                }
            )
            // Integer division makes progress, rising 0.2 per tick, reach progressCap in about the
            // estimated time. For example 15000 / 90 / 5 = 33 ms, and 450 ticks of 33 ms take
            // about 14.9 s.
            handler.sendEmptyMessageDelayed(MSG_PROGRESS, this.duration / progressCap / 5)

            // 预估时长的一半时间处开始轮询任务结果
            handler.sendEmptyMessageDelayed(MSG_RESULT, this.duration / 2)
        } else {
            // With an estimate already set there is no simulated progress, only a poll after one
            // sixth of the duration but never under 3 s. For example 15000 ms gives 3000 and 30000
            // ms gives 5000.
            val waitTime = (this.duration / 6).coerceAtLeast(3000)
            handler.sendEmptyMessageDelayed(MSG_RESULT, waitTime)
        }
    }

    // 上传图片结果
    override fun onUploadResponse(response: FaceDrivenResponse<MutableList<String>>) {
        // A failure or an empty list fails with -2, the same code as a transport error during
        // upload.
        if (!response.isSuccess || response.isEmpty) {
            val cause = "code=${response.code}, msg=${response.message}"
            Log.e(
                TAG,
                "FaceDrivenTask::Error! fun->uploadFaceImageSuccess, cause= $cause"
            )
            failWithCode(-2, cause)
            return
        }

        // Only the first returned URL is used.
        val url = response.data!![0]
        state = 3
        stateCallback?.invoke(state, this)
        if (blendImagePath != null) {
            listener?.onUploadSuccess(getImagePaths(), listOf(blendImagePath!!), listOf(url))
        }

        service.submit(
            context,
            projectId!!,
            modelId!!,
            templateId!!,
            url,
            if (isFromLocal) 1 else 0
        )
        // The URL is cached with the current time after submit is sent, so a later run with the
        // same image inside the expiry window skips the upload.
        if (!TextUtils.isEmpty(cacheKey)) {
            CacheUtils.save(
                context,
                cacheKey!!,
                BaseModel.CacheData(url, cacheKey!!, System.currentTimeMillis())
            )
        }
    }

    // 查询AI状态结果
    override fun onResultResponse(response: FaceDrivenResponse<FaceDrivenOutput>) {
        if (!response.isSuccess || response.isEmpty) {
            // TIMEOUT_RETRY goes through the -6 retry path. The no-face and face-angle codes are
            // passed through unchanged, and everything else reports -8.
            if (response.code == CloudErrorCode.TIMEOUT_RETRY.code) {
                val cause = "code=${response.code}, msg=${response.message}"
                Log.e(
                    TAG,
                    "FaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$cause"
                )
                failWithCode(-6, cause)
            } else if (response.code == CloudErrorCode.NO_FACE_DETECTED.code ||
                response.code == CloudErrorCode.FACE_ANGLE_ERROR.code
            ) {
                failWithCode(response.code, "picture need reselect")
            } else {
                val cause = "code=${response.code}, msg=${response.message}"
                Log.e(
                    TAG,
                    "FaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$cause"
                )
                failWithCode(-8, cause)
            }
            return
        }

        // A valid response ends a timeout streak, so the next timeout again gets two retries.
        retryCount = 0
        // A server duration in seconds replaces the estimate, which also changes later poll
        // intervals.
        if (response.data!!.duration > 0) {
            this.setDuration(response.data!!.duration * 1000L)
        }
        val cause = "c=200, status=${response.data?.status}, msg=${response.message}"
        val status = response.data?.status
        when (status) {
            JobStatus.SUCCESS.state -> {
                // Simulated progress stops here. Its current value becomes the base that download
                // progress scales from.
                handler.removeMessages(MSG_PROGRESS)
                baseProgress = progress
                Log.d(TAG, "FaceDrivenTask::getFaceDrivenResultSuccess output = ${response.data}")

                listener?.onResult(response.data!!.resultUrl)
                // Without auto download the result URL ends the job: progress jumps to 100 and the
                // task finishes.
                if (isAutoDownload) {
                    this.downloadVideo(response.data!!)
                } else {
                    progress = 100F
                    listener?.onProgress(progress)
                    listener?.onFinish()
                    finishTask()
                }
            }
            JobStatus.FAILED.state -> {
                Log.e(
                    TAG,
                    "FaceDrivenTask::Error! fun->getFaceDrivenResultSuccess, cause=$cause"
                )
                // 失败或取消，终止任务不需要调用cancel
                handler.removeCallbacksAndMessages(null)
                failWithCode(-5, cause)
            }
            JobStatus.CANCELED.state -> {
                // 已取消，同失败，终止任务不需要调用cancel
                finishTask()
            }
            else -> {
                Log.d(
                    TAG,
                    "FaceDrivenTask::getFaceDrivenResultSuccess, result = $cause"
                )
                // For a job still running, any queued poll is removed first so only one stays
                // pending. The next poll waits one sixth of the duration, at least 3000 ms.
                handler.removeMessages(MSG_RESULT)
                val waitTime = (this@FaceDrivenTask.duration / 6).coerceAtLeast(3000)
                handler.sendEmptyMessageDelayed(MSG_RESULT, waitTime)
            }
        }
    }

    // 下载视频
    private fun downloadVideo(output: FaceDrivenOutput) {
        // Audio and video download side by side, and whichever finishes last reports the outcome.
        // The two flags mark completion, failure keeps the latest error, and a missing audio URL
        // counts as already finished.
        Log.d(TAG, "FaceDrivenTask::download video url=$output")

        state = 5
        stateCallback?.invoke(state, this)
        var audioFinished = output.audioUrl == null
        var videoFinished = false
        var failure: String? = null
        if (output.audioUrl != null) {
            // Audio is stored in filesDir/animate under the last segment of its URL and reused
            // without a download if already present.
            val fileName = output.audioUrl!!.split("/").last()
            val audioPath = "${context.filesDir.absolutePath}/animate/$fileName"
            if (!File(audioPath).exists()) {
                getDownloader()!!.download(
                    output.audioUrl!!,
                    audioPath,
                    object : DownloadListener {
                        override fun onStart() {
                        }

                        override fun onProgress(progress: Int) {
                        }

                        override fun onFinish(path: String?) {
                            path?.let {
                                Log.d(TAG, "FaceDrivenTask::download audio path=${path}")
                                audioFinished = true
                                output.setLocalPath(path)
                                if (videoFinished) {
                                    if (failure != null) {
                                        this@FaceDrivenTask.onDownloadFailure(failure)
                                    } else {
                                        this@FaceDrivenTask.onVideoDownloaded(output)
                                    }
                                }
                            } ?: run {
                                // A finish without a path goes to this listener's own failure
                                // method, which counts as an audio failure.
                                onDownloadFailure(-9, "audio failed!")
                            }
                        }

                        override fun onDownloadFailure(code: Int, msg: String?) {
                            audioFinished = true
                            failure = msg ?: "Unknown"
                            if (videoFinished) {
                                this@FaceDrivenTask.onDownloadFailure(msg)
                            }
                        }
                    }
                )
            } else {
                // An existing file is an immediate audio finish. The video download has not
                // started at this point, so its callback completes the task.
                audioFinished = true
                output.setLocalPath(audioPath)
                if (videoFinished) {
                    this@FaceDrivenTask.onVideoDownloaded(output)
                }
            }
        }
        // Each archive gets a name from the template id and the current time in cacheDir/animate,
        // so runs do not overwrite each other.
        var fileName = "${templateId}_${System.currentTimeMillis()}.zip"
        val videoPath = "${context.cacheDir.absolutePath}/animate/$fileName"
        getDownloader()!!.download(
            output.videoUrl!!,
            videoPath,
            object : DownloadListener {
                override fun onStart() {
                    listener?.onStart(output.videoUrl!!)
                }

                override fun onProgress(prog: Int) {
                    // Download progress fills the range from baseProgress to 100. With a base of
                    // 60 and 50 percent downloaded, progress is 60 + 40 * 50 / 100 = 80.
                    progress = baseProgress + (100 - baseProgress) * prog / 100f
                    listener?.onProgress(progress)
                }

                override fun onFinish(path: String?) {
                    path?.let {
                        Log.d(TAG, "FaceDrivenTask::download video path=${path}")
                        val file = File(it)
                        // The archive is unpacked beside itself, and each resource item is pointed
                        // at its file in that folder. A failed unzip is reported as a download failure.
                        val success =
                            CacheUtils.unzip(it, file.parent + '/')
                        Log.d(TAG, "FaceDrivenTask::unpackZip result = $success")
                        if (success != true) {
                            onDownloadFailure(-9, "unzip failed!")
                            return@let
                        }
                        output.resourceItems?.forEach {
                            it.setPath(file.parent + "/" + it.getName())
                        }

                        // videoFinished is set here only after a successful unzip; an unzip
                        // failure goes through the failure path instead.
                        videoFinished = true
                        if (audioFinished) {
                            if (failure != null) {
                                this@FaceDrivenTask.onDownloadFailure(failure)
                            } else {
                                this@FaceDrivenTask.onVideoDownloaded(output)
                            }
                        }
                    } ?: run {
                        onDownloadFailure(-9, "video failed!")
                    }
                }

                // Marks the video as done but failed, so the audio callback, if it finishes later,
                // reports this error.
                override fun onDownloadFailure(code: Int, msg: String?) {
                    videoFinished = true
                    failure = msg ?: "Unknown"
                    if (audioFinished) {
                        this@FaceDrivenTask.onDownloadFailure(msg)
                    }
                }
            }
        )
    }

    /**
     * Stores the result for startEncode, then reports 100 percent and finishes. The listener calls
     * come first because finishTask drops the listener.
     */
    private fun onVideoDownloaded(output: FaceDrivenOutput) {
        videoResult = output
        state = 6
        stateCallback?.invoke(state, this@FaceDrivenTask)
        setProgress(100f)
        listener?.onProgress(progress)
        listener?.onMessage("")
        listener?.onFinish()
        finishTask()
    }

    /**
     * Every download or unzip failure ends the task with -9 and the latest message.
     */
    private fun onDownloadFailure(msg: String?) {
        val error = msg ?: "Unknown"
        Log.e(
            TAG,
            "FaceDrivenTask::Error! fun->downloadVideo, download video failure, msg=$error"
        )
        this.failWithCode(-9, error)
    }

    /**
     * The task finishes whatever the cancel answer says; success only changes the log line.
     */
    override fun onCancelResponse(response: FaceDrivenResponse<Boolean>) {
        if (!response.isSuccess || response.isEmpty) {
            Log.d(TAG, "FaceDrivenTask::cancelFaceDriven，response = $response")
        } else {
            Log.d(TAG, "FaceDrivenTask::cancel succeed!")
        }
        this.finishTask()
    }

    override fun onCancelFailure(throwable: Throwable) {
        val cause = throwable.message ?: "Unknown"
        Log.e(
            TAG,
            "FaceDrivenTask::Error! fun->cancelFaceDrivenFailure, cause=$cause"
        )
        // failWithCode already finishes with -10, so the finishTask call after it returns at once
        // because the state is 8.
        this.failWithCode(-10, cause)
        this.finishTask()
    }

    override fun onRequestPrepared(aiFaceRequestParam: AiFaceRequestParam) {

    }

    // 合成视频，成功后保存输出文件路径
    fun startEncode(
        encodeListener: EncodeListener,
        blendImage: String?,
        param: WatermarkParam?
    ) {
        // 换脸已合成输出
        if (videoResult != null) {
            // A known uploaded image is used directly. Otherwise the caller's blendImage is
            // compressed with the default upload limits, and the blend then starts on the main
            // thread.
            if (!blendImagePath.isNullOrEmpty()) {
                this.startBlend(encodeListener, param)
                return
            }
            blendImage?.let {
                if (File(it).exists()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val blendFile = File(it)
                        val compressedFile = Compressor.compress(context, blendFile) {
                            resize(1280, 1280)
                            format(Bitmap.CompressFormat.JPEG)
                            maxSize(1048576L)
                        }
                        blendImagePath = compressedFile.absolutePath
                        if (blendImagePath.isNullOrEmpty()) {
                            // Reported from the IO thread, unlike startBlend, which is switched to
                            // Main.
                            encodeListener.onError(-1, "blend image invalid")
                        } else {
                            withContext(Dispatchers.Main) {
                                this@FaceDrivenTask.startBlend(encodeListener, param)
                            }
                        }
                    }
                    return
                }
            }
            // 缺少输入图
            encodeListener.onError(-1, "blend image invalid")
            return
        }
        // Without a downloaded result there is nothing to blend.
        encodeListener.onError(-1, "blend result invalid")
    }

    private fun startBlend(encodeListener: EncodeListener, param: WatermarkParam?) {
        // Requires both videoResult and blendImagePath. The output goes to saveDir, a separator
        // and a timestamp with .mp4, which is why a trailing separator on saveDir is removed
        // earlier.
        val output = videoResult!!
        val outFile =
            "${System.currentTimeMillis()}.mp4"
        val outPath = "$saveDir${File.separator}$outFile"
        val config = AnimateBlendConfig(
            blendImagePath!!,
            output.videos,
            output.audioUrl,
            outPath
        )
        Log.d(TAG, "startBlend: config = $config")
        // 创建编码器
        blendEncoder?.release()
        // Success and error both release and clear the encoder; only success records the output
        // path on the task.
        blendEncoder = AnimateBlendEncoder(context).apply {
            setWatermark(param)
            setConfig(config)
            listener = object : AnimateBlendListener {
                override fun onSuccess() {
                    encodeListener.onSuccess(outPath)
                    this@FaceDrivenTask.setOutputPath(outPath)
                    blendEncoder?.release()
                    blendEncoder = null
                }

                override fun onError(code: Int, errorMsg: String) {
                    encodeListener.onError(code, errorMsg)
                    blendEncoder?.release()
                    blendEncoder = null
                }

                override fun onProgressUpdate(progress: Float, current: Int, total: Int) {
                    encodeListener.onProgressUpdate(progress, current, total)
                }
            }
            start()
        }
    }

    override fun stopTask() {
        // The server-side cancel is sent only once a job id exists. Its response or failure then
        // finishes the task. Without a job id the task is finished at once.
        if (jobId != null && projectId != null && modelId != null) {
            service.cancel(context, jobId!!, projectId!!, modelId!!)
        } else if (jobId == null) {
            finishTask()
        }
        handler.removeCallbacksAndMessages(null)
        // A finished task stays at 8. With no job id, finishTask has just set 8, so the state is
        // not lowered to 7.
        if (state < 7) {
            state = 7
            stateCallback?.invoke(state, this)
        }
        // Also halts a blend that is still encoding.
        blendEncoder?.stop()
    }

    override fun resumeJob(jobId: String, progress: Float) {
        // Resuming only works on an untouched task. It restores the job id and goes straight to
        // state 4 with an immediate query, skipping upload and submit.
        if (state != 0) {
            return
        }
        if (TextUtils.isEmpty(jobId)) {
            this.failWithCode(-1, "invalid parameter")
            return
        }
        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                this.failWithCode(-1, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        this.jobId = jobId
        service.setCallback(this)
        state = 4
        // The answer arrives in onResultResponse, which schedules any further polls.
        service.queryJob(context, jobId)
    }

    override fun getTaskType(): Int {
        return 2
    }

    /**
     * Progress at the moment the job succeeded; download progress is scaled from it.
     */
    private var baseProgress: Float = 0f
    /**
     * Upper limit for simulated progress, set by configure.
     */
    private var progressCap: Int = 90

    private var pendingResultTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null

    // 为 true 时消息不立即处理，而是暂存为待执行任务
    private var deferred = false

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_PROGRESS -> {
                // While deferred, a message stores a pending runnable instead of running. A newer
                // message of the same kind overwrites the older one, so at most one of each is
                // kept.
                if (deferred) {
                    pendingProgressTask = Runnable {
                        this@FaceDrivenTask.runProgressTick()
                    }
                    return
                }
                runProgressTick()
            }

            MSG_RESULT -> {
                if (deferred) {
                    pendingResultTask = Runnable {
                        this@FaceDrivenTask.runPollTick()
                    }
                    return
                }
                runPollTick()
            }
        }
    }

    override fun finishTask() {
        // The early return makes repeated calls harmless. Clearing timers, pending runnables, the
        // service callback and the listener means later responses no longer reach the caller.
        if (state == 8) {
            return
        }
        handler.removeCallbacksAndMessages(null)
        pendingResultTask = null
        pendingProgressTask = null

        service.setCallback(null)
        // 结束任务，清理状态；
        listener = null
        state = 8
        stateCallback?.invoke(state, this@FaceDrivenTask)
    }

    /**
     * Every change to the estimate is also passed to the listener.
     */
    private fun setDuration(value: Long) {
        duration = value
        listener?.onDuration(value)
    }

    /**
     * Re-posts itself while progress is below progressCap, so the final tick can end just past the
     * cap.
     */
    private fun runProgressTick() {
        progress += 0.2f
        listener?.onProgress(progress)
        if (progress < progressCap) {
            handler.sendEmptyMessageDelayed(MSG_PROGRESS, duration / progressCap / 5)
        }
    }

    // 查询AI任务结果
    private fun runPollTick() {
        // Without a job id no query is sent, and polling stops, because only a result response
        // schedules the next tick.
        if (jobId != null) {
            service.queryJob(context, jobId!!)
        }
    }
}
