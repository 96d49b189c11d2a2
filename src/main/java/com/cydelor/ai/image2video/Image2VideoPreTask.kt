/*
 * Prepares a set of source images for an image-to-video job: it compresses them, reuses or uploads
 * them to get URLs, and sends the first URL for a picture check. prepare stores the user, signing
 * and download settings and the Image2VideoServer, and registers this object as that server's
 * callback. start validates the request, then runs compression, cache lookup and upload on an IO
 * coroutine. Server replies come back through the AiTaskListener overrides; the upload and picture
 * detect ones fill imagePairs, advance the state and report to taskListener. The state goes 1
 * before compression, 2 before upload, 3 once every URL is known, and release sets 8, which also
 * stops the coroutine at its next locked check.
 */
package com.cydelor.ai.image2video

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
import com.cydelor.ai.downloader.Downloader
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
 * Each instance runs once: start returns at once for any status above 0, and release leaves status
 * at 8.
 */
class Image2VideoPreTask(private val mContext: Context) : BaseTask(mContext), AiTaskListener {

    /**
     * Chosen in prepare: 90 when auto download is on, otherwise 95.
     */
    private var progressLimit = 95
    private var startTime = 0L
    private var testMode = false
    private lateinit var service: Image2VideoServer
    /**
     * Called with the new status and this task whenever the status changes, including state 8 from
     * release.
     */
    private var stateListener: ((Int, Image2VideoPreTask) -> Unit)? = null
    private var requestCount = 0
    private var resultCount = 0
    private val timeoutMillis: Long = 87000000L
    /**
     * One pair per compressed image, in the same order: the upload cache key (file md5 plus
     * "_fusion") and its URL, empty until known.
     */
    private val imagePairs = ArrayList<Pair<String, String>>()
    /**
     * Copied from the request in start; start rejects a request without it.
     */
    var taskId: String? = null
    private var useCache = true
    /**
     * Key and URL pairs for a mask; start clears it, and uploadFaceImageSuccess only fills entries
     * already present.
     */
    private val maskPairs = ArrayList<Pair<String, String>>()
    /**
     * Cache keys of files whose multipart part could not be built; uploadFaceImageSuccess skips
     * their imagePairs slots, so their URLs stay empty.
     */
    private val skippedUploads = HashSet<String>()

    override fun getTaskType(): Int {
        return 4
    }

    fun getStateListener(): ((Int, Image2VideoPreTask) -> Unit)? {
        return stateListener
    }

    fun setStateListener(listener: ((Int, Image2VideoPreTask) -> Unit)?) { stateListener = listener }

    override fun handleMessage(msg: Message) {

    }

    override fun release() {
        // Returning at state 8 makes repeated calls harmless, so a failure reported after the task
        // finished does not notify stateListener twice.
        if (status == 8) {
            return
        }
        // Drops the callback that prepare and start registered, so this task no longer takes
        // server replies through it.
        service.setCallback(null)
        jobId = null
        // Under the lock the IO coroutine takes for each stretch, so it sees state 8 before it
        // touches the cleared lists again.
        synchronized(compressedImages) {
            status = 8
            stateListener?.let {
                it(status, this)
            }
            imagePairs.clear()
            maskPairs.clear()
            compressedImages.clear()
        }
        // These counters are reset outside the lock, since the IO coroutine does not use them.
        startTime = 0L
        resultCount = 0
        requestCount = 0
    }

    fun prepare(
        templateid: String, service: Image2VideoServer, autoDownload: Boolean,
        downloader: Downloader?, saveDir: String?, userid: String, signKey: String,
        userLevel: Int, token: String, ifTest: Boolean
    ) {
        // prepare must run before start or release, because both use the lateinit service set
        // here.
        this.testMode = ifTest
        this.templateId = templateid
        this.service = service
        this.userId = userid
        this.userLevel = userLevel
        this.isAutoDownload = autoDownload
        this.downloader = downloader
        // Example: autoDownload true gives a limit of 90, false gives 95.
        progressLimit = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
        this.token = token
        // start registers the same callback again before it begins work.
        service.setCallback(this)
    }

    fun onStop() {

    }

    fun onJobProgress(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    override fun cancelAIGCSuccess(response: Response<CancelDanceVideoResponse>?) {

    }

    override fun cancelHdTaskSuccess(response: Response<CancelDanceVideoResponse>?) {

    }

    override fun cancelAIGCFailure(e: Throwable?) {

    }

    override fun cancelHdTaskFailure(e: Throwable?) {

    }

    override fun getHdTaskResultFailure(e: Throwable?) {

    }

    override fun getAIGCResultFailure(e: Throwable?) {

    }

    override fun getHdTaskResultSuccess(response: Response<DanceVideoResponse>?) {

    }

    /**
     * For code 5000 in state 3, while retryCount < 2 and canRetry() hold, this increments retryCount
     * and sends the picture detect request again. It reports no error and does not release. Every
     * other case reports the error (if notify is set) and then always releases.
     */
    private fun handleFailure(code: Int, msg: String, notify: Boolean = true) {
        if (code == 5000) {
            if (retryCount < 2 && canRetry() && status == 3 && imagePairs.isNotEmpty()) {
                retryCount++
                service.createPictureDetectTask(mContext, userId, signKey, imagePairs[0].second)
            } else {
                if (notify) {
                    taskListener?.onFailure(code, msg)
                }
                release()
            }
        } else {
            // Example: a failed picture check arrives here with code 200 and notify false, so it
            // releases without calling onFailure.
            if (notify) {
                taskListener?.onFailure(code, msg)
            }
            release()
        }
    }
    override fun requestAIGCFailure(e: Throwable?) {

    }

    override fun requestHdTaskFailure(e: Throwable?) {

    }

    override fun requestPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
        val body = response?.body()
        if (body != null) {
            val data = body.d
            // Only a 200 code with a data object counts as a reply; anything else goes to the
            // failure path below.
            if (body.c == 200 && data != null) {
                val checkPass = data.checkPass
                // body.m and data.reason are joined with no separator in this log text.
                val msg: String = "c=200, checkPass=" + checkPass + ", msg=" + body.m + data.reason
                if (checkPass) {
                    // On a passed check the listener gets the result with error code -1, then
                    // onFinish, and the task releases itself.
                    taskListener?.onPictureDetectResult(checkPass, -1, "")
                    taskListener?.onFinish()
                    release()
                } else {
                    // A missing errorCode is reported as -1.
                    taskListener?.onPictureDetectResult(
                        checkPass,
                        data.errorCode ?: -1, data.reason
                    )
                    Log.e(
                        TAG, "${TAG}::Error! fun->requestPictureDetectSuccess, cause=" + msg
                    )
                    // The failure has already been reported through onPictureDetectResult, so
                    // handleFailure runs with notify off and only releases.
                    handleFailure(body.c, data.reason, false)
                }
            } else {
                val msg = if (data == null) {
                    "code=" + body.c + ", d=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                Log.e(TAG, "${TAG}::Error! fun->getAIGCResultSuccess, cause=" + msg)
                // The server code is passed unchanged, so a 5000 here while in state 3 leads to a
                // retry instead of a release.
                handleFailure(body.c, msg)
                Log.e(
                    TAG, "${TAG}::Error! fun->requestPictureDetectSuccess, cause=" + msg
                )
            }
        } else {
            // errorCode stays 0 when there is no response at all; otherwise it is the HTTP status
            // code.
            var errorCode = 0
            val msg =
                if (response == null) {
                    "response=null"
                } else {
                    if (response.body() == null) {
                        errorCode = response.code()
                        "body=null, code=" + response.code() + ", msg=" + response.message()
                    } else {
                        errorCode = response.code()
                        "code=" + response.code() + ", msg=" + response.message()
                    }
                }
            handleFailure(errorCode, msg)
            Log.e(
                TAG, "${TAG}::Error! fun->requestPictureDetectSuccess, cause=" + msg
            )
        }
    }

    override fun requestPictureDetectFailure(e: Throwable?) {
        val msg = e?.message ?: "Unknown"
        Log.e(TAG, "${TAG}::requestPictureDetectFailure, cause=" + msg)
        // The listener gets a failed detect result with error code 1 before the general failure is
        // handled.
        taskListener?.onPictureDetectResult(false, 1, msg)
        // 200000 is the base code for picture detect failures, as 100000 is for upload failures
        // below.
        val errInfo = getErrorInfo(200000, e)
        handleFailure(errInfo.code, errInfo.message)
    }

    override fun getAIGCResultSuccess(response: Response<DanceVideoResponse>?) {

    }

    override fun requestAIGCSuccess(response: Response<DanceVideoResponse>?) {

    }

    override fun requestHdTaskSuccess(response: Response<DanceVideoResponse>?) {

    }

    override fun getAllPoseSequenceIdFailure(e: Throwable?) {

    }

    override fun getAllPoseSequenceIdSuccess(response: Response<PoseSequenceResultResponse>?) {

    }

    override fun uploadFaceImageFailure(e: Throwable?) {
        val errInfo = getErrorInfo(100000, e)
        handleFailure(errInfo.code, errInfo.message)
    }

    /**
     * The URLs in body.d are matched to slots purely by order. Each URL fills the first imagePairs
     * entry that has an empty URL and whose part was sent, and only after that a maskPairs entry. This relies on the
     * server returning URLs in the same order as the parts sent in uploadImages.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val body = response?.body()
        if (body != null) {
            // Both a 200 code and at least one URL are required; an empty URL list counts as a
            // failure.
            if (body.c == 200 && body.d.isNotEmpty()) {
                for (url in body.d) {
                    var assigned = false
                    for (i in imagePairs.indices) {
                        // Example: with slots (a,"url0"), (b,""), (c,"") and a reply of [u1, u2],
                        // b gets u1 and c gets u2.
                        if (TextUtils.isEmpty(imagePairs[i].second) && !skippedUploads.contains(imagePairs[i].first)) {
                            val md5 = imagePairs[i].first
                            imagePairs[i] = Pair(md5, url)
                            // Caching the URL under the same key lets a later start reuse it,
                            // since start accepts URL entries younger than 12 hours.
                            CacheUtils.put(
                                mContext, md5, CacheData(
                                    url = url, key = md5, System.currentTimeMillis()
                                )
                            )
                            assigned = true
                            break
                        }
                    }
                    // A URL is offered to maskPairs only when no image slot was left to take it.
                    if (!assigned) {
                        for (i in maskPairs.indices) {
                            if (TextUtils.isEmpty(maskPairs[i].second)) {
                                val md5 = maskPairs[i].first
                                maskPairs[i] = Pair(md5, url)
                                Logger2.debug(TAG, "Cache mask, md5= $md5 , url=" + url)
                                CacheUtils.put(
                                    mContext,
                                    md5,
                                    CacheData(url = url, key = md5, System.currentTimeMillis())
                                )
                                break
                            }
                        }
                    }
                }
                // all image done
                status = 3
                stateListener?.let {
                    it(status, this)
                }
                // The listener gets source paths, compressed paths and URLs as three lists in the
                // same order.
                taskListener?.onResultPaths(
                    srcPaths, compressedImages.map { it.absolutePath },
                    imagePairs.map {
                        it.second
                    }
                )
                // Only the first mask URL is used, and maskUrl is set only when it is non-empty.
                val mask= maskPairs.map {
                    it.second
                }.getOrNull(0)
                Logger2.debug(TAG, "mask used to create task upload done = $mask")
                if (!TextUtils.isEmpty(mask)) {
                    params["maskUrl"] = mask!!
                }

                // imagePairs is non-empty here, since start requires at least one image path and
                // adds one pair per image.
                val imgUrl=imagePairs.map {
                    it.second
                }[0]
                service.createPictureDetectTask(mContext, userId, signKey, imgUrl)
            } else {
                val msg = if (body.d == null) {
                    "code=" + body.c + ", body.d(url)=null, msg=" + body.m
                } else {
                    "code=" + body.c + ", msg=" + body.m
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
                Log.e(TAG, "${TAG}::Error! fun->uploadFaceImageSuccess, cause= " + msg)
                // Server codes are offset by 120000, so a body code of 500 is reported as 120500.
                handleFailure(body.c + 120000, msg)
            }
        } else {
            val errorCode: Int
            val msg = if (response == null) {
                errorCode = 0
                "response=null"
            } else if (response.body() == null) {
                errorCode = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                errorCode = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", msg)
            Log.e(TAG, "${TAG}::Error! fun->uploadFaceImageSuccess, case=" + msg)
            // HTTP failures are offset by 110000: a 404 becomes 110404, and a missing response
            // becomes 110000.
            handleFailure(errorCode + 110000, msg)
        }

    }


    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
        // Any status above 0 means the task already ran or was released.
        if (status > 0) {
            return
        }
        if (isAutoDownload) {
            val dirIn = saveDir
            if (dirIn.isNullOrEmpty()) {
                handleFailure(31100, "invalid parameter")
                return
            }
            // Example: "/data/out/" becomes "/data/out", so paths can later be joined with a
            // single separator.
            if (dirIn.endsWith(File.separator)) {
                saveDir = dirIn.substring(0, dirIn.length - 1)
            }
        }
        // These checks run in order and report through handleFailure, which also releases the
        // task, so a rejected start cannot be retried.
        if (aiFaceRequestParam.taskId == null ||
            aiFaceRequestParam.imagePaths.isNullOrEmpty()
        ) {
            handleFailure(31802, "invalid parameter")
            return
        }
        val imagePaths = aiFaceRequestParam.imagePaths
        if (imagePaths != null) {
            for (imagePath in imagePaths) {
                // Every path must exist before any work starts; the first missing one ends the
                // task with 31500.
                if (!File(imagePath).exists()) {
                    handleFailure(31500, "invalid parameter")
                    return
                }
            }
        }
        taskId = aiFaceRequestParam.taskId
        useCache = false
        srcPaths.clear()
        // srcPaths is not cleared by release, so the coroutine reads it outside the lock.
        srcPaths.addAll(aiFaceRequestParam.imagePaths!!)
        service.setCallback(this)
        compressedImages.clear()
        // Everything below runs on an IO thread, so the callbacks and the stateListener are
        // invoked off the main thread. release() on another thread clears the lists, so each
        // stretch that uses them or sets the state holds compressedImages' lock and first checks
        // that the task is not released (state 8).
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(compressedImages) {
                if (status == 8) return@launch
                for (i in srcPaths.indices) {
                    compressedImages.add(File(srcPaths[i]))
                }

                //Step 1. 压缩
                status = 1
            }
            // The listeners are called outside the lock, so a slow listener does not block
            // release.
            stateListener?.let {
                it(status, this@Image2VideoPreTask)
            }
            taskListener?.onUploadStart()
            // The state checks under the lock let a concurrent release() stop the work at each
            // use of the lists. A compression already running is finished first.
            val indices = synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages.indices
            }
            // The index range is taken once; later reads recheck state 8 under the lock before
            // each element is touched.
            for (i in indices) {
                val image = synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages[i]
                }
                // The file is checked on each pass, so a source file deleted after the checks in
                // start still ends the task with 31600.
                if (!FileUtils.isFileExist(image)) {
                    handleFailure(31600, "file does not exist!")
                    return@launch
                }
                // The compression cache is keyed by CacheUtils.md5 of the source path, while the
                // URL cache below is keyed by the compressed file.
                val md5 = CacheUtils.md5(srcPaths[i])
                val compressCacheFile = CacheUtils.get(
                    mContext, md5,
                    CacheCompressData::class.java
                )
                if (compressCacheFile != null) {
                    Logger2.debug(
                        TAG, " compress has cache:${compressCacheFile.path},md5:$md5"
                    )
                    val path = compressCacheFile.path
                    if (File(path).exists()) {
                        Logger2.debug(
                            TAG, " compress file is exists：" + compressCacheFile.path
                        )
                    } else {
                        Logger2.debug(
                            TAG, " compress file not found：" + compressCacheFile.path
                        )
                    }
                } else {
                    Logger2.debug(
                        TAG, " compress no cache:,md5:$md5"
                    )
                }
                var presetCompressedFile: File? = null
                // A cached entry is used only if it is younger than 43,200,000 ms (12 hours), has
                // a path and the file still exists; an entry 13 hours old is removed and the image
                // is compressed again.
                if (null == compressCacheFile || System.currentTimeMillis() - compressCacheFile.t >= 43200000L || TextUtils.isEmpty(
                        compressCacheFile.path
                    ) || !File(compressCacheFile.path).exists()
                ) { // cache expire or first time
                    if (null != compressCacheFile) {
                        Logger2.debug(TAG, "expire,delete compress file")
                        CacheUtils.remove(mContext, md5)
                    }
                } else {
                    Logger2.debug(TAG, "find compress image")
                    presetCompressedFile = File(compressCacheFile.path)
                }
                if (presetCompressedFile != null) {
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = presetCompressedFile
                    }
                } else {
                    val h = aiFaceRequestParam.height
                    val w = aiFaceRequestParam.width
                    // Width, height and quality come from the request, and the output is always
                    // JPEG.
                    val compressed = try {
                        Compressor.compress(mContext, image) {
                            val width = w
                            val height = h
                            size(width, height)
                            format(Bitmap.CompressFormat.JPEG)
                            quality(aiFaceRequestParam.quality)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "${TAG}::Error! compress failed, cause=" + e.message)
                        handleFailure(31700, "internal error!")
                        return@launch
                    }
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = compressed
                    }
                    // The new file path is cached with the current time, so a start within the
                    // next 12 hours reuses it.
                    CacheUtils.put(
                        mContext,
                        md5,
                        CacheCompressData(
                            path = compressed.absolutePath, key = md5, System.currentTimeMillis()
                        )
                    )
                    Logger2.debug(
                        TAG,
                        " compress add image path:" + compressed.absolutePath + ",md5:" + md5
                    )
                }
            }

            // The paths are copied under the lock so onCompressedPaths gets a stable list even if
            // release runs meanwhile.
            val paths = synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages.map {
                    it.absolutePath
                }
            }
            //Step 2: 查询缓存
            val cachedImages = taskListener?.onCompressedPaths(paths)
            synchronized(compressedImages) {
                if (status == 8) return@launch
                if (cachedImages != null) {
                    // Entries map to compressedImages by index. A replacement happens only when the entry is
                    // non-empty and the file exists.
                    for (i in cachedImages.indices) {
                        if (!TextUtils.isEmpty(cachedImages[i])) {
                            val file = File(cachedImages[i])
                            if (file.exists()) {
                                compressedImages[i] = file
                            }
                        }
                    }
                }
                val filesToUpload = ArrayList<Pair<String, String>>()
                for (file in compressedImages) {
                    // The URL cache key is the md5 of the file content plus "_fusion", so a
                    // replacement file from the listener gets its own key.
                    var md5 = CacheUtils.fileMd5(file) + "_fusion"
                    val imgCacheData = CacheUtils.get(
                        mContext, md5,
                        CacheData::class.java
                    )
                    // Same 12-hour rule as for compression; an entry with an empty URL is also
                    // treated as a miss.
                    if (null == imgCacheData || System.currentTimeMillis() - imgCacheData.t >= 43200000L || TextUtils.isEmpty(
                            imgCacheData.url
                        )
                    ) { // cache expire or first time
                        if (null != imgCacheData) { // cache expire
                            CacheUtils.remove(mContext, md5)
                        }
                        filesToUpload.add(Pair(md5, file.absolutePath))
                        // An empty URL marks this slot to be filled by onUploadImageSuccess.
                        // imagePairs therefore stays in the same order as compressedImages.
                        imagePairs.add(Pair(md5, ""))
                    } else { // hit cache
                        imagePairs.add(Pair(md5, imgCacheData.url))
                    }
                }
                // Both mask values are reset, so any mask URL must come from this run's upload
                // reply.
                maskUrl = null
                maskPairs.clear()
                if (filesToUpload.size > 0) {
                    val imgList = ArrayList<MultipartBody.Part>()
                    for (pair in filesToUpload) {
                        try {
                            // Each part is sent under the field name "files" with the cache key as
                            // its name.
                            CacheUtils.createPart(pair.second, "files", pair.first).let {
                                imgList.add(it)
                            }
                        } catch (e: NullPointerException) {
                            // a file that cannot be turned into a part is skipped
                            skippedUploads.add(pair.first)
                        }
                    }
                    // If no part could be built, nothing is uploaded and the task ends with 31700.
                    if (imgList.isEmpty()) {
                        Log.e(TAG, "${TAG}::Error! fun->requestAIGC params error, finish")
                        handleFailure(31700, "internal error!")
                        return@launch
                    }
                    // State 2 is set only when at least one file really goes to the server.
                    status = 2
                    stateListener?.let {
                        it(status, this@Image2VideoPreTask)
                    }
                    taskListener?.onImagePaths(srcPaths, compressedImages.map {
                        it.absolutePath
                    })
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    // The upload runs while this coroutine still holds the lock, so a release on
                    // another thread waits until this block finishes.
                    service.uploadFaceImage(
                        mContext,
                        userId, signKey, imgList
                    )
                } else { // cached all
                    // Every image had a fresh cached URL, so the task goes straight to state 3
                    // without uploading, as uploadFaceImageSuccess does after an upload.
                    status = 3
                    stateListener?.let {
                        it(status, this@Image2VideoPreTask)
                    }
                    taskListener?.onResultPaths(
                        srcPaths, compressedImages.map {
                            it.absolutePath
                        },
                        imagePairs.map {
                            it.second
                        }
                    )
                    // maskPairs was cleared just above, so no maskUrl is set on this path.
                    val mask= maskPairs.map {
                        it.second
                    }.getOrNull(0)
                    Logger2.debug(TAG, "mask used to create task directly= $mask")
                    if (!TextUtils.isEmpty(mask)) {
                        params["maskUrl"] = mask!!
                    }
                    // As after an upload, only the first image URL is sent for the picture check.
                    val imgUrl=imagePairs.map {
                        it.second
                    }[0]
                    service.createPictureDetectTask(mContext, userId, signKey, imgUrl)
                }
            }
        }
    }

    companion object {
        const val TAG = "Image2VideoPreTask"
    }
}
