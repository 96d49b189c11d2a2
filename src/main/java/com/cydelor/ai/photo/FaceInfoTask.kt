/*
 * Compresses a set of local images, uploads the ones that have no recent upload URL, and then asks
 * the service for face info using one URL per image. start checks the input and runs the work on
 * an IO coroutine. Fresh uploads come back through uploadFaceImageSuccess, which fills the empty
 * URL slots and then calls getFaceInfo, just as start does when every URL is already cached.
 * mSrcImagesPath, mCompressedImages and fusionResults are parallel lists that share one index per
 * image. Progress goes to progressListener after each updateState call (1 compress, 2 upload, 3
 * queue, 7 cancel, 8 reset), and every failure goes through handleError, which either schedules a
 * retry or reports the error and calls reset.
 */
package com.cydelor.ai.photo

import com.cydelor.ai.base.*
import listener.*
import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import ib.CacheUtils
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheCompressData
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * The task is its own AiPhotoCallback: start registers it with mService, so the service's upload,
 * picture-detect and face-info callbacks come back into the overrides below.
 */
class FaceInfoTask(private val mContext: Context) : BaseTask(mContext), AiPhotoCallback {
    private lateinit var mService: AiPhotoServer
    private var state: Int = 0

    /**
     * Total time in milliseconds that onProgressTick spreads its steps over; it is divided by
     * maxProgress and by 5 to get the delay of each tick.
     */
    private var progressDuration: Long = 95_000

    private var startTime: Long = 0

    /**
     * Progress value at which onProgressTick stops rescheduling itself; configure raises it from
     * 90 to 95.
     */
    private var maxProgress = 90
    private var progressListener: ((Int, FaceInfoTask) -> Unit)? = null
    private var paused = false
    /**
     * While paused, handleMessage stores the due tick here instead of running it; reset drops both
     * stored tasks.
     */
    private var pendingPollTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null
    /**
     * Ten minutes (600,000 ms) counted from startTime; a 101 message that arrives later cancels
     * the task and fails it with 32900.
     */
    private val timeoutMs: Long = 10 * 60 * 1000

    /**
     * One Triple per compressed image, in the same order: the cache key (file MD5 plus "_fusion"),
     * the uploaded URL or "" while the upload is still pending, and a flag that every add in this
     * class sets to true. URLs from an upload are matched to slots by position only.
     */
    private val fusionResults =
        mutableListOf<Triple<String, String, Boolean>>()


    override fun getTaskType(): Int {
        return 7
    }

    /**
     * Must run before start, because start and the callbacks use mService, which is lateinit and
     * throws if it has not been set.
     */
    fun configure(service: AiPhotoServer, templateId: String?,
                  params: HashMap<String, String>,
                  userid: String,
                  signKey: String,
                  userLevel: Int,
                  token: String) {
        this.mService = service
        this.params = params
        this.templateId = templateId
        this.userId = userid
        this.userLevel = userLevel
        this.maxProgress =
            95
        this.signKey = signKey
        this.token = token
    }

    fun setProgressListener(listener: ((Int, FaceInfoTask) -> Unit)?) {
        progressListener = listener
    }

    /**
     * Returns at once if status is above 0. It fails with 31802 for a null or empty path list and
     * with 31500 if any path is not an existing file, before any state is touched.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        if (status > 0) {
            return
        }
        val paths = aiFaceRequestParam.imagePaths
        if (null == paths || paths.isEmpty()) {
            handleError(31802, "invalid parameter")
            return
        }

        // 检测图片是否存在
        for (path in paths) {
            val file = File(path)
            if (!file.exists()) {
                handleError(31500, "invalid parameter")
                return
            }
        }

        isReady = false
        // startTime is the base for the timeout check on message 101.
        startTime = System.currentTimeMillis()
        mSrcImagesPath.clear()
        mSrcImagesPath.addAll(paths)

        // Registered before any request is sent, so the upload and face-info results reach this
        // task.
        mService.setListener(this)
        mCompressedImages.clear()
        // start returns right away; results arrive later through listener, progressListener and
        // the service callbacks.
        CoroutineScope(Dispatchers.IO).launch {
            // Each slot starts as the original file and is replaced below by a cached or freshly
            // compressed file.
            for (i in mSrcImagesPath.indices) {
                mCompressedImages.add(File(mSrcImagesPath[i]))
            }

            // ib、「开始压缩」状态
            updateState(1)
            //ic、通知状态变化
            progressListener?.invoke(status, this@FaceInfoTask)
            // id、开始压缩
            listener?.onCompressStart()

            // 检测状态
            if (status == 8) return@launch
//            ie、执行压缩命令
            for (i in mCompressedImages.indices) {
                if (!FileUtils.exists(mCompressedImages[i])) {
                    handleError(31600, "file does not exist!")
                    return@launch
                }
                // The compression cache is keyed by getStringMd5 of the source path string, so a
                // lookup depends on the path and not on the file's content.
                val cache = CacheUtils.getCache(
                    mContext,
                    CacheUtils.getStringMd5(
                        mSrcImagesPath[i]
                    ), CacheCompressData::class.java
                )

                // These branches only log; whether the cached copy is used is decided below.
                if (cache != null) {
                    Logger2.log(TAG, " compress has cache:" + cache.path + ",md5:" + CacheUtils.getStringMd5(mSrcImagesPath[i]))
                    val file = File(cache.path)
                    if (file.exists()) {
                        Logger2.log(TAG, " compress file is exists：" + cache.path)
                    } else {
                        Logger2.log(TAG, " compress file not found：" + cache.path)
                    }
                } else {
                    Logger2.log(TAG, " compress no cache:,md5:" + CacheUtils.getStringMd5(mSrcImagesPath[i]))
                }

                // A cached compressed file is reused only if the entry is under 12 hours old
                // (43,200,000 ms), has a non-empty path, and the file still exists. For example,
                // an entry written 13 hours ago is removed and the image is compressed again.
                if (cache != null && System.currentTimeMillis() - cache.t < 12L * 60 * 60 * 1000 && !TextUtils.isEmpty(
                        cache.path
                    ) && File(cache.path).exists()
                ) {
                    Logger2.log(TAG, "find compress image")
                    mCompressedImages[i] = File(cache.path)
                } else {
                    if (cache != null) {
                        Logger2.log(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(
                            mContext,
                            CacheUtils.getStringMd5(
                                mSrcImagesPath[i]
                            )
                        )
                    }
                    val file = mCompressedImages[i]
                    // Compresses to the requested width, height and quality as JPEG, then records
                    // the result with the current time so a later run within 12 hours can reuse
                    // it.
                    mCompressedImages[i] = Compressor.compress(mContext, file) {
                        setSize(aiFaceRequestParam.getWidth(), aiFaceRequestParam.getHeight())
                        setFormat(Bitmap.CompressFormat.JPEG)
                        setQuality(aiFaceRequestParam.getQuality())
                    }
                    CacheUtils.putCache(
                        mContext,
                        CacheUtils.getStringMd5(mSrcImagesPath[i]),
                        CacheCompressData(mCompressedImages[i].getAbsolutePath(), CacheUtils.getStringMd5(mSrcImagesPath[i]), System.currentTimeMillis())
                    )
                    Logger2.log(TAG, " compress add image path:" + mCompressedImages[i].getAbsolutePath() + ",md5:" + CacheUtils.getStringMd5(mSrcImagesPath[i]))
                }
            }

                // 检测状态
            if (status == 7 || status == 8) return@launch

            // The listener may substitute a path for each compressed image. Only entries that are
            // non-empty and point to an existing file replace the slot at the same index.
            val mappedPaths =
                listener?.resolveCachedPaths(mCompressedImages.map { it.absolutePath })
            if (mappedPaths != null) {
                for (index in mappedPaths.indices) {
                    if (!TextUtils.isEmpty(mappedPaths[index])) {
                        val file = File(mappedPaths[index])
                        if (file.exists()) {
                            mCompressedImages[index] = file
                        }
                    }
                }
            }

            val pendingUploads = mutableListOf<Pair<String, String>>()
            for (file in mCompressedImages) {
                // The upload cache is keyed by the compressed file's content MD5 plus "_fusion",
                // unlike the path-based compression key above.
                val md5 = CacheUtils.getFileMd5(file) + "_fusion"
                val cacheData = CacheUtils.getCache(
                    mContext,
                    md5,
                    CacheData::class.java
                )

                // The same 12-hour rule applies. A hit adds its URL. A miss queues the file for
                // upload and adds an empty placeholder in the same position, which
                // uploadFaceImageSuccess fills later.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 12L * 60 * 60 * 1000 && !TextUtils.isEmpty(
                        cacheData.url
                    )
                ) {
                    fusionResults.add(Triple(md5, cacheData.url, true))
                } else {
                    if (cacheData != null) {
                        CacheUtils.removeCache(mContext, md5)
                    }
                    pendingUploads.add(Pair(md5, file.absolutePath))
                    fusionResults.add(Triple(md5, "", true))
                }
            }

            // Upload happens only when at least one image lacks a valid cached URL; otherwise the
            // task goes straight to the queue stage.
            if (pendingUploads.size > 0) {
                val parts: MutableList<MultipartBody.Part> = mutableListOf()
                for (pair in pendingUploads) {
                    // An image whose part cannot be built fails the task with 31700, so no URL
                    // can be matched to the wrong image.
                    try {
                        val part: MultipartBody.Part = CacheUtils.buildPart(pair.second, "files", pair.first)
                        parts.add(part)
                    } catch (e: NullPointerException) {
                        handleError(31700, "internal error!")
                        return@launch
                    }
                }

                if (parts.isEmpty()) {
                    Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceInfo params error, finish")
                    handleError(31700, "internal error!")
                    return@launch
                }

                // 2️⃣ 上传阶段开始
                updateState(2)
                // ic、通知状态变化
                progressListener?.invoke(status, this@FaceInfoTask)

                this@FaceInfoTask.listener?.onUploading(mSrcImagesPath, mCompressedImages.map { it.absolutePath })
                this@FaceInfoTask.listener?.trackEvent("AIface_loadingPage_upload")
                // The result comes back in uploadFaceImageSuccess or uploadFaceImageFailure.
                mService.uploadImages(mContext, templateId, token, parts)
            } else {
                // 3️⃣ 排队阶段开始
                updateState(3)
                // ic、通知状态变化
                progressListener?.invoke(status, this@FaceInfoTask)

                listener?.onTasksUpdated(
                    mSrcImagesPath,
                    mCompressedImages.map { it.absolutePath },
                    this@FaceInfoTask.fusionResults.map { it.second })

                // Every URL is already known here. templateId and token must be non-null, because
                // the !! operator throws otherwise.
                mService.getFaceInfo(mContext, templateId!!, this@FaceInfoTask.fusionResults.map { it.second }, token!!)
            }
        }
    }

    /**
     * Empty overrides like this one only satisfy AiPhotoCallback. The task acts only on the upload
     * callbacks, onPictureDetectTask and onAiPhotoResultFailure.
     */
    override fun onFaceKeyTaskSuccess(response: Response<FaceKeyTaskBean>?) {
    }

    override fun onCustomModelSuccess(response: Response<CustomModelResponse>?) {

    }

    override fun onCustomModelFailure(throwable: Throwable?) {
    }

    override fun onCustomModelStatus(response: Response<CustomModelResponse>?) {
    }

    override fun onRequestAiPhotoFailure(throwable: Throwable?) {
    }

    override fun onAiPhotoResultReceived(result: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultConfirmed(result: Response<AiPhotoResult>?) {
    }

    fun onAiPhotoResultConfirmedFailure(throwable: Throwable?) {
    }

    override fun onGetAiPhotoResultSuccess(createModelResult: Response<CreateModelResultList>?) {
    }

    override fun onPollRetry(throwable: Throwable?) {
    }

    fun updateJobProgress(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    fun onCreateModelSuccess(response: Response<CreateModelResult>?) {
    }

    override fun onCreateModelFailure(throwable: Throwable?) {
    }


    override fun onCreateModelListFailure(throwable: Throwable?) {
    }

    override fun onFaceKeyResultSuccess(response: Response<FaceKeyResultBean?>?) {
    }

    /**
     * When c is 200 and d is non-empty, each returned URL fills the next empty slot in order and
     * is cached under that slot's key with the current time. For example, slots [u0, "", ""] and
     * d=[u1, u2] become [u0, u1, u2]. Any extra URLs find no empty slot and are skipped.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            val list = body.d
            if (body.c == 200 && !list.isNullOrEmpty()) {
                for (url in list) {
                    for (i in fusionResults.indices) {
                        if (TextUtils.isEmpty(fusionResults[i].second)) {
                            val md5 = fusionResults[i].first
                            fusionResults[i] = Triple(md5, url, true)
                            CacheUtils.putCache(
                                mContext,
                                md5,
                                CacheData(url, md5, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }

                // 3️⃣ 排队阶段开始
                updateState(3)
                // ic、通知状态变化
                progressListener?.invoke(status, this@FaceInfoTask)

                listener?.onTasksUpdated(
                    mSrcImagesPath,
                    mCompressedImages.map { it.absolutePath },
                    fusionResults.map { it.second })
                mService.getFaceInfo(mContext, templateId!!, fusionResults.map { it.second }, token!!)
            } else {
                // Server-side failure: the reported code is c plus 120000, so c=500 becomes 120500
                // (3120500 in handleError's reason map).
                val detail = if (list == null) {
                    "code=${body.c}, body.d(url)=null, msg=${body.m}"
                } else {
                    "code=${body.c}, msg=${body.m}"
                }
                // 上传失败
                listener?.reportEvent("AIface_loadingPage_upload_failed", detail)

                Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $detail")
                handleError(body.c + 120000, detail)
            }
        } else {
            // Transport-level failure with no usable body. The code is the HTTP code plus 110000,
            // so a 404 becomes 110404; a null response gives 110000.
            val cause = when {
                response == null -> "response=null"
                response.body() == null -> "body=null, code=${response.code()}, msg=${response.message()}"
                else -> "code=${response.code()}, msg=${response.message()}"
            }
            // 上传失败
            listener?.reportEvent("AIface_loadingPage_upload_failed", cause)

            Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, case=$cause")
            handleError(
                (response?.code() ?: 0) + 110000,
                cause
            )
        }
    }

    fun onUploadImageFailure(throwable: Throwable?) {
    }

    override fun onPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
    }

    override fun onPictureDetectFailure(throwable: Throwable?) {
    }

    fun onGetAiPhotoTaskFailure(throwable: Throwable?) {
    }

    /**
     * On c 200, d is passed on and must be non-null because of !!. Any other outcome uses code
     * 5000, which handleError may retry.
     */
    override fun onPictureDetectTask(response: Response<com.cydelor.ai.makeupTask.PictureDetectResponse>?) {
        val body = response?.body()
        if (null != body && body.c == 200) {
            listener?.onPictureDetected(body.d!!)
        } else {
            handleError(5000, body?.m ?: "")
        }
    }

    /**
     * A failed face-info request maps to 5000, the only code that handleError retries.
     */
    override fun onAiPhotoResultFailure(throwable: Throwable?) {
        val message = throwable?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getFaceInfoFailure, cause=$message")
        handleError(5000, message)
    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceInfoFailure, throwable = $throwable")

        // The code and message come from the base class's buildErrorInfo, seeded with 100000.
        val errorInfo = buildErrorInfo(100000, throwable)
        handleError(errorInfo.code, errorInfo.message)
    }

    fun getProgressListener(): ((Int, FaceInfoTask) -> Unit)? {
        return progressListener
    }

    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onCancelFailure(throwable: Throwable?) {
    }

    override fun onCancelSuccess(response: Response<CancelResponse>?) {
    }

    /**
     * All pending handler messages (progress ticks and retries) are dropped first. The state moves
     * to 7 only from below 7, so cancelling an already cancelled or reset task sends no new
     * notification.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)

        // 上传中或等待中
        if (status < 7) {
            // 更新状态 「取消」
            updateState(7)
            // ic、通知状态变化
            progressListener?.invoke(status, this@FaceInfoTask)
        }
    }


    /**
     * Message 100 drives the progress ticks; message 101 is the delayed retry that handleError
     * schedules.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {

            // Past timeoutMs since start, the task cancels and fails with 32900. Otherwise it runs
            // onIdleTick now, or holds it while paused.
            101 ->
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    // 轮询生成超时
                    cancel()
                    handleError(
                        32900, "timeout"
                    )
                } else {
                    if (paused) {
                        pendingPollTask = Runnable { onIdleTick() }
                    } else {
                        onIdleTick()
                    }
                }

            100 -> {
                if (paused) {
                    pendingProgressTask = Runnable { onProgressTick() }
                } else {
                    onProgressTick()
                }
            }
        }
    }

    private fun onIdleTick() {
    }

    /**
     * Each tick adds 0.2 and reschedules while progress is below maxProgress. With 95,000 ms and
     * maxProgress 95, the delay is 95000/95/5 = 200 ms, so progress grows by 1 per second and
     * reaches 95 after 475 ticks, about 95 s.
     */
    private fun onProgressTick() {
        progress += 0.2f
        listener?.onProgress(progress)
        if (progress < maxProgress) {
            handler.sendEmptyMessageDelayed(
                100, progressDuration / maxProgress / 5
            )
        }
    }

    /**
     * Finishing and resetting are the same operation.
     */
    override fun finishTask() = reset()

    fun reset() {
        // The status 8 guard makes repeated resets, including the one handleError triggers, do
        // nothing after the first.
        if (status == 8) return

        handler.removeCallbacksAndMessages(null)
        pendingPollTask = null
        pendingProgressTask = null

        // Detaching from the service stops late responses from reaching this task after the reset.
        mService.setListener(null)
        requestId = null

        // 更新状态 「图片重置」
        updateState(8)

        // The listener is notified before the lists are cleared.
        progressListener?.invoke(status, this@FaceInfoTask)

        fusionResults.clear()
        mCompressedImages.clear()

        startTime = 0
        retryCount = 0
        state = 0
    }

    /**
     * The reason code in the map is offset by 3000000, so 31500 becomes 3031500.
     */
    private fun handleError(code: Int, message: String?) {
        val map = hashMapOf<String, String>()
        map["reason"] = (3000000 + code).toString()
        map["errorMsg"] = message + ""
        // A 5000 error is retried at most twice while canRetry holds. Any earlier pending 101 is
        // replaced by one due in 1 s. For example, with attempts already at 2, a third 5000 goes
        // to onError and reset.
        if (code == 5000 && attempts < 2 && canRetry) {
            // 延时重试
            handler.removeMessages(101)
            handler.sendEmptyMessageDelayed(101, 1000)
            attempts++
        } else {
            // Any non-retried error stops both timers before reporting, so no tick or retry fires
            // after the reset.
            handler.removeMessages(100)
            handler.removeMessages(101)
            listener?.onError(code, message)
            reset()
        }
    }

    companion object {
        private const val TAG = "CheckPhotoTask"
    }
}
