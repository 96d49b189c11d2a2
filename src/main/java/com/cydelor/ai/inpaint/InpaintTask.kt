/*
 * Runs one inpainting job from start to finish. start checks its inputs. It then compresses each
 * source image, reusing a 12-hour cache keyed by CacheUtils.getStringMd5 of the source path. Next
 * it reuses cached URLs or uploads the compressed files, asks mService for masks and, with auto
 * download, saves every mask under saveDir. mService answers through this object's InpaintCallback
 * methods, so control goes from start to uploadFaceImageSuccess (only when something was
 * uploaded), then getAIGCResultSuccess, the downloadMask listeners and finally finishTask. status
 * moves through 1, 2, 3, 5 and 6 along that path and ends at 8, which error paths reach through
 * handleError. imagePairs, totalCount and finishedCount are shared by the coroutine, the service
 * callbacks and the download listeners.
 */
package com.cydelor.ai.inpaint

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
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Acts as its own InpaintCallback, so start registers this object with mService and finishTask
 * passes null to mService.setCallback.
 */
class InpaintTask internal constructor(private val mContext: Context) : BaseTask(mContext), InpaintCallback {

    companion object {
        private const val TAG = "InpaintTask"
    }

    /**
     * Set only by configure; start and finishTask both call it, so using either before configure
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mService : InpaintServer
    /**
     * One pair per image in upload order: first is the cache key (getFileMd5 of the compressed
     * file plus "_fusion"), second the remote URL, or "" while that image still waits for upload.
     * requestAIGC gets the seconds in this order, and finishTask clears the list.
     */
    private val imagePairs = mutableListOf<Pair<String, String>>()

    //************************************************* base param ***********************************************************
    /**
     * number of masks to download
     */
    var totalCount = 0
        /**
         * Set to the mask count in getAIGCResultSuccess and reset to 0 in finishTask; the download
         * callbacks compare finishedCount with it to know when every mask has reported.
         */
        private set

    /**
     * number of mask downloads already finished
     */
    var finishedCount = 0

    /**
     * progress reached before the mask download starts
     */
    private var progress = 0f

    /**
     * time of all task
     */
    private var pollIntervalMs = 0L

    /**
     *  timestamp
     */
    private var startTime = 0L

    /**
     * listen state of task changed
     */
    var progressListener: ((Int, InpaintTask) -> Unit)? = null

    /**
     * When true, handleMessage stores the tick in deferredTask instead of advancing progress, and
     * only the latest tick is kept.
     */
    private var deferUpdates = false
    /**
     * Cleared together with deferredTask in finishTask, so no stored tick outlives the task.
     */
    private var pendingTask: Runnable? = null
    private var deferredTask: Runnable? = null

    /**
     * 计算执行间隔的最大次数，该值越大则进度条变化越细
     */
    private var maxProgress = 90

    /**
     * 超时时长
     */
    private val TIME_OUT_MILLIS = 5 * 60 * 1000L

//************************************************* base param ***********************************************************

    override fun resumeJob(jobId: String, progress: Float) {
        TODO("Not yet implemented")
    }

    /**
     * getErrorInfo with base 100000 turns the throwable into the code and message passed on.
     */
    override fun requestAIGCFailure(e: Throwable?) {
        Log.e(TAG, "InpaintTask::Error! fun->requestAIGCFailure, throwable = $e")
        val aiError = getErrorInfo(100000, e)
        handleError(aiError.code, aiError.message)
    }

    /**
     * Failures of the result request use the fixed code 5000 and the throwable's message, or
     * "Unknown" when there is none.
     */
    override fun getAIGCResultFailure(e: Throwable?) {
        val msg = e?.message ?: "Unknown"
        Log.e(TAG, "InpaintTask::getAIGCResultFailure, cause=$msg")
        handleError(5000, msg)
    }

    override fun release() {
    }

    /**
     * The 200 path fills the empty pairs in list order, so URLs are matched to images only by
     * their position in the reply.
     */
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) {
        val code: Int
        val cause: String
        val uploadImageResponse = response?.body()
        if (uploadImageResponse != null) {
            if (uploadImageResponse.c == 200 && uploadImageResponse.d.isNotEmpty()) {
                // The inner loop breaks at the first empty slot, so each URL fills exactly one
                // pair; URLs beyond the empty slots are dropped.
                uploadImageResponse.d.forEach {
                    for (i in imagePairs.indices) {
                        if (TextUtils.isEmpty(imagePairs[i].second)) {
                            val first = imagePairs[i].first
                            imagePairs[i] = Pair(first, it)
                            // Caching the URL lets a later start with a compressed file of the
                            // same content skip the upload for 12 hours.
                            CacheUtils.saveCache(mContext, first, CacheData(it, first, System.currentTimeMillis()))
                            break
                        }
                    }
                }
                status = 3
                progressListener?.invoke(status, this)
                notifyChanged()
                mService.requestAIGC(mContext, userId, signKey, imagePairs.map { it.second }, userLevel)
                return
            }
            cause = if (uploadImageResponse.d == null) {
                // Example: c = 401 gives code 120401.
                code = 120000 + uploadImageResponse.c
                "code=${uploadImageResponse.c}, body.d(url)=null, " + "msg=${uploadImageResponse.m}"
            } else {
                code = 120000 + uploadImageResponse.c
                "code=${uploadImageResponse.c}, msg=${uploadImageResponse.m}"
            }
            notifyChanged()
            Log.e(TAG, "InpaintTask::Error! fun->uploadFaceImageSuccess, cause= $cause")
        } else {
            // A null response adds 0, giving 110000; an HTTP 500 with no body gives 110500.
            code = 110000 + (response?.code() ?: 0)
            cause = when {
                response == null -> {
                    "response=null"
                }

                response.body() == null -> {
                    "body=null, code=${response.code()}, msg=${response.message()}"
                }

                else -> {
                    "code=${response.code()}, msg=${response.message()}"
                }
            }
            notifyChanged()
            Log.e(TAG, "InpaintTask::Error! fun->uploadFaceImageSuccess, case=$cause")
        }
        handleError(code, cause)
    }

    /**
     * A 200 reply with masks fixes progress at 50, then downloads each mask or, without auto
     * download, jumps to 100 and finishes. A 200 reply with no masks ends with 323000, any other
     * body with 320000 + c and a missing body with 5000.
     */
    override fun getAIGCResultSuccess(response: Response<AIGCMaskResult>?) {
        val result = response?.body()
        val code: Int
        val cause: String
        if (result != null) {
            if (result.c == 200 && result.d != null) {
                cause = "c=${result.c}, msg=${result.m}"
                if (result.d.maskUrlList == null || result.d.maskUrlList.isEmpty()) {
                    Log.e(TAG, "InpaintTask::Error! fun->getAIGCResultSuccess, cause=$cause")
                    // Clears every pending handler message, not only the progress tick, before
                    // finishing.
                    handler.removeCallbacksAndMessages(null)
                    handleError(323000, cause)
                } else {
					// Stops the timed progress ticks now that the real result is here; 50 becomes
					// the base that the download listeners add to.
					handler.removeMessages(100)
					progress = 50f
                    val maskList = result.d.maskUrlList
					totalCount = maskList.size
                    Log.d(TAG, "InpaintTask::getAIGCResultSuccess output = $maskList")
                    notifyChanged()
					// All downloads are started together, one per mask; the index keeps their file
					// names apart.
					if (isAutoDownload) {
                        maskList.forEachIndexed { index, maskUrl ->
                             downloadMask(maskUrl,index)
                        }
                    } else {
						currentProgress = 100f
                        notifyChanged()
						notifyChanged()
						finishTask()
					}
                }
                return
            }
            cause = if (result.d == null) {
                "code=${result.c}, d=null, msg=${result.m}"
            } else {
                "code=${result.c}, msg=${result.m}"
            }
            // Example: c = 500 gives code 320500.
            code = 320000 + result.c
        } else {
            cause = when {
                response == null -> {
                    "response=null"
                }

                response.body() == null -> {
                    "body=null, code=${response.code()}, msg=${response.message()}"
                }

                else -> {
                    "code=${response.code()}, msg=${response.message()}"
                }
            }
            code = 5000
        }
        Log.e(TAG, "InpaintTask::Error! fun->getAIGCResultSuccess, cause=$cause")
        handleError(code, cause)
    }

    /**
     * 下载结果
     */
    private fun downloadMask(
        maskUrl: MaskUrl,
        index: Int
    ) {
        Log.d(TAG,"InpaintTask::download mask url=${maskUrl.url}" )
        // Slashes, backslashes and the platform separator become underscores, so a label cannot
        // add directory levels to savePath; a null label becomes the text "null".
        val label = "${maskUrl.label}".replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_')
        // Example: index 2 and label a/b give 2_<current millis>_a_b_mask.png.
        val filename = index.toString() + "_" + System.currentTimeMillis()+"_"+label+ "_mask.png"
        // start strips a trailing separator from saveDir, so exactly one separator joins the two
        // here.
        val savePath = "$saveDir${File.separator}$filename"
        status = 5
        progressListener?.invoke(status, this)
        // downloader is dereferenced with !!, so configure must pass one whenever autoDownload is
        // true.
        downloader!!.download(maskUrl.url, savePath, object : DownloadListener {
            override fun onStart() {
                notifyChanged()
            }

            // Worked example: base 50, totalCount 4, finishedCount 1 and the current file at 50
            // give 50 + 12.5 × 1.5 = 68.75.
            override fun onProgress(progress: Int) {
                // Each mask owns an equal share of the remaining 50, made of finished masks plus
                // the current file's fraction.
                currentProgress = this@InpaintTask.progress + 50f / totalCount * (finishedCount + progress / 100f)
                notifyChanged()
            }

            override fun onDownloadFailure(code: Int, msg: String?) {
				// A failed mask still counts as reported, so the task can end once every download
				// has answered; ending this way skips status 6 and progress 100.
				finishedCount++
                notifyChanged()
                if (finishedCount == totalCount) {
					notifyChanged()
					finishTask()
                }
            }

            override fun onFinish(result: String?) {
                // A null result neither counts as reported nor ends the task.
                if (result == null) {
                    notifyChanged()
                } else {
					Log.d(TAG,"InpaintTask::download save path=$result,label:${maskUrl.label}" )
                    finishedCount++
                    notifyChanged()
                    if (finishedCount == totalCount) {
                        // Whichever callback brings the count to totalCount ends the task, but
                        // only this branch sets status 6 and progress 100 first.
                        status = 6
						currentProgress = 100f
						notifyChanged()
						notifyChanged()
						finishTask()
                    }
                }
            }
        })
    }

    /**
     * 处理错误
     */
    private fun handleError(
        code: Int,
        cause: String
    ) {
        // Both branches stop messages 100 and 101 and then call finishTask, which clears every
        // other pending message too.
        if (code == 5000) {
            handler.removeMessages(100)
			handler.removeMessages(101)
            notifyChanged()
            finishTask()
            return
        }
        handler.removeMessages(100)
		handler.removeMessages(101)
        notifyChanged()
        finishTask()
    }

    override fun finishTask() {
        // Returns at once when already finished, so repeated errors or a late download callback
        // cannot report status 8 to progressListener twice.
        if (status == 8) {
            return
        }
        handler.removeCallbacksAndMessages(null)
        pendingTask = null
        deferredTask = null
        mService.setCallback(null)
        taskListener = null
        // 8 is final: start returns for any status above 0, so a finished task cannot start again.
        status = 8
        progressListener?.invoke(status, this)
        imagePairs.clear()
        startTime = 0L
        finishedCount = 0
        totalCount = 0
    }

    /**
     * 计算进度
     */
    private fun advanceProgress() {
        // Each tick adds 0.2, so reaching maxProgress from 0 takes maxProgress × 5 ticks, e.g. 450
        // for 90; dividing pollIntervalMs by that count makes the ticks together last about
        // pollIntervalMs.
        currentProgress = currentProgress + 0.2f
        notifyChanged()
		// Ticks stop rescheduling once currentProgress reaches maxProgress, which configure sets
		// to 90 or 95.
		if (currentProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(100, pollIntervalMs / maxProgress / 5)
        }
    }

    private fun notifyChanged() {
        // the listener is only read here, no callback is invoked
        taskListener
    }

//*************************************************** 外部使用方法 *************************************************************

    override fun getTaskType(): Int {
        return 5
    }

    /**
     * 开始任务
     */
    override fun start(param: AiFaceRequestParam) {
        // Only a task at status 0 starts.
        if (status > 0){
            return
        }
        // check saveDir
        if (isAutoDownload){
            if (saveDir.isNullOrEmpty()){
                handleError(31100, "invalid parameter")
                return
            }
            // The trailing separator is removed because downloadMask appends one.
            if (saveDir!!.endsWith(File.separator)) saveDir = saveDir!!.substring(0, saveDir!!.length -1)
        }
        // check srcImagePaths
        if (param.imagePaths.isNullOrEmpty()) {
            handleError(31802, "invalid parameter")
            return
        }
        // check templateId
        if (TextUtils.isEmpty(templateId)) {
            handleError(31400, "invalid parameter")
            return
        }
        // check srcImagePaths exist
        param.imagePaths?.forEach {
            // The first missing path ends the whole start with 31500.
            if (!File(it).exists()) {
                handleError(31500, "invalid parameter")
                return
            }
        }

        isInterrupted = false
        srcPaths.clear()
        srcPaths.addAll(param.imagePaths!!)
		// From here upload and result replies come back to this object.
		mService.setCallback(this)
        val imageFileList = CopyOnWriteArrayList<File>()
        imageFileList.clear()
        // Compression and hashing run on Dispatchers.Default; the status == 8 checks below end the
        // coroutine early when the task has already finished elsewhere.
        CoroutineScope(Dispatchers.Default).launch {
            //compress image
            if (srcPaths.isNotEmpty()){
                for (i in srcPaths.indices) {
                    imageFileList.add(File(srcPaths[i]))
                }
            }
            status = 1
            progressListener?.invoke(status, this@InpaintTask)
            notifyChanged()
            // Stops here if an error finished the task while the coroutine was starting.
            if (status == 8) {
                return@launch
            }
            for (i in imageFileList.indices) {
                if (!FileUtils.isFileExists(imageFileList[i])) {
                    handleError(31600, "file does not exist!")
                    return@launch
                }
                val compressData = CacheUtils.getCache(mContext,
                    CacheUtils.getStringMd5(srcPaths[i]), CacheCompressData::class.java)
                if (compressData != null) {
                    Logger2.debug(TAG, " compress has cache:${compressData.path},md5:" +
                        CacheUtils.getStringMd5(srcPaths[i]))
                    if (File(compressData.path).exists()) {
                        Logger2.debug(TAG, " compress file is exists：${compressData.path}")
                    } else {
                        Logger2.debug(TAG, " compress file not found：${compressData.path}")
                    }
                } else {
                    Logger2.debug(TAG, " compress no cache:,md5:" + CacheUtils.getStringMd5(srcPaths[i]))
                }
                // A cached compressed file is reused only when younger than 43200000 ms (12
                // hours), its path is non-empty and the file still exists.
                if (compressData != null && System.currentTimeMillis() - compressData.t
                    < 43200000L && !TextUtils.isEmpty(compressData.path)
                    && File(compressData.path).exists()) {
                    Logger2.debug(TAG, "find compress image")
                    imageFileList[i] = File(compressData.path)
                } else {
                    // An expired or dangling entry is removed first, so the fresh entry saved
                    // below replaces it.
                    if (compressData != null) {
                        Logger2.debug(TAG, "expire,delete compress file")
                        CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(srcPaths[i]))
                    }
                    // The file is compressed to param's width and height as JPEG within
                    // maxFileSize, then cached under the source path's hash with the current time.
                    imageFileList[i] = Compressor.compress(mContext, imageFileList[i])  {
                        resolution(param.width, param.height)
                        format(Bitmap.CompressFormat.JPEG)
                        size(param.maxFileSize)
                    }
                    val path = imageFileList[i].absolutePath
                    CacheUtils.saveCache(mContext,
                        CacheUtils.getStringMd5(srcPaths[i]), CacheCompressData(path,
                            CacheUtils.getStringMd5(srcPaths[i]), System.currentTimeMillis()))
                    Logger2.debug(
                        TAG, " compress add image path:$path,md5:" +
                            CacheUtils.getStringMd5(srcPaths[i])
                    )
                }
            }
            if (status == 8) {
                return@launch
            }
            notifyChanged()
            val fusionImageList: ArrayList<Pair<String, String>> = ArrayList()
            for (i in 0 until imageFileList.count()) {
                // The key hashes the compressed file's content, so identical compressed bytes
                // reuse the same uploaded URL.
                val uploadId = CacheUtils.getFileMd5(imageFileList[i]) + "_fusion"
                val cacheData = CacheUtils.getCache(mContext, uploadId, CacheData::class.java)
                // The same 12-hour age rule as the compression cache, plus a non-empty URL.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t <
                    43200000L && !TextUtils.isEmpty(cacheData.url)) {
                    imagePairs.add(Pair(uploadId, cacheData.url))
                } else {
                    if (cacheData != null) {
                        CacheUtils.removeCache(mContext, uploadId)
                    }
                    // Images that need uploading still get a pair with an empty URL, which keeps
                    // imagePairs in image order for uploadFaceImageSuccess to fill.
                    fusionImageList.add(Pair(uploadId, imageFileList[i].absolutePath))
                    imagePairs.add(Pair(uploadId, ""))
                }
            }
            // upload LACK -> request
            if (fusionImageList.size > 0) {
                val multipartList = ArrayList<MultipartBody.Part>()
                fusionImageList.forEach {
                    try {
                        val multipart = CacheUtils.toMultipartFile(it.second,
                            "files", it.first)
                        multipartList.add(multipart)
                    } catch (exception: NullPointerException) {
                        // A part that could not be built drops its empty pair too, so the
                        // remaining empty slots match the parts actually sent.
                        val slot = imagePairs.indexOfFirst { p -> p.first == it.first && p.second.isEmpty() }
                        if (slot >= 0) imagePairs.removeAt(slot)
                    }
                }
                if (multipartList.isEmpty()) {
                    Log.e(TAG, "InpaintTask::Error! fun->requestAIGC params error, finish")
                    handleError(31700, "internal error!")
                    return@launch
                }
                status = 2
                progressListener?.invoke(status, this@InpaintTask)
                notifyChanged()
                notifyChanged()
                // uploadFaceImageSuccess handles the reply to this upload.
                mService.uploadImages(mContext, userId, signKey, multipartList)
            } else {
                // image ready, go request
                status = 3
                // Every image already had a cached URL, so the upload step is skipped.
                progressListener?.invoke(status, this@InpaintTask)
                notifyChanged()
                mService.requestAIGC(mContext, userId, signKey,
                    imagePairs.map { it.second }, userLevel)
            }
        }
    }

    /**
     * 初始化任务参数
     */
	fun configure(
		service:InpaintServer,
		templateId: String?,
		autoDownload: Boolean,
		downloader: Downloader?,
		saveDir: String?,
		userid: String,
		signKey: String ,
        userLevel:Int
	) {
		// Must run before start. start also needs a non-empty templateId and, with auto download,
		// a non-empty saveDir, otherwise it ends with an error code.
		this.mService = service
		this.templateId = templateId
		userId = userid
        this.userLevel = userLevel
		isAutoDownload = autoDownload
		this.downloader = downloader
		// maxProgress is the ceiling for the timed ticks in advanceProgress: 90 with auto
		// download, 95 without.
		maxProgress = if (autoDownload) 90 else 95
		this.saveDir = saveDir
		this.signKey = signKey
	}

    override fun handleMessage(msg: Message) {
        // Only message 100 drives progress; other message codes are ignored here.
        if (msg.what != 100) {
            return
        }
        if (deferUpdates) {
            deferredTask = Runnable { advanceProgress() }
        } else {
            advanceProgress()
        }
    }
}
