/*
 * Runs a face-key job: it compresses a set of local photos, uploads those the server has no recent
 * URL for, asks the server to start a face-key task with the resulting URLs, then polls for the
 * result while a Handler timer advances a simulated progress value. start() launches an IO
 * coroutine that fills compressedImages and uploadResults and ends by calling either
 * uploadFaceImage or requestFaceKeyTask. The AiPhotoCallback methods take over from there, each
 * moving status forward and scheduling Handler messages that handleMessage turns into
 * advanceProgress and requestResult calls. Every failure ends in handleUploadError, which may
 * retry a result query or report the failure and call release(). release() sets status 8 and
 * clears the shared lists under the compressedImages lock that the coroutine also takes.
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
import com.cydelor.ai.makeupTask.PictureDetectResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.StringResponse
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.ai.photo.PictureDetectResponse as PhotoPictureDetectResponse

import ib.CacheUtils

import kb.AiPhotoStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MultipartBody

import retrofit2.Response

import java.io.File

/**
 * In the shown code, status only moves forward: 1 after the input list is built, 2 while
 * uploading, 3 when the face-key request is sent, 4 once a job id is known, 7 on cancel and 8
 * after release. Several methods use these values as guards, so the order of these assignments
 * matters.
 */
class FaceKeyTaskV2(mContext: Context) : BaseTask(mContext), AiPhotoCallback {

    companion object {
        private const val TAG = "CheckPhotoTask"
        /**
         * Handler message ids. MSG_GET_PROGRESS drives advanceProgress ticks, and MSG_GET_RESULT
         * drives result queries and the timeout check. Each is removed by id when one loop must
         * stop without the other.
         */
        private const val MSG_GET_PROGRESS = 100
        private const val MSG_GET_RESULT = 101
    }

    private val mContext = mContext
    /**
     * Called with the new status and this task on every status change, including 7 from cancel()
     * and 8 from release(). For the status 2 and 3 steps and in release() it runs while the
     * compressedImages lock is held.
     */
    var progressListener: ((Int, FaceKeyTaskV2) -> Unit)? = null
    /**
     * Assigned only in configure(); start() and every callback read it.
     */
    private lateinit var mService: AiPhotoServer

    /**
     * Only ever reset to 0, by release().
     */
    private var taskPos = 0
    private var taskNum = 0
    /**
     * Ceiling for the simulated progress. advanceProgress stops rescheduling once currentProgress
     * reaches it, and configure() raises it from 90 to 95. The jump to 100 happens only when a
     * success reply arrives.
     */
    private var maxProgress = 90
    /**
     * Stays 0 until the first job id arrives. onFaceKeyTaskResponse then sets it to 3000 ms, and
     * that value spaces result polls and, divided down, progress ticks.
     */
    private var pollIntervalInMills = 0L
    /**
     * Set when the job id is accepted; handleMessage measures the polling timeout from here, not
     * from start().
     */
    private var pollStartTimeInMills = 0L
    /**
     * While true, handleMessage parks due work in uploadTask or progressTask instead of running
     * it; release() drops both runnables.
     */
    private var isPaused = false
    private var uploadTask: Runnable? = null
    private var progressTask: Runnable? = null

    /**
     * Snapshot of currentProgress taken on a success reply, just before progress is forced to 100.
     */
    private var perProgress = 0f
    /**
     * Polling limit of 600000 ms (10 minutes), counted from pollStartTimeInMills.
     */
    private val timeout = 600000L
    private var isCacheSavePhotos = true
    /**
     * Built in compressedImages order, one entry per image. Each entry holds either a cached URL
     * or an empty string that uploadFaceImageSuccess fills later.
     */
    private val uploadResults = mutableListOf<Triple<String, String, Boolean>>() // CacheKey, NetUrl, Success
    /**
     * Stored by start() so uploadFaceImageSuccess can send the same server params. When it is
     * null, the params from configure() are used.
     */
    private var requestParam: AiFaceRequestParam? = null

    override fun getTaskType(): Int {
        return 7
    }

    fun setProgress(jobId: String, updateProgress: Float) {
        TODO("Not yet implemented")
    }

    /**
     * Overwrites the inherited params, templateId, user and credential fields, and raises
     * maxProgress to 95. Calling it again replaces all of them, including the service used by
     * later requests.
     */
    fun configure(
        service: AiPhotoServer,
        templateId: String?,
        params: HashMap<String, String>,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String
    ) {
        mService = service
        this.params = params
        this.templateId = templateId
        userId = userid
        this.userLevel = userLevel
        maxProgress = 95
        this.signKey = signKey
        this.token = token
    }

    /**
     * Runs the same compress-and-upload pipeline as start(), but takes the target size and file
     * limit as arguments instead of from an AiFaceRequestParam. When every image is already
     * uploaded, it calls mService.getFaceInfo rather than requestFaceKeyTask. Unlike start(), it
     * validates no input, does not register the callback or clear compressedImages, and its last
     * locked block stops only on status 8, not on 7.
     */
    private fun getFaceInfo(srcPaths: List<String>, width: Int, height: Int, maxFileSize: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            // release() clears the lists under the compressedImages lock and may run on another
            // thread, so each stretch here that touches them (or the status) takes that lock and
            // ends once the status is 8.
            synchronized(compressedImages) {
                if (status == 8) return@launch
                for (i in 0..srcPaths.size - 1) {
                    compressedImages.add(File(srcPaths[i]))
                }
                status = 1
            }
            // Reported outside the lock, so release() can run in between; the status check after
            // the listener call catches that before any compression starts.
            progressListener?.invoke(status, this@FaceKeyTaskV2)
            taskListener?.onUploadStart()
            if (status == 8) return@launch

            for (i in 0..compressedImages.size - 1) {
                val image = synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages[i]
                }
                if (!FileUtils.isFileExist(image)) {
                    handleUploadError(31600, "file does not exist!")
                    return@launch
                }

                // 获取缓存图片数据
                val cacheData = CacheUtils.getCache(
                    mContext,
                    CacheUtils.getStringMd5(srcPaths[i]),
                    BaseModel.CacheCompressData::class.java
                )
                if (cacheData != null) {
                    Logger2.debug(
                        TAG,
                        " compress has cache:" + cacheData.path + ",md5:" + CacheUtils.getStringMd5(srcPaths[i])
                    )
                    if (File(cacheData.path).exists()) {
                        Logger2.debug(TAG, " compress file is exists\uff1a${cacheData.path}")
                    } else {
                        Logger2.debug(TAG, " compress file not found\uff1a${cacheData.path}")
                    }
                } else {
                    Logger2.debug(TAG, " compress no cache:,md5:${CacheUtils.getStringMd5(srcPaths[i])}")
                }

                // Same reuse rule as in start(): the entry must be under 43200000 ms old, have a
                // non-empty path and point to an existing file.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L && !TextUtils.isEmpty(
                        cacheData.path
                    ) && File(cacheData.path).exists()
                ) {
                    Logger2.debug(TAG, "find compress image")
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = File(cacheData.path)
                    }
                } else {
                    if (null != cacheData) {
                        Logger2.debug(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(srcPaths[i]))
                    }

                    val compressedImage = Compressor.compress(mContext, image) {
                        setSize(width, height)
                        setFormat(Bitmap.CompressFormat.JPEG)
                        setMaxSize(maxFileSize)
                    }
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = compressedImage
                    }
                    CacheUtils.putCache(
                        mContext, CacheUtils.getStringMd5(srcPaths[i]),
                        BaseModel.CacheCompressData(
                            compressedImage.absolutePath,
                            CacheUtils.getStringMd5(srcPaths[i]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.debug(
                        TAG,
                        " compress add image path:" + compressedImage.absolutePath + ",md5:" +
                                CacheUtils.getStringMd5(srcPaths[i])
                    )
                }
            }

            synchronized(compressedImages) {
                if (status == 8) return@launch

                val changedImages = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
                changedImages?.forEachIndexed { index, newPath ->
                    if (!TextUtils.isEmpty(newPath)) {
                        File(newPath).run {
                            if (exists()) {
                                compressedImages[index] = this
                            }
                        }
                    }
                }

                val imagesPath = ArrayList<Pair<String, String>>()
                compressedImages.forEach { img ->
                    val cacheKey = "${CacheUtils.getFileMd5(img)}_fusion"
                    val cache = CacheUtils.getCache(mContext, cacheKey, BaseModel.CacheData::class.java)
                    if (null != cache && System.currentTimeMillis() - cache.t < 43200000L && !TextUtils.isEmpty(cache.url)) {
                        uploadResults.add(Triple(cacheKey, cache.url, true))
                    } else {
                        if (null != cache) {
                            CacheUtils.removeCache(mContext, cacheKey)
                        }
                        imagesPath.add(Pair(cacheKey, img.absolutePath))
                        uploadResults.add(Triple(cacheKey, "", true))
                    }
                }

                if (imagesPath.size > 0) {
                    // 需要上传
                    val multiparts = mutableListOf<MultipartBody.Part>()
                    imagesPath.forEach {
                        try {
                            val multiPartFile = CacheUtils.createMultiPartFile(it.second, "files", it.first)
                            multiparts.add(multiPartFile)
                        } catch (e: NullPointerException) {
                        }
                    }
                    if (multiparts.isEmpty()) {
                        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKey params error, finish")
                        handleUploadError(31700, "internal error!")
                        return@launch
                    }
                    status = 2
                    progressListener?.invoke(status, this@FaceKeyTaskV2)
                    taskListener?.onImagePaths(srcPaths, compressedImages.map { it.absolutePath })
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    mService.uploadFaceImage(mContext, userId, templateId, multiparts)
                } else {
                    // 缓存命中，直接以新的图片生成Key
                    status = 3
                    progressListener?.invoke(status, this@FaceKeyTaskV2)
                    taskListener?.onResultPaths(
                        srcPaths,
                        compressedImages.map { it.absolutePath },
                        uploadResults.map { it.second })
                    // Every URL came from the cache, so no upload happens and the face-info
                    // request goes out with the URLs in uploadResults order.
                    mService.getFaceInfo(mContext, userId, uploadResults.map { it.second }, templateId)
                }
            }
        }
    }

    /**
     * Works only from status 0 or lower, so a second call while a job runs, or after release(),
     * does nothing. A validation failure goes through handleUploadError, which releases the task,
     * so that task cannot be started again.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        if (status > 0) {
            return
        }
        val paths = aiFaceRequestParam.imagePaths
        val serverCustom = aiFaceRequestParam.params
        if (paths.isNullOrEmpty() || serverCustom.isNullOrEmpty()) {
            handleUploadError(31802, "invalid parameter")
            return
        }
        var isFileExists = true
        paths.forEach {
            val file = File(it)
            if (!file.exists()) {
                isFileExists = false
            }
        }
        if (!isFileExists) {
            handleUploadError(31500, "invalid parameter")
            return
        }
        isCacheSavePhotos = false
        requestParam = aiFaceRequestParam
        // srcPaths keeps the caller's original paths for the whole job; compressed or replacement
        // files go only into compressedImages.
        srcPaths.clear()
        srcPaths.addAll(aiFaceRequestParam.imagePaths!!)

        // Registered before any request is sent, so service replies reach the callbacks below.
        mService.setCallback(this)
        // Emptied here so that index i in the coroutine's list matches srcPaths[i].
        compressedImages.clear()
        CoroutineScope(Dispatchers.IO).launch {
            // release() clears the lists under the compressedImages lock and may run on another
            // thread, so each stretch here that touches them (or the status) takes that lock and
            // ends once the status is 8.
            synchronized(compressedImages) {
                if (status == 8) return@launch
                for (i in 0..srcPaths.size - 1) {
                    compressedImages.add(File(srcPaths[i]))
                }
                status = 1
            }
            // Reported outside the lock, so release() can run in between; the status check after
            // the listener call catches that before any compression starts.
            progressListener?.invoke(status, this@FaceKeyTaskV2)
            taskListener?.onUploadStart()
            if (status == 8) return@launch

            // Index i lines up compressedImages with srcPaths and, later, with uploadResults; each
            // slot is replaced in place, never inserted or removed. The lock is held only for
            // short reads and writes, not during compression, so release() is not blocked by the
            // slow work.
            for (i in 0..compressedImages.size - 1) {
                val image = synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages[i]
                }
                // Files were checked in start(), but one can vanish before the coroutine reaches
                // it. The error releases the whole task, abandoning every image, including ones
                // already compressed.
                if (!FileUtils.isFileExist(image)) {
                    handleUploadError(31600, "file does not exist!")
                    return@launch
                }

                // 获取缓存图片数据
                var cacheData: BaseModel.CacheCompressData? = null
                // The compression cache is keyed by the MD5 of the source path string, not of the
                // file contents.
                cacheData = CacheUtils.getCache(
                    mContext,
                    CacheUtils.getStringMd5(srcPaths[i]),
                    BaseModel.CacheCompressData::class.java
                )
                // These branches only log; the reuse decision is made in the next condition.
                if (cacheData != null) {
                    Logger2.debug(
                        TAG,
                        " compress has cache:" + cacheData.path + ",md5:" + CacheUtils.getStringMd5(srcPaths[i])
                    )
                    if (File(cacheData.path).exists()) {
                        Logger2.debug(TAG, " compress file is exists\uff1a${cacheData.path}")
                    } else {
                        Logger2.debug(TAG, " compress file not found\uff1a${cacheData.path}")
                    }
                } else {
                    Logger2.debug(TAG, " compress no cache:,md5:${CacheUtils.getStringMd5(srcPaths[i])}")
                }

                // A cached compressed copy is reused when it is younger than 43200000 ms (12
                // hours), has a non-empty path and its file still exists. Example: an entry
                // written 5 hours ago whose file is present is reused. One written 13 hours ago is
                // removed, and the image is compressed again.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L && !TextUtils.isEmpty(
                        cacheData.path
                    ) && File(cacheData.path).exists()
                ) {
                    Logger2.debug(TAG, "find compress image")
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = File(cacheData.path)
                    }
                } else {
                    // A stale or broken entry is removed so the fresh entry written after
                    // compression replaces it.
                    if (null != cacheData) {
                        Logger2.debug(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(srcPaths[i]))
                    }

                    // Compresses to JPEG with the request's width, height and maxFileSize. The
                    // output path is then cached under the same path key with the current time,
                    // which starts a new 12-hour window.
                    val compressedImage = Compressor.compress(mContext, image) {
                        setSize(aiFaceRequestParam.width, aiFaceRequestParam.height)
                        setFormat(Bitmap.CompressFormat.JPEG)
                        setMaxSize(aiFaceRequestParam.maxFileSize)
                    }

                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = compressedImage
                    }
                    CacheUtils.putCache(
                        mContext, CacheUtils.getStringMd5(srcPaths[i]),
                        BaseModel.CacheCompressData(
                            compressedImage.absolutePath,
                            CacheUtils.getStringMd5(srcPaths[i]),
                            System.currentTimeMillis()
                        )
                    )
                    Logger2.debug(
                        TAG,
                        " compress add image path:" + compressedImage.absolutePath + ",md5:" +
                                CacheUtils.getStringMd5(srcPaths[i])
                    )
                }
            }

            // release() may run while the coroutine is working on IO, for example from a failure
            // callback. Once the status is 7 (cancelled) or 8, the pipeline stops before invoking any further
            // callbacks or network calls.
            synchronized(compressedImages) {
                if (status >= 7) return@launch

                // 结果图片缓存Key = 压缩后的输入图片Key + "_fusion"
                var exmChangedUpdataFile = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })

                exmChangedUpdataFile?.forEachIndexed { index, newPath ->
                    if (!TextUtils.isEmpty(newPath)) {
                        File(newPath).run {
                            if (exists()) {
                                compressedImages[index] = this
                            }
                        }
                    }
                }

                val imagesPath = ArrayList<Pair<String, String>>()
                // Each final file is hashed by content. A cached URL younger than 12 hours goes
                // straight into uploadResults; otherwise the file is queued for upload with an
                // empty placeholder at the same index. Example: three files where only the second
                // has a fresh URL give [(k1,""),(k2,url2),(k3,"")] and two upload parts.
                compressedImages.forEach { img ->
                    val cacheKey = "${CacheUtils.getFileMd5(img)}_fusion"

                    val cache =
                        CacheUtils.getCache(mContext, cacheKey, BaseModel.CacheData::class.java)

                    if (null != cache && System.currentTimeMillis() - cache.t < 43200000L && !TextUtils.isEmpty(cache.url)) {
                        uploadResults.add(Triple(cacheKey, cache.url, true))
                    } else {
                        if (null != cache) {
                            CacheUtils.removeCache(mContext, cacheKey)
                        }
                        imagesPath.add(Pair(cacheKey, img.absolutePath))
                        uploadResults.add(Triple(cacheKey, "", true))
                    }
                }

                if (imagesPath.size > 0) {
                    // 需要上传
                    val multiparts = mutableListOf<MultipartBody.Part>()
                    imagesPath.forEach {
                        try {
                            val multiPartFile = CacheUtils.createMultiPartFile(
                                it.second,
                                "files",
                                it.first
                            )
                            multiparts.add(multiPartFile)
                        } catch (e: NullPointerException) {
                        }

                    }
                    // If no multipart part could be built for any queued file, the task fails with
                    // 31700 before anything is sent.
                    if (multiparts.isEmpty()) {
                        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKey params error, finish")
                        handleUploadError(31700, "internal error!")
                        return@launch
                    }
                    // Status 2 means the upload is in flight. The coroutine ends here, and
                    // uploadFaceImageSuccess or uploadFaceImageFailure continues the job.
                    status = 2
                    progressListener?.invoke(status, this@FaceKeyTaskV2)
                    taskListener?.onImagePaths(
                        srcPaths,
                        compressedImages.map { it.absolutePath }
                    )
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    mService.uploadFaceImage(
                        mContext,
                        userId,
                        templateId,
                        multiparts
                    )
                } else {
                    // 缓存命中，直接以新的图片生成Key
                    status = 3
                    progressListener?.invoke(status, this@FaceKeyTaskV2)
                    taskListener?.onResultPaths(srcPaths, compressedImages.map { it.absolutePath }, uploadResults.map { it.second })
                    // Every URL came from the cache, so the upload step is skipped and the
                    // face-key task is requested directly, with the URLs in uploadResults order.
                    mService.requestFaceKeyTask(
                        mContext,
                        userId,
                        templateId,
                        uploadResults.map { it.second },
                        aiFaceRequestParam.params
                    )
                }
            }
        }
    }

    /**
     * Success needs body code 200 and a non-empty URL list. Each returned URL is written into an
     * empty slot of uploadResults, and it is also cached under that slot's file key with the
     * current time.
     */
    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        if (response?.body() != null) {
            val body = response.body()!!
            if (200 == body.c && !body.d.isEmpty()) {
                // URLs fill empty slots in order, so the n-th URL goes to the n-th uploaded file.
                // Example: slots [(k1,""),(k2,u),(k3,"")] and d = [a, b] give
                // [(k1,a),(k2,u),(k3,b)]. Extra URLs find no empty slot and are dropped, and
                // missing ones leave empty strings that are still sent below.
                for (url in body.d) {
                    for (i in 0..uploadResults.size - 1) {
                        if (TextUtils.isEmpty(uploadResults[i].second)) {
                            val cacheKey = uploadResults[i].first
                            uploadResults[i] = Triple(cacheKey, url, true)
                            CacheUtils.putCache(
                                mContext, cacheKey,
                                BaseModel.CacheData(url, cacheKey, System.currentTimeMillis())
                            )
                            break
                        }
                    }
                }
                status = 3
                progressListener?.invoke(status, this@FaceKeyTaskV2)
                taskListener?.onResultPaths(srcPaths, compressedImages.map { it.absolutePath }, uploadResults.map { it.second })
                mService.requestFaceKeyTask(
                    mContext,
                    userId,
                    templateId,
                    uploadResults.map { it.second },
                    requestParam?.params ?: params
                )
            } else {
                val responseLog: String = if (body.d == null) {
                    "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", responseLog)

                Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, cause= $responseLog")
                // Server error codes are offset by 120000, so body code 500 reaches
                // handleUploadError as 120500.
                handleUploadError(body.c + 120000, responseLog)
            }
        } else {
            // HTTP-level failures are offset by 110000, and code stays 0 when there is no response
            // at all. Example: a 404 with no body gives 110404, and a null response gives 110000.
            var code = 0
            val responseLog: String = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                code = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", responseLog)

            Log.e(TAG, "CheckPhotoTask::Error! fun->uploadFaceImageSuccess, case=$responseLog")
            handleUploadError(code + 110000, responseLog)
        }
    }

    override fun uploadFaceImageFailure(t: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeyFailure, throwable = $t")
        // Base 100000 marks upload transport errors; face-key request transport errors use 200000
        // below.
        val error = getErrorInfo(100000, t)
        handleUploadError(error.code, error.message)
    }

    override fun onFaceKeyTaskResponse(response: Response<FaceKeyTaskBean>?) {
        // Ignores replies once status is 4 or higher, so a late or repeated reply after polling
        // began, cancel() or release() has no effect.
        if (status >= 4) return
        if (response?.body() != null) {
            val body = response.body()!!
            if (body.c == 200 && !TextUtils.isEmpty(body.d)) {
                pollStartTimeInMills = System.currentTimeMillis()
                jobId = body.d
                if (null != jobId) {
                    async = true
                    status = 4
                    progressListener?.invoke(status, this@FaceKeyTaskV2)

                    taskListener?.onUploadComplete(this@FaceKeyTaskV2)
                    // On the first job id, this sets the 3000 ms interval, reports it, and starts
                    // both the progress ticker and the result poll one interval later. If the
                    // interval is already set, only a result poll is queued.
                    if (0L == pollIntervalInMills) {
                        pollIntervalInMills = 3000
                        taskListener?.onWaitTimeChange(pollIntervalInMills)
                        handler.sendEmptyMessageDelayed(MSG_GET_PROGRESS, pollIntervalInMills)
                        handler.sendEmptyMessageDelayed(MSG_GET_RESULT, pollIntervalInMills)
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_GET_RESULT, pollIntervalInMills)
                    }
                }

            } else {
                val responseLog: String = if (body.d == null) {
                    "code=" + body.c + ", jobId=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", jobId=" + body.d + ", msg=" + body.m
                }
                Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeySuccess, cause=$responseLog")
                // Body codes are offset by 220000; HTTP-level failures below use 210000, or 0 when
                // there is no response.
                handleUploadError(body.c + 220000, responseLog)
            }
        } else {
            var code = 0
            val responseLog: String = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                code = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeySuccess, case=$responseLog")
            handleUploadError(code + 210000, responseLog)
        }
    }

    override fun onFaceKeyTaskFailure(throwable: Throwable?) {
        Log.e(TAG, "CheckPhotoTask::Error! fun->requestFaceKeyFailure, throwable = $throwable")
        val error = getErrorInfo(200000, throwable)
        handleUploadError(error.code, error.message)
    }

    /**
     * Callbacks with empty bodies ignore their events for this task.
     */
    override fun onStringResponse(response: Response<StringResponse>?) {
    }

    override fun onStringFailure(throwable: Throwable?) {
    }

    override fun onAiPhotoResultFetched(response: Response<AiPhotoResult>?) {
    }

    override fun onAiPhotoResultFailure(throwable: Throwable?) {
    }

    /**
     * Handles one poll reply. A 200 reply with data resets retryCount, and then the task status
     * decides the outcome. Success builds the result and finishes; failure, close and overtime end
     * the job with 323000 or 323100; any other status queues the next poll one interval later. A
     * non-200 reply fails with body code plus 320000, and a missing response or body fails with
     * 5000, which handleUploadError may retry.
     */
    override fun onFaceKeyResultResponse(response: Response<FaceKeyResultBeanV2>?) {
        if (response?.body() != null) {
            val body = response.body()!!
            if (body.c == 200 && null != body.d) {
                retryCount = 0

                val result = "c=200, status=" + body.d.status + ", msg=" + body.m
                when (body.d.status) {
                    AiPhotoStatus.success -> {
                        // Only progress ticks are removed here; release() below clears every
                        // remaining message.
                        handler.removeMessages(MSG_GET_PROGRESS)
                        perProgress = currentProgress
                        Log.d(TAG, "CheckPhotoTask::getAiPhotoResultSuccess loraId = $body.d[0].loraId")

                        // 成功，解析数据
                        val d = body.d

                        val resultList = ArrayList<AiPhotoCheckBeanV2>()
                        // One entry per source path, paired by index with uploadResults, which was
                        // built in the same order. Every image starts out marked as successful.
                        srcPaths.forEachIndexed { index, s ->
                            val photo = AiPhotoCheckBeanV2(s, uploadResults[index].second, true)
                            resultList.add(photo)
                        }
                        // An image is marked failed when its uploaded URL equals an errPic
                        // originImageUrl, and it takes that entry's errCode. Example: URLs [a, b,
                        // c] with errPic [(b, e1)] mark only the second image failed, with
                        // errorCode e1.
                        for (i in 0 until uploadResults.size) {
                            d.errPic?.forEach { ep ->
                                if (ep.originImageUrl == resultList[i].url) {
                                    resultList[i].isSuccess = false
                                    resultList[i].errorCode = ep.errCode
                                }
                            }
                        }

                        // The result is delivered before progress jumps to 100, onFinish runs and
                        // release() clears the lists and listener. A null roopImage or gender is
                        // passed as an empty string.
                        taskListener?.onCheckResult(
                            AiPhotoCheckResultV2(
                                resultList,
                                body.d.roopImage ?: "",
                                body.d.gender ?: "",
                                body.d.roopImageName,
                                body.d.roopImageLocation
                            )
                        )
                        currentProgress = 100F
                        taskListener?.onUpdateProgress(currentProgress)
                        taskListener?.onFinish()
                        release()
                    }
                    AiPhotoStatus.failure -> {
                        Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$result")
                        // Both loops are stopped before the error is reported.
                        handler.removeCallbacksAndMessages(null)
                        handleUploadError(323000, body.d.reason)
                    }
                    AiPhotoStatus.close, AiPhotoStatus.overtime -> {
                        Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$result")
                        handler.removeCallbacksAndMessages(null)
                        handleUploadError(323100, "任务关闭或超时")
                    }
                    else -> {
                        Log.d(TAG, "CheckPhotoTask::getAiPhotoResultSuccess, result = $result")
                        // Any queued poll is removed before a new one is queued, so at most one
                        // result poll is pending.
                        handler.removeMessages(MSG_GET_RESULT)
                        handler.sendEmptyMessageDelayed(MSG_GET_RESULT, pollIntervalInMills)
                    }
                }
            } else {
                val responseLog: String = if (body.d == null) {
                    "code=" + body.c + ", d=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }

                Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$responseLog")
                handleUploadError(body.c + 320000, responseLog)
            }
        } else {
            val responseLog: String = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }

            Log.e(TAG, "CheckPhotoTask::Error! fun->getAiPhotoResultSuccess, cause=$responseLog")
            handleUploadError(5000, responseLog)
        }
    }

    /**
     * Transport failures of a poll use code 5000, so they get the same limited retry as a missing
     * response.
     */
    override fun onFaceKeyResultFailure(throwable: Throwable?) {
        val errorMsg = throwable?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getAiPhotoResultFailure, cause=$errorMsg")
        handleUploadError(5000, errorMsg)
    }

    override fun onAiPhotoFailure(throwable: Throwable?) {
    }

    /**
     * Both loops run through this Handler. A due result poll first checks the timeout; once it has
     * passed, the task is cancelled (status 7) and then failed with 32900, which releases it
     * (status 8).
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_GET_RESULT -> {
                // 超时，不再请求接口
                if (System.currentTimeMillis() - pollStartTimeInMills > timeout) {
                    this@FaceKeyTaskV2.cancel()
                    handleUploadError(32900, "timeout")
                    return
                }

                // While paused, only the latest due request is kept, replacing any earlier parked
                // runnable.
                if (isPaused) {
                    uploadTask = Runnable {
                        requestResult()
                    }
                } else {
                    requestResult()
                }
            }
            MSG_GET_PROGRESS -> {
                if (isPaused) {
                    progressTask = Runnable {
                        advanceProgress()
                    }
                } else {
                    advanceProgress()
                }
            }
        }
    }

    /**
     * Each tick adds 0.2 and reschedules after pollIntervalInMills / maxProgress / 5, computed in
     * Long division. With 3000 ms and maxProgress 95: 3000 / 95 = 31, and 31 / 5 = 6, so a tick
     * runs every 6 ms until 95 is reached. The check follows the increment, so the last tick can
     * pass maxProgress slightly.
     */
    private fun advanceProgress() {
        currentProgress += 0.2f
        taskListener?.onUpdateProgress(currentProgress)

        // 每次增加0.2，未达到最大进度时继续定时推进
        if (currentProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(
                MSG_GET_PROGRESS, pollIntervalInMills / maxProgress / 5
            )
        }
    }

    /**
     * Queries only when jobId and userId are non-empty and templateId is non-null, and templateId
     * is sent as the version argument. When a condition fails nothing is sent, so no reply arrives
     * to queue the next poll.
     */
    private fun requestResult() {
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(userId)) {
            val version = templateId ?: return
            mService.queryFaceKeyTask(mContext, userId, jobId!!, version)
        }
    }

    /**
     * A second call returns at once. Messages, parked runnables, the service callback and
     * taskListener are dropped first, so nothing queued runs against cleared lists. Status 8 and
     * the clearing then happen under the compressedImages lock, which is what the coroutine's
     * status checks synchronize on.
     */
    override fun release() {
        if (status == 8) return

        handler.removeCallbacksAndMessages(null)
        uploadTask = null
        progressTask = null
        mService.setCallback(null)
        taskListener = null

        // 记录任务状态为已完成
        synchronized(compressedImages) {
            status = 8
            progressListener?.invoke(status, this)

            uploadResults.clear()
            compressedImages.clear()
        }
        pollStartTimeInMills = 0L
        taskNum = 0
        taskPos = 0
    }

    /**
     * Stops both loops and sets status 7 unless it is already 7 or 8. It does not release the
     * task, so lists and listeners remain until release(). A coroutine still compressing carries
     * on, but start()'s final locked step quits on status 7.
     */
    override fun cancel() {
        handler.removeCallbacksAndMessages(null)

        // 任务未完成时，停止任务成功
        if (status < 7) {
            status = 7
            progressListener?.invoke(status, this)
        }
    }

    /**
     * Single failure path for the task. Only code 5000 can be retried: while retryCount is below 2
     * and canRetry() allows it, a result poll is queued after 1000 ms instead of failing. Example:
     * three 5000 errors with no 200 reply between them retry at counts 0 and 1, and the third one
     * fails the task.
     */
    private fun handleUploadError(errorCode: Int, errorMsg: String?) {
        val map = hashMapOf<String, String>()
        map.put("reason", (3000000 + errorCode).toString())
        map.put("errorMsg", errorMsg + "")

        if (errorCode == 5000) {
            // code 5000 时按重试次数重新请求结果
            if (retryCount < 2 && canRetry()) {
                handler.removeMessages(MSG_GET_RESULT)
                handler.sendEmptyMessageDelayed(MSG_GET_RESULT, 1000L)
                retryCount = retryCount + 1
                return
            }
        }

        // Otherwise both loops stop, the listener receives the code and message, and the task is
        // released.
        handler.removeMessages(MSG_GET_PROGRESS)
        handler.removeMessages(MSG_GET_RESULT)
        taskListener?.onFailure(errorCode, errorMsg)
        release()
    }

    override fun onPhotoDetectResponse(response: Response<PhotoPictureDetectResponse>?) {
    }

    override fun onPhotoDetectFailure(t: Throwable?) {
    }

    /**
     * A 200 body is passed on with its d value as a string. Any other or missing reply becomes
     * code 5000, so it takes the retry path, which queues a result poll rather than repeating this
     * detection.
     */
    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>?) {
        if (response?.body()?.c == 200) {
            taskListener?.onPictureDetectResult(true, -1, response!!.body()!!.d!!.toString())
        } else {
            handleUploadError(5000, response?.body()?.m ?: "")
        }
    }

    override fun onPictureDetectFailure(t: Throwable?) {
        val errorMsg = t?.message ?: "Unknown"
        Log.e(TAG, "CheckPhotoTask::getFaceInfoFailure, cause=$errorMsg")
        handleUploadError(5000, errorMsg)
    }

    override fun onCreateModelResponse(response: Response<CreateModelResult>?) {
    }

    override fun onCreateModelFailure(t: Throwable?) {
    }

    override fun onQueryResult(response: Response<CreateModelResultList>?) {
    }

    override fun onAiPhotoResult(response: Response<AiPhotoResult>?) {
    }

    override fun onQueryFailure(e: Throwable?) {
    }

}
