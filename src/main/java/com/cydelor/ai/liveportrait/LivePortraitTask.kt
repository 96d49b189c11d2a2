/*
 * Runs one portrait-video job against a remote service. start() checks the input images, then
 * compresses them on a Dispatchers.IO coroutine, reusing compressed files and uploaded URLs cached
 * by md5, and uploads only what has no URL before asking the service to create the task. Service
 * replies come in through the LivePortraitCallback overrides, which advance the numeric status and
 * report each change through stateCallback. Once the task exists, two handler messages drive it:
 * one moves a simulated progress bar and the other polls the result every few seconds until
 * success, failure or timeout. On success the video is either downloaded into saveDir or handed
 * over as a URL, and each terminal path ends in release(); configure() must run before start()
 * because it assigns the lateinit liveService.
 */
package com.cydelor.ai.liveportrait

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

class LivePortraitTask(mContext: Context) : BaseTask(mContext), LivePortraitCallback {

    /**
     * The product is computed as an Int and only then widened to Long. It stays under
     * Int.MAX_VALUE (about 2.1 billion), so it does not overflow. handleMessage fails a poll with
     * 32900 once the time since requestStartMs exceeds this value.
     */
    private val timeoutMs = (10 * 60 * 1000 * 145).toLong()

    // 上传的图片：md5 key 与上传后的 url 一一对应，未上传时 url 为空
    private val imageList: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Holds md5/url pairs in the same way as imageList. uploadFaceImageSuccess only fills its
     * entries that still have an empty url, and only after every imageList entry already has one.
     * Its first url is then passed as params["maskUrl"].
     */
    private val maskList:MutableList<Pair<String, String>> = ArrayList()

    // 任务状态：1->开始处理图片，2->开始上传，3->上传完成，4->任务已创建，5->开始下载，6->下载完成，8->任务结束
    private val downProcess5 = 5
    
    /**
     * Called after each status change, including the 8 set by release(). Calls made inside
     * start()'s coroutine run on a Dispatchers.IO thread.
     */
    var stateCallback: ((state: Int, task:LivePortraitTask) -> Unit)?= null

    /**
     * start() resets this to null before building the upload, so a value set here does not survive
     * into the upload step.
     */
    private var jobParam: String? = null
    private var ifFace = false
    private var historyTask = false
    /**
     * Stays false until requestAIGCSuccess records a taskId. Before that, a 5000 error in
     * handleError fails the task at once instead of scheduling another poll.
     */
    private var isNetworkExceptionRetry = false

    fun setJobParam(jobParam: String?) {
        this.jobParam = jobParam
    }

    /**
     * Must run before start() and before any callback, because it assigns the lateinit liveService
     * and the userId, token, templateId and modelId that the requests send. modelId is later read
     * with !!, and that read is satisfied by this non-null parameter.
     */
    fun configure(
        templateid: String,
        service: LivePortraitServer,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid:String,
        signKey:String,
        userLevel: Int,
        token: String,
        modelId: String,
        ifFace: Boolean,
    ) {
        templateId = templateid
        liveService = service
        userId = userid
        this.userLevel = userLevel
        isAutoDownload = autoDownload
        this.downloader = downloader
        // With autoDownload the simulated bar stops at 90. The real download progress in
        // downloadVideo then fills the range from wherever the bar stopped up to 100.
        progressLimit = if (autoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
        this.token = token
        this.modelId = modelId
        this.ifFace = ifFace
        // Service responses come back through the LivePortraitCallback overrides below. release()
        // detaches this callback again.
        liveService.setCallback(this)
    }

    private val appContext: Context = mContext
    private lateinit var liveService: LivePortraitServer
    private var finishedCount = 0
    /**
     * Incremented once per successful poll that starts a download, and zeroed by release().
     */
    private var downloadAttempts = 0
    private var progressLimit: Int = 95 // 自动下载时为90，其他情况为95
    /**
     * When true, handleMessage parks the tick or poll in tickRunnable or pollRunnable instead of
     * running it. release() drops both runnables.
     */
    private var deferUiUpdates = false

//  轮询进度条
    private fun tickProgress() {
        currentProgress = currentProgress + 0.2f
        taskListener?.onUpdateProgress(currentProgress)
        if (currentProgress < progressLimit) {
            handler.sendEmptyMessageDelayed(
                HANDLER_FLAG_PROGRESS_JOB,
                estimatedDuration / progressLimit / 5
            )
        }
    }

    private var pollRunnable: Runnable? = null
    private var tickRunnable: Runnable? = null
    /**
     * Captured in getAIGCResultSuccess as the bar's value when the result arrived. Download
     * progress is scaled into the span between this value and 100.
     */
    private var progressBase: Float = 0F
    /**
     * Receives an entry of 0 for each download url, and release() clears it.
     */
    private val urlProgress: HashMap<String, Int> = HashMap()

    private fun downloadVideo(url: String) {
        urlProgress.put(url, 0)
        Log.d(TAG, "LivePortraitTask::download video url=$url")
        // A millisecond timestamp gives each download its own file name in saveDir. start()
        // has already removed any trailing separator from that directory.
        val fileName = System.currentTimeMillis().toString() + ".mp4"
        // saveDir has no trailing separator at this point, so joining with File.separator gives
        // exactly one separator before the timestamped file name.
        val outFilePath: String = "" + saveDir + File.separator + fileName
        status = downProcess5
        stateCallback?.invoke(status,this)
        // downloadVideo is reached only when isAutoDownload is true. configure() must therefore
        // have received a non-null downloader together with autoDownload=true, or this !! throws.
        downloader!!.download(url, outFilePath, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            override fun onProgress(progress: Int) {
                // Maps the downloader's 0–100 onto the remaining span. For example, with
                // progressBase 60 and progress 50 the result is 60 + 50 × 40 / 100 = 80.
                val currProgress = progressBase + (progress * (100 - progressBase) / 100f)
                currentProgress = currProgress
                taskListener?.onUpdateProgress(currentProgress)

            }

            override fun onFinish(result: String?) {
                // A null or empty saved path counts as a failed save. It goes through
                // onDownloadFailure and so into handleError with code -9, which ends the task.
                if (TextUtils.isEmpty(result)) {
                    onDownloadFailure(-9, "save failed!")
                } else {
                    Log.d(TAG, "LivePortraitTask::download save path=$result")
                    status = 6
                    stateCallback?.invoke(status,this@LivePortraitTask)
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onDownloadComplete(result)
                    resultPath = result
                    taskListener?.onFinish()
                    // release() also removes the task listener, so the listener calls must come
                    // before it.
                    release()
                }
            }

            override fun onDownloadFailure(code: Int, error: String?) {
                val info = error ?: "Unknown"
                Log.e(
                    TAG, "LivePortraitTask::Error! fun->downloadVideo, download video failure, " +
                            "msg=$info"
                )
                // Any code other than 5000 is terminal in handleError: it reports onFailure and
                // releases the task.
                handleError(code, info)
            }
        })
    }

    /**
     * This is the single failure path. Code 5000, a poll reply without a body, schedules another
     * poll 5 s later instead of failing, but only after the task exists and only while retryCount
     * < 2. That allows two retries in a row, because a valid poll resets retryCount. Every other
     * code, and 5000 once the retries are used up, stops both handler messages, calls onFailure
     * unless call is false, and releases the task.
     */
    private fun handleError(code: Int, info: String?, call: Boolean = true) {
        var errCode = code
        if (code == 5000) {
            if (retryCount < 2 && isNetworkExceptionRetry) {
                // 网络异常，5秒后再次查询结果
                handler.removeMessages(HANDLER_FLAG_FETCH_RESULT)
                handler.sendEmptyMessageDelayed(HANDLER_FLAG_FETCH_RESULT, 5000L)
                retryCount++
                return
            }
            else{
                handler.removeMessages(HANDLER_FLAG_PROGRESS_JOB)
                handler.removeMessages(HANDLER_FLAG_FETCH_RESULT)
                if (call){
                    taskListener?.onFailure(errCode, info)
                }
            }
            release()
            return
        }
        handler.removeMessages(HANDLER_FLAG_PROGRESS_JOB)
        handler.removeMessages(HANDLER_FLAG_FETCH_RESULT)
        if (call){
            taskListener?.onFailure(errCode, info)
        }
        release()
        return
    }

    private var requestStartMs: Long = 0
    private var estimatedDuration: Long = 0

    /**
     * Returns without doing anything when jobId or userId is empty, and then no further poll is
     * scheduled from here. Rescheduling happens only in the result callbacks.
     */
    private fun requestResult() {
        if (TextUtils.isEmpty(jobId)) {
            return
        }
        if (TextUtils.isEmpty(userId)) {
            return
        }
        val userToken = token
        liveService.queryLivePortraitTask(
            appContext,
            userId,
            jobId!!,
            userToken
        )
    }

    /**
     * estimatedDuration sets the tick spacing used by requestAIGCSuccess and tickProgress.
     * Listeners learn the new value through onWaitTimeChange.
     */
    private fun updateDuration(value: Long) {
        this.estimatedDuration = value
        taskListener?.onWaitTimeChange(value)
    }


//  接口请求成功
    override fun requestAIGCSuccess(response: Response<LivePortraitResponse>?) {
        // 任务已创建后不再处理
        if (status >= 4) return
        // A missing body fails the task with 210000 plus the HTTP code, so a 500 reply gives
        // 210500. A null response gives 210000 alone.
        val body = response?.body()
        if (body == null){
            val errCode: Int
            val info: String
            if (response == null) {
                errCode = 0
                info = "response=null"
            } else if (response.body() == null) {
                errCode = response.code()
                info = "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                errCode = response.code()
                info = "code=${response.code()}, msg=${response.message()}"
            }
            Log.e(TAG, "LivePortraitTask::Error! fun->requestAIGCSuccess, case=$info")
            handleError(210000 + errCode, info)
            return
        }
        // All later steps key off status 4. Timestamping here is what starts the 87,000,000 ms
        // timeout checked in handleMessage.
        if (body.c == 200 && body.d?.taskId != null) {
            requestStartMs = System.currentTimeMillis()
            this.jobId = body.d.taskId
            if (jobId != null) {
                isNetworkExceptionRetry = true
                status = 4
                stateCallback?.invoke(status, this)
                taskListener?.onUploadComplete(this)
                // Sets the first estimate to 30 s. With progressLimit 95 the tick spacing is 30000
                // / 95 / 5 = 63 ms in integer division, so 475 ticks take about 29.9 s.
                updateDuration(30000L)
                // 估算时长 / 进度上限 / 5，即 tickProgress 的间隔
                handler.sendEmptyMessageDelayed(
                    HANDLER_FLAG_PROGRESS_JOB,
                    estimatedDuration / progressLimit /5
                )
                // 延迟发送轮询
                handler.sendEmptyMessageDelayed(
                    HANDLER_FLAG_FETCH_RESULT,
                    10000L
                )
            }
        } else {
            // A non-200 code or a missing taskId fails the task. Code 3042 is reported unchanged,
            // and any other code is offset by 220000, so 401 becomes 220401.
            val errCode: Int
            val info: String
            if (body.d == null) {
                errCode = body.c
                info = "code=${body.c}, d=null, msg=${body.m}"
            } else if (body.d.taskId == null) {
                errCode = body.c
                info = "code=${body.c}, jobId=null, msg=${body.m}"
            } else {
                errCode = body.c
                info = "code=${body.c}, jobId=${body.d}, msg=${body.m}"
            }
            Log.e(TAG, "LivePortraitTask::Error! fun->requestAIGCSuccess, cause=$info")
            if (3042 == errCode){
                handleError(3042, info)
            }
            else{
                handleError(220000 + errCode, info)
            }
        }
    }

    /**
     * Runs at most once per task. Any status above 0 makes it a no-op, so a released task (status
     * 8) cannot be started again. Each validation failure goes through handleError, which reports
     * onFailure and releases the task.
     */
    override fun start(aiItemRequest: AiFaceRequestParam) {

        if (status > 0) return

        if (isAutoDownload){
            if (saveDir.isNullOrEmpty()){
                val errCode = 31100
                val info = "invalid parameter"
                handleError(errCode, info)
                return
            }
            // Removes one trailing separator so that downloadVideo can add its own, turning
            // "/sdcard/out/" into "/sdcard/out".
            if(saveDir!!.endsWith(File.separator)){
                var save = ""
                save = saveDir!!
                save = save.substring(0,save.length -1)
                saveDir = save
            }
        }

        // Every source path must exist before any work starts. A single missing file fails the
        // whole task with 31500.
        if (aiItemRequest.imagePaths.isNullOrEmpty()) {
            handleError(31500, "invalid parameter")
            return
        }
        // 有多个素材，但其中有文件不存在
        for ( i in aiItemRequest.imagePaths!!)
        {
            val aimFile = File(i)
            if (!aimFile.exists()){
                handleError(31500, "invalid parameter")
                return
            }
        }

        historyTask = false
        srcPaths.clear()
        srcPaths.addAll(aiItemRequest.imagePaths!!)
        liveService.setCallback(this)
        compressedImages.clear()

        // Hashing, compression and cache access run on Dispatchers.IO. That means the state
        // callback and listener calls in this block are made from that thread. release() on the
        // main thread clears the lists, so each stretch that uses them or sets the state holds
        // compressedImages' lock and first checks that the task has not ended (state 8).
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(compressedImages) {
                if (status == 8) return@launch
                // compressedImages first holds the source files themselves. The loop below
                // replaces each entry with a reused or freshly compressed file at the same index.
                for (i in 0 until srcPaths.size) {
                    compressedImages.add(File(srcPaths[i]))
                }

                status = 1
            }
            stateCallback?.invoke(status, this@LivePortraitTask)
            taskListener?.onUploadStart()
            val count = synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages.size
            }

            // 校验文件是否存在，有可用的压缩缓存则复用，否则压缩
            for (i in 0 until count) {
                val image = synchronized(compressedImages) {
                    if (status == 8) return@launch
                    compressedImages[i]
                }
                // The file is checked again on the IO thread. If it is gone, the task fails with
                // 31600, and handleError then runs on this thread.
                if (!FileUtils.isFileExist(image)) {
                    val errCode = 31600
                    val info = "file does not exist!"
                    handleError(errCode, info)
                    return@launch
                }
                // The compression cache is keyed by the md5 of the source path string, so a cache
                // hit depends on the path and not on the file's contents.
                var compress: BaseModel.CacheCompressData?
                compress = CacheUtils.getCacheData(
                    appContext,
                    CacheUtils.getStringMd5(srcPaths[i]),
                    BaseModel.CacheCompressData::class.java
                )
                if(compress != null){
                    Logger2.debug(TAG, " compress has cache:" + compress.path + ",md5:" + CacheUtils.getStringMd5(srcPaths[i]))
                    if(File(compress.path).exists()){
                        Logger2.debug(TAG, " compress file is exists：" + compress.path)
                    }
                    else
                    {
                        Logger2.debug(TAG, " compress file not found：" + compress.path)
                    }
                }
                else
                {
                    Logger2.debug(TAG, " compress no cache:"  + ",md5:" + CacheUtils.getStringMd5(srcPaths[i]))
                }
                // 43200000 ms is 12 hours. A cached compression is reused only if it is younger
                // than that, has a non-empty path and that file still exists.
                if (compress != null
                    && System.currentTimeMillis() - compress.t < 43200000L
                    && !TextUtils.isEmpty(compress.path)
                    && File(compress.path).exists()
                ) {
                    Logger2.debug(TAG, "find compress image")
                    // 复用压缩后的文件
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = File(compress.path)
                    }
                } else {
                    // 过期清除
                    if (compress != null) {
                        Logger2.debug(TAG, "expire,delete compress file")
                        CacheUtils.removeCacheData(appContext, CacheUtils.getStringMd5(srcPaths[i]))
                    }
                    val file = image
                    // 压缩文件
                    val compressedImage = Compressor.compress(
                        appContext,
                        file
                    ) {
                        resolution(aiItemRequest.width, aiItemRequest.height)
                        format(Bitmap.CompressFormat.JPEG)
                        size(aiItemRequest.maxFileSize)
                    }
                    // compressedImages now holds compressed files at the same indices as srcPaths. The
                    // upload step below relies on that.
                    synchronized(compressedImages) {
                        if (status == 8) return@launch
                        compressedImages[i] = compressedImage
                    }

                    // 缓存：以源文件的 md5 为 key，保存压缩文件的路径
                    CacheUtils.saveCacheData(appContext, CacheUtils.getStringMd5(srcPaths[i]),
                        BaseModel.CacheCompressData(compressedImage.absolutePath,CacheUtils.getStringMd5(srcPaths[i]), System.currentTimeMillis()))
                    Logger2.debug(TAG, " compress add image path:" + compressedImage.absolutePath+ ",md5:" + CacheUtils.getStringMd5(srcPaths[i]))
                }
            }
            
            // The paths are copied under the lock, so the listener callback below runs without
            // holding it.
            val paths = synchronized(compressedImages) {
                if (status == 8) return@launch
                compressedImages.map { it.absolutePath }
            }

            // 上传前由监听方替换图片
            val compressImagePathList: List<String>? =
                taskListener?.onCompressedPaths(paths)
            synchronized(compressedImages) {
                if (status == 8) return@launch
                compressImagePathList?.let { compressList ->
                    for (i in compressList.indices) {
                        if (!TextUtils.isEmpty(compressList[i])) {
                            val imageFile = File(compressList[i])
                            if (imageFile.exists()) {
                                compressedImages[i] = imageFile
                            }
                        }
                    }
                }
                val partList: MutableList<Pair<String, String>> = ArrayList()
                for (file in compressedImages) {
                    // md5
                    val md5 = CacheUtils.getFileMd5(file) + "_fusion"
                    val cacheData =
                        CacheUtils.getCacheData(appContext, md5, BaseModel.CacheData::class.java)
                    // A cached upload url is reused under the same 12-hour rule, and only if the
                    // url is non-empty. Otherwise the file is queued in partList and gets an empty
                    // placeholder in imageList.
                    if (cacheData != null
                        && System.currentTimeMillis() - cacheData.t < 43200000L
                        && !TextUtils.isEmpty(cacheData.url)
                    ) {
                        // 复用
                        imageList.add(Pair(md5, cacheData.url))
                    } else {
                        // 过期清除
                        if (cacheData != null) {
                            CacheUtils.removeCacheData(appContext, md5)
                        }

                        val filePath = file.absolutePath
                        partList.add(Pair(md5, filePath))
                        // 占位
                        imageList.add(Pair(md5, ""))
                    }
                }

                jobParam = null
                maskList.clear()

                if (partList.size > 0) {
                    // 有需要上传的文件
                    val list: MutableList<MultipartBody.Part> = ArrayList()
                    for (pair in partList) {
                        // A NullPointerException while building one part drops that file's
                        // placeholder, and the task goes on with fewer images. Only when every
                        // part fails does it stop with 31700.
                        try {
                            val part = CacheUtils.getMultipartBodyPart(
                                pair.second, "files", pair.first
                            )
                            list.add(part)

                        } catch (e: NullPointerException) {
                            imageList.remove(Pair(pair.first, ""))
                        }
                    }
                    if (list.isEmpty()) {
                        Log.e(TAG, "LivePortraitTask::Error! fun->requestAIGC params error, finish")
                        handleError(31700, "internal error!")
                        return@launch
                    }
                    status = 2
                    stateCallback?.invoke(status,this@LivePortraitTask)
                    taskListener?.let {
                        it.onImagePaths(
                            srcPaths,
                            compressedImages.map { p -> p.absolutePath }
                        )
                    }
                    taskListener?.onEvent("AIface_loadingPage_upload", null)

                    // The upload reply is expected in uploadFaceImageSuccess or
                    // uploadFaceImageFailure. That reply fills the placeholders in imageList
                    // order, which is also the order of the parts in this list.
                    liveService.uploadFaceImage(
                        appContext,
                        userId,
                        token,
                        list
                    )
                } else {
                    // 所有图片都有缓存的 url，直接创建任务
                    status = 3
                    stateCallback?.invoke(status, this@LivePortraitTask)
                    // upload done
                    taskListener?.let {
                        it.onResultPaths(
                            srcPaths,
                            compressedImages.map { p -> p.absolutePath }, // origin path
                            imageList.map { p -> p.second } // compress url
                        )
                    }

                    val maskUrls = maskList.map { it.second }
                    val maskURL = maskUrls.getOrNull(0)
                    Logger2.debug(TAG, "mask used to create task directly= $maskURL")
                    if (!TextUtils.isEmpty(maskURL)) {
                        params.put("maskUrl", maskURL!!)
                    }

                    // The reply to task creation is handled in requestAIGCSuccess, which ignores
                    // it once status is 4 or more, or in requestAIGCFailure.
                    liveService.createLivePortraitTask(
                        appContext, userId, token,
                        imageList.map { p -> p.second },
                        userLevel, templateId, modelId!!, ifFace
                    )
                }
            }
        }

    }

    override fun resumeJob(jobId: String, progress: Float) {
    }

    /**
     * A failed poll request does not end the task. It lowers the estimate to 10 s and polls again
     * after 5 s, with no count limit here. Only the timeout check in handleMessage stops this
     * loop.
     */
    override fun getAIGCResultFailure(throwable: Throwable?) {
        updateDuration(10000L)
        // 隔一会儿再查询
        handler.sendEmptyMessageDelayed(
            HANDLER_FLAG_FETCH_RESULT, 5000L
        )
    }

//  查询结果成功
    override fun getAIGCResultSuccess(response: Response<LivePortraitResponse>?) {
        // A reply without a body maps to code 5000, which handleError may retry up to twice once
        // the task exists.
        val body = response?.body()
        if (body == null) {
            val reason = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                "code=${response.code()}, msg=${response.message()}"
            }
            Log.e(TAG, "LivePortraitTask::Error! fun->getAIGCResultSuccess, cause=$reason")
            handleError(5000, reason)
            return
        }

        // A valid reply resets retryCount, so the two 5000 retries apply only to consecutive
        // failed polls.
        if (body.c == 200 && body.d != null) {
            retryCount = 0
            updateDuration(10000L)
            val logInfo = "c=200, status=${body.d.taskStatus}, msg=${body.m}"
            // This local value is the remote task's text state. It shadows the numeric status
            // field within this block.
            val status = body.d.taskStatus
            if ("success" == status) {
                // 停止进度条
                handler.removeMessages(HANDLER_FLAG_PROGRESS_JOB)
                // The bar stops here. Its current value becomes the base that downloadVideo scales
                // download progress onto.
                progressBase = currentProgress
                Log.d(TAG, "LivePortraitTask::getAIGCResultSuccess output = ${body.d}")
                if (isAutoDownload) {
                    downloadAttempts++
                    downloadVideo(body.d.videoUrl)
                } else {
                    resultUrl = body.d.videoUrl
                    taskListener?.onResultUrl(body.d.videoUrl)
                    currentProgress = 100f
                    taskListener?.onUpdateProgress(currentProgress)
                    taskListener?.onFinish()
                    release()
                }
            } else if ("fail" == status) {
                Log.e(TAG, "LivePortraitTask::Error! fun->getAIGCResultSuccess, cause=$logInfo")
                // Removing every message first keeps a queued poll or tick from running after the
                // failure. The code reported is 323000, with the remote state text as its message.
                handler.removeCallbacksAndMessages(null)
                handleError(323000, body.d.taskStatus)
            } else {
                // Any state other than "success" or "fail" counts as still running, and a new poll
                // is scheduled 5 s later.
                Log.d(TAG, "LivePortraitTask::getAIGCResultSuccess, result = $logInfo")
                // 继续轮询
                handler.removeMessages(HANDLER_FLAG_FETCH_RESULT)
                handler.sendEmptyMessageDelayed(
                    HANDLER_FLAG_FETCH_RESULT,
                    5000L
                )
            }
        } else {
            // A non-200 code or a missing d ends the task. Code 3036 is reported unchanged, and
            // any other code is offset by 320000.
            val reason = if (body.d == null) {
                "code=${body.c}, d=null, msg=${body.m}"
            } else {
                "code=${body.c}, msg=${body.m}"
            }
            Log.e(TAG, "LivePortraitTask::Error! fun->getAIGCResultSuccess, cause=$reason")
            if (3036 == body.c) {
                handleError(3036, reason)
            } else {
                handleError(320000 + body.c, reason)
            }
        }
    }

//  创建任务请求失败
    override fun requestAIGCFailure(throwable: Throwable?) {
        Log.e(TAG, "LivePortraitTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        // getErrorInfo builds the reported code and message from the 200000 base and the
        // throwable. Here the base marks failures of the task-creation request.
        val errorInfo = getErrorInfo(200000, throwable)
        handleError(errorInfo.code, errorInfo.message)
    }

//  图片上传失败
    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(TAG, "LivePortraitTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        // Same as requestAIGCFailure but with the 100000 base, which marks failures of the upload
        // request.
        val errorInfo = getErrorInfo(100000, throwable)
        handleError(errorInfo.code, errorInfo.message)
    }

//    图片上传成功
    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val body = response?.body()
        if (body == null) {
            var errCode = 0
            val reason: String
            if (response == null) {
                reason = "response=null"
            } else if (response.body() == null) {
                errCode = response.code()
                reason = "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                errCode = response.code()
                reason = "code=" + response.code() + ", msg=" + response.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed",reason)
            Log.e(TAG, "LivePortraitTask::Error! fun->uploadFaceImageSuccess, case=$reason")
            handleError(110000 + errCode, reason)
            return
        }
        if (body.c != 200 || body.d.isNullOrEmpty()) {
            val reason = if (body.d == null) {
                "code=" + body.c + ", body.d(url)=null, " + "msg=" + body.m
            } else {
                "code=" + body.c + ", msg=" + body.m
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed",reason)
            Log.e(TAG, "LivePortraitTask::Error! fun->uploadFaceImageSuccess, cause= $reason")
            handleError(120000 + body.c, reason)
            return
        }

        val imageUrlList: List<String> = body.d

        // Each returned url goes to the first imageList entry whose url is still empty, and is
        // cached under that entry's md5 for reuse within 12 hours. For example, imageList
        // [(a,u1),(b,""),(c,"")] and the reply [u2,u3] give b→u2 and c→u3. A url left over once
        // every image has one goes to maskList instead.
        for (suffix in imageUrlList) {
            // 依次填入第一个还没有 url 的图片
            var isCompressCached = false
            var i = 0
            while (i < imageList.size) {
                if (TextUtils.isEmpty(imageList[i].second)) {
                    val md5 = imageList[i].first
                    val url = suffix
                    imageList[i] = Pair(md5, url)

                    // 缓存
                    val data = BaseModel.CacheData(suffix, md5, System.currentTimeMillis())
                    CacheUtils.saveCacheData(appContext, md5, data)
                    isCompressCached = true
                    break
                }
                i++
            }

            // 图片都已有 url，则是 mask 的 url
            if (!isCompressCached) {
                var i = 0
                while (i < maskList.size) {
                    if (TextUtils.isEmpty(maskList[i].second)) {
                        val md5 = maskList[i].first
                        val url = suffix
                        maskList[i] = Pair(md5, url)
                        Logger2.debug(TAG, "Cache mask, md5= $md5 , url=$url")
                        // 缓存
                        val data = BaseModel.CacheData(suffix, md5, System.currentTimeMillis())
                        CacheUtils.saveCacheData(appContext, md5, data)
                        break
                    }
                    i++
                }
            }
        }

        status = 3
        stateCallback?.invoke(status, this)
        // upload done
        taskListener?.let {
            it.onResultPaths(
                srcPaths,
                compressedImages.map { p -> p.absolutePath }, // origin path
                imageList.map { p -> p.second } // compress pic url
            )
        }

        val maskUrls = maskList.map { it.second }
        val maskURL = maskUrls.getOrNull(0)
        Logger2.debug(TAG, "mask used to create task upload done = $maskURL")
        if (!TextUtils.isEmpty(maskURL)) {
            params.put("maskUrl", maskURL!!)
        }

        // The image urls are sent in imageList order, which follows compressedImages and therefore
        // srcPaths.
        liveService.createLivePortraitTask(
            appContext, userId, token,
            imageList.map { p -> p.second },
            userLevel, templateId, modelId!!, ifFace
        )
    }

    override  fun getTaskType(): Int {
        return 4
    }

    /**
     * Cancelling only releases the task: no onFailure is sent and no request to the service is
     * made here.
     */
    override fun cancel() {
        release()
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            HANDLER_FLAG_PROGRESS_JOB -> {
                if (deferUiUpdates) {
                    // 暂缓执行
                    tickRunnable = Runnable { tickProgress() }
                } else {
                    tickProgress()
                }
            }
            HANDLER_FLAG_FETCH_RESULT -> {
                // The timeout is checked only when a poll message fires, measured from the
                // creation time stamped in requestAIGCSuccess.
                if (System.currentTimeMillis() - requestStartMs > timeoutMs) {
                    handleError(32900, "timeout")
                    return
                }
                if (deferUiUpdates) {
                    // 暂缓执行
                    pollRunnable = Runnable { requestResult() }
                } else {
                    requestResult()
                }
            }
        }
    }

    /**
     * taskListener is cleared before status 8 is published. stateCallback still receives 8, but no
     * listener events follow from this task.
     */
    override fun release() {
        // State 8 makes release() run once. Repeated calls from cancel(), errors and finish do
        // nothing.
        if (status == 8) return
        // Removing all messages stops both the progress ticks and the pending polls.
        handler.removeCallbacksAndMessages(null)
        pollRunnable = null
        tickRunnable = null
        liveService.setCallback(null)
        taskListener = null
        // Under the lock the IO coroutine takes for each stretch, so it sees state 8 before it
        // touches the cleared lists again.
        synchronized(compressedImages) {
            status = 8
            stateCallback?.invoke(status, this)
            imageList.clear()
            maskList.clear()
            compressedImages.clear()
        }
        // These fields are reset after the lock is released. No IO stretch reads them.
        requestStartMs = 0
        finishedCount = 0
        downloadAttempts = 0
        urlProgress.clear()
    }

    companion object {
        private const val TAG = "LivePortraitTask"
        /**
         * These are the message ids handleMessage switches on: 100 for progress ticks and 101 for
         * result polls.
         */
        private const val HANDLER_FLAG_PROGRESS_JOB = 100
        private const val HANDLER_FLAG_FETCH_RESULT = 101
    }

}
