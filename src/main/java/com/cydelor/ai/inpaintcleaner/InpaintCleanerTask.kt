/*
 * Runs one inpaint-cleaning job against a remote service. start checks the parameters, then on an
 * IO coroutine it compresses the local image, reuses a cached upload URL where one is still valid,
 * and uploads the rest plus any mask through mService. The service answers through the
 * AiTaskCallback methods: onUploadResponse fills pending URL slots in imageCache and maskCache and
 * requests the job, and a successful onAigcResult either downloads each result URL into the save
 * directory or finishes at once. Progress and status flow out through setCurrentProgress,
 * setStatus, notifyUpdate and progressListener. init must run before start because mService is
 * lateinit, and reset or abortTask ends a run by clearing state and setting status 8.
 */
package com.cydelor.ai.inpaintcleaner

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
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File

class InpaintCleanerTask(mContext: Context) : BaseTask(mContext), AiTaskCallback {

    companion object {
        private const val TAG = "InpaintCleanerTask"
    }

    private val context = mContext
    private lateinit var mService: InpaintCleanerServer
    /**
     * Number of result URLs in the last job result; the end of the download phase is measured
     * against it.
     */
    var totalCount = 0
        private set

    /**
     * Downloads that have ended, whether they succeeded or failed; comparing it with totalCount
     * detects the last download.
     */
    var completedCount = 0
    /**
     * Base progress for the download phase, set to 50 in onAigcResult; the download callbacks
     * spread the remaining 50 points over the results.
     */
    private var progress = 0f
    private var durationMills = 0L
    private val timeOut = 300000L
    private var startTime = 0L
    var progressListener: ((Int, InpaintCleanerTask) -> Unit)? = null
    private var paused = false

    /**
     * Ceiling for the timed progress ticks in runTickStep; init sets 90 with auto-download and 95
     * without.
     */
    private var limit = 90

    /**
     * Both caches hold pairs of cache key and uploaded URL. An empty URL marks an entry still
     * waiting for its upload result, and onUploadResponse fills these entries in order.
     */
    private val maskCache: MutableList<Pair<String, String>> = ArrayList()
    /**
     * The first entry's URL is the image URL sent with the job request. Its key also indexes the
     * persistent URL cache, while mask URLs are never written to that cache.
     */
    private val imageCache: MutableList<Pair<String, String>> = ArrayList()

    var templateIds: List<String>? = null

    override fun start(param: AiFaceRequestParam) {
        // start does nothing unless status is 0 or below, so any status a run has set, including 8
        // from reset, makes later calls return at once.
        if (getStatus() > 0) {
            return
        }
        if (isAutoDownload()) {
            if (getSaveDir().isNullOrEmpty()) {
                abortTask(31100, "invalid parameter")
                return
            } else if (getSaveDir()!!.endsWith(File.separator)) {
                setSaveDir(getSaveDir()!!.substring(0, getSaveDir()!!.length - 1))
            }
        }

        if (getTemplateIds().isNullOrEmpty()) {
            abortTask(31400, "invalid parameter")
            return
        }
        // Only the first image path is used; when there are no paths at all, a non-empty image URL
        // is required instead.
        val imagePath = param.getImagePaths()?.get(0)
        if (imagePath != null) {
            val file = File(imagePath)
            if (!file.exists()) {
                abortTask(31500, "invalid parameter")
                return
            }
        } else if (param.getImageUrl().isNullOrEmpty()) {
            abortTask(31500, "invalid parameter")
            return
        }
        setTimedOut(false)
        // The callback is attached before the coroutine starts so the upload or job response
        // reaches this task.
        mService.setCallback(this)
        CoroutineScope(Dispatchers.IO).launch {
            setStatus(1)
            progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
            if (getStatus() == 8) {
                return@launch
            }
            val list: MutableList<Pair<String, String>> = ArrayList()
            val src = param.getImagePaths()?.get(0)
            if (src != null) {  //需要压缩
                // Compression results are cached by the MD5 of the source path, so the same file
                // path reuses one compressed copy.
                val pathMd5 = CacheUtils.getPathMd5(src)
                val compressCache = CacheUtils.getCache<BaseModel.CacheCompressData>(
                    context,
                    pathMd5,
                    BaseModel.CacheCompressData::class.java
                )
                var path = src
                var hasCache = false
                if (compressCache != null) {
                    Logger2.debug(TAG, " compress has cache:" + compressCache.path + ",md5:" + pathMd5)
                    // The entry counts only if its path is set, it is younger than the limit and
                    // the compressed file still exists.
                    if (!TextUtils.isEmpty(compressCache.path) && System.currentTimeMillis() - compressCache.t < 43200000) {//半天有效期 12*60*60*1000
                        if (File(compressCache.path).exists()) {
                            Logger2.debug(TAG, " compress file is exists：" + compressCache.path)
                            path = compressCache.path
                            hasCache = true
                        }
                    }
                    // An unusable entry is removed so a fresh compression result can take its
                    // place.
                    if (!hasCache) {
                        Logger2.debug(TAG, " compress file not found：" + compressCache.path)
                        CacheUtils.removeCache(context, pathMd5)
                    }
                } else {
                    Logger2.debug(TAG, " compress no cache:,md5:$pathMd5")
                }
                if (!hasCache) {
                    // Compresses to the requested target resolution as JPEG within the maximum
                    // file size; any exception ends the task through abortTask.
                    val compressedImage = try {
                        Compressor.compress(context, File(path)) {
                            resolution(param.getTargetWidth(), param.getTargetHeight())
                            format(Bitmap.CompressFormat.JPEG)
                            size(param.getMaxFileSize())
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "${TAG}::Error! compress failed, cause=${e.message}")
                        abortTask(31700, "internal error!")
                        return@launch
                    }
                    path = compressedImage.absolutePath
                    CacheUtils.putCache(
                        context,
                        pathMd5,
                        BaseModel.CacheCompressData(path, pathMd5, System.currentTimeMillis())
                    )
                    Logger2.debug(TAG, " compress add image path:$path,md5:$pathMd5")
                }
                // cancel sets status 7, so a cancel during compression stops the run here before
                // anything is uploaded.
                if (getStatus() >= 7) {
                    return@launch
                }
                val imageCompress = File(path)
                // The upload cache is keyed by the MD5 of the compressed file's content plus a
                // suffix, so an identical image reuses its URL even when it comes from a different
                // path.
                val key = CacheUtils.getFileMd5(imageCompress) + "_fusion"
                val cacheData = CacheUtils.getCache<BaseModel.CacheData>(
                    context,
                    key,
                    BaseModel.CacheData::class.java
                )
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000 && !TextUtils.isEmpty(
                        cacheData.url
                    )
                ) { //有效
                    // A valid URL means the image needs no upload, and the entry goes straight
                    // into imageCache with that URL.
                    imageCache.add(Pair(key, cacheData.url))
                } else {
                    if (cacheData != null) {//已过期
                        CacheUtils.removeCache(context, key)
                    }
                    // The image is queued for upload and given an empty URL slot, which
                    // onUploadResponse fills and stores in the cache under the same key.
                    list.add(Pair(key, imageCompress.absolutePath))
                    imageCache.add(Pair(key, ""))
                }
            } else {
                // no local image: the image url is used as is
                imageCache.add(Pair("", param.getImageUrl()!!))
            }
            // Cleared first so a mask slot left from an earlier run cannot take an upload URL.
            this@InpaintCleanerTask.maskCache.clear()
            if (param.getMaskPath()?.isNotEmpty() == true) {  // masks are always uploaded, without cache lookup
                val maskCompress = File(param.getMaskPath())
                val key = CacheUtils.getFileMd5(maskCompress) + "_fusion"
                list.add(Pair(key, maskCompress.absolutePath))
                this@InpaintCleanerTask.maskCache.add(Pair(key, ""))
                Logger2.debug(TAG, "NO cache mask found for " + maskCompress.absolutePath + ", md5=" + key)
            }
            val parts = ArrayList<MultipartBody.Part>()
            // Each queued file becomes a multipart part; a NullPointerException drops that part
            // silently.
            for (item in list) {
                try {
                    val multiPartFile = CacheUtils.createFilePart(item.second, "files", item.first)
                    parts.add(multiPartFile)
                } catch (e: NullPointerException) { }
            }
            // When nothing needs uploading, such as a cached image URL with no mask, the job is
            // requested directly with the known image URL.
            if (list.isEmpty()) {
                setStatus(3)
                progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
                notifyUpdate()
                // The mask argument is empty here because any mask would have put an entry into
                // list.
                mService.requestInpaintCleaner(context, getUserId(), getSignKey(), imageCache[0].second, "", getTemplateId())
                return@launch
            }
            // Parts are empty when every part threw NullPointerException. The task aborts here.
            if (parts.isNullOrEmpty()) {
                Log.e(TAG, "${TAG}::Error! fun->requestAIGC params error, finish")
                abortTask(31700, "internal error!")
                return@launch
            }
            setStatus(2)
            progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
            notifyUpdate()//通知开始任务

            // The response comes back through onUploadResponse.
            mService.uploadImages(context, getUserId(), getSignKey(), parts)
        }
    }

    private var callbackTask: Runnable? = null

    /**
     * Adds 0.2 points and schedules the next tick while progress stays under limit. For example,
     * with durationMills 45000 and limit 90, each tick waits 45000 / 90 / 5 = 100 ms, and the 450
     * ticks from 0 to 90 take about 45 seconds, close to durationMills.
     */
    private fun runTickStep() {
        setCurrentProgress(getCurrentProgress() + 0.2f)
        notifyUpdate()
        if (getCurrentProgress() < limit) {
            getHandler().sendEmptyMessageDelayed(
                100,
                durationMills / limit / 5
            )
        }
    }

    override fun onUploadResponse(response: Response<BaseModel.UploadImageResponse>?) {
        // A missing body ends the task with 110000 plus the HTTP code, or 110000 alone when the
        // response itself is null.
        val body = response?.body()
        if (body == null) {
            val errorPair = toErrorPair(response)
            val status = errorPair.first
            val msg = errorPair.second
            notifyUpdate()
            Log.e(TAG, "${TAG}::Error! fun->uploadFaceImageSuccess, case=$msg")
            abortTask(110000 + status, msg)
            return
        }
        // A non-200 service code or an empty URL list ends the task with that code plus 120000.
        if (body.c != 200 || body.d.isNullOrEmpty()) {
            val msg = if (body.d == null) {
                "code=" + body.c + ", body.d(url)=null, msg=" + body.m
            } else {
                "code=" + body.c + ", msg=" + body.m
            }
            notifyUpdate()
            Log.e(TAG, "${TAG}::Error! fun->uploadFaceImageSuccess, cause= $msg")
            abortTask(body.c + 120000, msg)
            return
        }
        // URLs are matched in order. Each URL fills the first empty imageCache slot and is written
        // to the persistent cache; when no image slot is pending, it fills the first empty mask
        // slot instead. For example, with a cached image URL and a mask to upload, the single
        // returned URL becomes the mask URL.
        val urls: Iterator<String> = body.d.iterator()
        while (urls.hasNext()) {
            val resultUrl = urls.next()
            var added = false
            for (index in imageCache.indices) {
                val item = imageCache[index]
                if (TextUtils.isEmpty(item.second)) {
                    val key = item.first
                    imageCache[index] = Pair(key, resultUrl)
                    CacheUtils.putCache(context, key, BaseModel.CacheData(resultUrl, key, System.currentTimeMillis()))
                    added = true
                    break
                }
            }
            if (!added) {
                for (index in maskCache.indices) {
                    val item = maskCache[index]
                    if (TextUtils.isEmpty(item.second)) {
                        val key = item.first
                        maskCache[index] = Pair(key, resultUrl)
                        Logger2.debug(TAG, "Cache mask, md5= $key , url=$resultUrl")
                        break
                    }
                }
            }
        }
        setStatus(3)
        progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
        // An empty string is sent when no mask was given.
        val maskUrlUploaded = maskCache.map { it.second }.getOrNull(0) ?: ""
        Logger2.debug(TAG, "mask used to create task upload done = $maskUrlUploaded")
        // Without template IDs the uploaded URLs are kept, but no job is requested.
        if (getTemplateIds() == null) return
        mService.requestInpaintCleaner(
            context,
            getUserId(),
            getSignKey(),
            imageCache[0].second,
            maskUrlUploaded,
            getTemplateId()
        )
    }

    override fun onAigcResult(response: Response<InpaintCleanerResult>?) {
        val body = response?.body()
        // A missing body ends the task with status 5000, the same status onAigcResultFailure uses
        // for a thrown failure.
        if (body == null) {
            val errorPair = toErrorPair(response)
            val msg = errorPair.second
            Log.e(TAG, "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg")
            abortTask(5000, msg)
            return
        }
        // A non-200 code or missing data ends the task with that code plus 320000.
        if (body.c != 200 || body.d == null) {
            val msg = if (body.d == null) {
                "code=" + body.c + ", d=null, msg=" + body.m
            } else {
                "code=" + body.c + ", msg=" + body.m
            }
            Log.e(TAG, "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg")
            abortTask(body.c + 320000, msg)
            return
        }

        val msg = "c=200, msg=" + body.m
        val imageUrls = body.d.imageUrls
        // An empty result list clears every pending handler message before the task aborts with
        // 323000.
        if (imageUrls.isNullOrEmpty()) {
            Log.e(TAG, "${TAG}::Error! fun->getAIGCResultSuccess, cause=$msg")
            getHandler().removeCallbacksAndMessages(null)
            abortTask(323000, msg)
            return
        }
        // Stops the timed ticks so they cannot raise progress while the downloads report their
        // own.
        getHandler().removeMessages(100)
        progress = 50f
        val aigcResultList: MutableList<String> = ArrayList(body.d.imageUrls)
        totalCount = aigcResultList.size
        Log.d(TAG, "${TAG}::getAIGCResultSuccess output = $aigcResultList")
        notifyUpdate()
        // With auto-download, each URL gets its own download and is added to the result URLs.
        // Without it, the task jumps to 100 and resets without recording the URLs.
        if (isAutoDownload()) {
            var i = 0
            for (itemUrl in aigcResultList) {
                downloadResultImage(itemUrl, i)
                getResultUrls().add(itemUrl)
                i++
            }
        } else {
            setCurrentProgress(100f)
            notifyUpdate()
            notifyUpdate()
            reset()
        }
    }

    override fun onAigcResultFailure(e: Throwable?) {
        val cause = e?.message ?: "Unknown"
        Log.e(TAG, "${TAG}::getAIGCResultFailure, cause=$cause")
        abortTask(5000, cause)
    }

    override fun onRequestFailure(e: Throwable) {
        Log.e(TAG, "${TAG}::Error! fun->requestAIGCFailure, throwable = $e")
        val errorData = toErrorData(100000, e)
        abortTask(errorData.getCode(), errorData.getMessage())
    }

    override fun onJobUpdate(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    private fun downloadResultImage(itemUrl: String, index: Int) {
        Log.d(TAG, "$TAG::download inpaint cleaner url=$itemUrl")
        // The index and the current time keep names apart. For example, a save directory /out and
        // index 0 give /out/0_<millis>_inpaintcleaner.png.
        val savePath = (getSaveDir() + File.separator + index + "_" + System.currentTimeMillis() + "_inpaintcleaner.png")
        setStatus(5)
        progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
        getDownloader()!!.download(itemUrl, savePath, object : DownloadListener {
            override fun onStart() {
                notifyUpdate()
            }

            override fun onProgress(progressInt: Int) {
                // For example, with progress 50, totalCount 2, completedCount 1 and progressInt
                // 40, this gives 50 + 25 * 1 + 25 / 100 * 40 = 85. It stops at 99: notifyUpdate takes
                // 100 as the end, which only the last finished download may reach.
                setCurrentProgress((progress + 50f / totalCount * completedCount + 50f / totalCount / 100f * progressInt).coerceAtMost(99f))
                notifyUpdate()
            }

            override fun onFinish(path: String?) {
                // A null path adds nothing to the results but is still counted toward
                // completedCount.
                if (path != null) {
                    getResultPaths().add(path)
                    Log.d(TAG, "$TAG::download save path=$path,url:$itemUrl")
                }
                completedCount++
                notifyUpdate()
                // When the last download succeeds, status 6 and progress 100 are set before reset
                // ends the run.
                if (completedCount == totalCount) {
                    setStatus(6)
                    setCurrentProgress(100f)
                    notifyUpdate()
                    notifyUpdate()
                    reset()
                }
            }

            override fun onDownloadFailure(status: Int, msg: String?) {
                completedCount++
                notifyUpdate()
                // When the last download fails, the task aborts only if no download produced a
                // file; otherwise it resets without setting status 6 or progress 100.
                if (completedCount == totalCount) {
                    if (getResultPaths().isEmpty()) {
                        abortTask(status, msg ?: "download failed")
                        return
                    }
                    notifyUpdate()
                    reset()
                }
            }
        })
    }

    /**
     * Stops tick message 100 and message 101, reports the status and text to taskListener, then
     * resets.
     */
    private fun abortTask(status: Int, procedure: String) {
        if (status == 5000) {
            getHandler().removeMessages(100)
            getHandler().removeMessages(101)
            taskListener?.onFailure(status, procedure)
            reset()
        } else {
            getHandler().removeMessages(100)
            getHandler().removeMessages(101)
            taskListener?.onFailure(status, procedure)
            reset()
        }
    }

    override fun getTaskType(): Int {
        return 6
    }

    /**
     * Builds an error code and message from a Retrofit response: code 0 and "response=null" when
     * there is no response, otherwise the HTTP code with its message.
     */
    private fun toErrorPair(response: Response<*>?): Pair<Int, String> {
        val errorCode: Int
        val msg: String
        if (response == null) {
            errorCode = 0
            msg = "response=null"
        } else if (response.body() == null) {
            errorCode = response.code()
            msg = "body=null, code=" + response.code() + ", msg=" + response.message()
        } else {
            errorCode = response.code()
            msg = "code=" + response.code() + ", msg=" + response.message()
        }
        return Pair(errorCode, msg)
    }

    private var deferredTask: Runnable? = null

    /**
     * Message 100 drives runTickStep; while paused, the step is stored in deferredTask instead of
     * being run.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (paused) {
                    deferredTask = Runnable {
                        runTickStep()
                    }
                } else {
                    runTickStep()
                }
            }
        }
    }

    /**
     * Returns early once status is 8, so ending a run twice notifies progressListener only once.
     * Otherwise it removes all handler messages, detaches this task from mService, drops the task
     * listener, clears both caches and zeroes the counters.
     */
    override fun reset() {
        if (getStatus() == 8) {
            return
        }

        getHandler().removeCallbacksAndMessages(null)
        callbackTask = null
        deferredTask = null
        mService.setCallback(null)
        setTaskListener(null)
        setStatus(8)
        progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
        imageCache.clear()
        maskCache.clear()
        this.startTime = 0
        completedCount = 0
        totalCount = 0
    }

    /**
     * Must be called before start, cancel's callback reset or any response, since these use
     * mService, which is lateinit.
     */
    fun init(
        service: InpaintCleanerServer,
        templateIds: List<String>?,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int
    ){
        this.mService = service
        setTemplateIds(templateIds)
        setUserId(userid)
        setUserLevel(userLevel)
        setAutoDownload(autoDownload)
        setDownloader(downloader)
        this.limit = if (autoDownload) 90 else 95
        setSaveDir(saveDir)
        setSignKey(signKey)
    }

    /**
     * Unlike reset, cancel keeps the listeners and caches. It stops handler messages, detaches the
     * service callback once init has run, and raises status to 7 so the start coroutine stops
     * after compression.
     */
    override fun cancel() {
        getHandler().removeCallbacksAndMessages(null)
        if (::mService.isInitialized) {
            mService.setCallback(null)
        }
        if (getStatus() < 7) {
            setStatus(7)
            progressListener?.invoke(getStatus(), this@InpaintCleanerTask)
        }
    }
}
