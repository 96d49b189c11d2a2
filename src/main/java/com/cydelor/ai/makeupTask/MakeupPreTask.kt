/*
 * Prepares images for a makeup detect request and hands the detect result to the callback. start
 * checks the input paths. An IO coroutine then swaps each image for a cached or freshly compressed
 * JPEG and reuses upload URLs that are still cached. Any remaining files are uploaded, and the
 * service is asked to create a detect task from the URL list. The MakeupServer reports back into
 * this object: onUploadImageSuccess fills the empty URL slots and starts detection, and
 * onDetectSuccess delivers a DetectResult and resets. State goes 1 (started), 2 (uploading), 3
 * (detecting), 8 (reset), and every change made here is followed by a stateListener call.
 * compressedImages is shared between the coroutine and reset under imagesLock, and initTask must
 * run before start because mService is lateinit.
 */
package com.cydelor.ai.makeupTask

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import ib.CacheUtils
import com.cydelor.ai.aigc.AIGCResult
import com.cydelor.ai.aigc.CancelResponse
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel.CacheCompressData
import com.cydelor.ai.base.BaseModel.CacheData
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.*
import listener.*
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Implements MakeupListener so that the service passed to initTask can report upload and detect
 * outcomes straight back to this task.
 */
class MakeupPreTask(private val mContext: Context) : BaseTask(mContext), MakeupListener {

    // 已经查询的次数
    private var stepCount = 0

    // 上一次进度
    private var lastStep = 0

    // 开始任务时间
    private var startTime = 0L

    // 进度条限制
    private var progressLimit = 95

    // 最大等待时长(ms)
    private val maxWaitingTimeMs = 87000000L

    // 图片md5和url映射集合
    private val imagePairs = arrayListOf<Pair<String, String>>()
    /**
     * Holds (key, url) slots filled by the same first-empty-url rule as imagePairs.
     * onUploadImageSuccess reaches it only after every imagePairs slot has a URL. start clears it
     * before uploading.
     */
    private val maskPairs = arrayListOf<Pair<String, String>>()
    /**
     * Guards compressedImages between the IO coroutine and reset, which may run on another thread.
     */
    private val imagesLock = Any()

    // 检测状态变化监听
    var stateListener: ((Int, MakeupPreTask) -> Unit)? = null
        private set

    private var isTest = false
    /**
     * Assigned only in initTask. start, reset and the detect retry in reportError read it, so any
     * of them called first throws UninitializedPropertyAccessException.
     */
    private lateinit var mService: MakeupServer
    /**
     * Cleared by start through setPendingId(null) before any upload.
     */
    private var pendingId: String? = null
    private var detectType: Int = 0


    /*
    1、压缩图片
    2、压缩结果检查
    3、生成最终上传的文件集，即图层map重新映射
    4、上传图片
    5、检测结果处理
    */
    override fun start(param: AiFaceRequestParam) {
        // Once a task has started, or has been reset to 8, further start calls do nothing.
        if (state > 0) {
            return
        }

        // With autoDownload the save directory must be non-empty, and one trailing separator is
        // dropped, so "/data/res/" becomes "/data/res".
        if (autoDownload) {
            if (localRes.isNullOrEmpty()) {
                reportError(31100, "invalid parameter")
                return
            }
            // remove final File.separator
            val dir = localRes!!
            if (dir.endsWith(File.separator)) {
                localRes = dir.substring(0, dir.length - 1)
            }
        }

        if (param.imagePaths.isNullOrEmpty()) {
            reportError(31500, "invalid parameter")
            return
        }

        // Every path must exist. Because forEach is inline, the first missing file reports 31500
        // and returns from start itself, before any state change.
        param.imagePaths?.forEach { imagePath ->
            val file = File(imagePath)
            if (!file.exists()) {
                reportError(31500, "invalid parameter")
                return
            }
        }

        detectType = param.detectType
        isFinished = false
        srcImagesPath.clear()
        srcImagesPath.addAll(param.imagePaths!!)

        // Rebinds the listener in case reset detached it.
        mService.setListener(this)
        // 以下操作存在IO,在线程中操作
        compressedImages.clear()
        // start returns at once; all further progress arrives through callback and stateListener.
        CoroutineScope(Dispatchers.IO).launch {
            // compressedImages begins as the original files, so index i stays paired with
            // srcImagesPath[i] while entries are later replaced.
            for (i in srcImagesPath.indices) {
                compressedImages.add(File(srcImagesPath[i]))
            }

            state = 1
            stateListener?.invoke(state, this@MakeupPreTask)

            callback?.onDetectStart()

            // A reset triggered inside onDetectStart sets state 8 and ends the pipeline here.
            if (state == 8) {
                return@launch
            }
            /********************* 1、压缩图片 **********************/
            /********************************************************/
            for (i in compressedImages.indices) {
                //判断文件是否存在
                val file = imageAt(i) ?: return@launch
                // imageAt gives null once reset has cleared the list, which ends the coroutine
                // quietly.
                if (!FileUtils.exists(file)) {
                    reportError(31600, "file does not exist!")
                    return@launch
                }

                //判断该文件是否有压缩缓存
                val result = CacheUtils.getCache(
                    mContext, CacheUtils.md5(srcImagesPath[i]), CacheCompressData::class.java
                )
                // The compression cache is keyed by CacheUtils.md5 of the source path string, not
                // of the file contents.
                if (result != null) {
                    Logger.d(
                        "MakeupPreTask",
                        " compress has cache:" + result.path + ",md5:" + CacheUtils.md5(srcImagesPath[i])
                    )
                    val filePath = result.path
                    if (File(filePath).exists()) {
                        Logger.d("MakeupPreTask", " compress file is exists：${result.path}")
                    } else {
                        Logger.d("MakeupPreTask", " compress file not found：${result.path}")
                    }
                } else {
                    Logger.d("MakeupPreTask", " compress no cache:,md5:" + CacheUtils.md5(srcImagesPath[i]))
                }
                //若有，且未过期(12小时)，且存在，则进行下一张
                if (result != null && System.currentTimeMillis() - result.time < 12 * 3600 * 1000 && !TextUtils.isEmpty(
                        result.path
                    ) && File(result.path).exists()
                ) {
                    // A hit is reused only when younger than 12*3600*1000 = 43,200,000 ms and its
                    // non-empty path still exists.
                    Logger.d("MakeupPreTask", "find compress image")
                    // A false result means reset shrank the list, so the pipeline stops.
                    if (!setImageAt(i, File(result.path))) {
                        return@launch
                    }
                    continue
                }
                //若有缓存，且过期或文件不存在，则删除该缓存
                if (result != null) {
                    // A stale entry, too old or pointing at a vanished file, is removed before the
                    // image is recompressed.
                    Logger.d("MakeupPreTask", "expire,delete compress file")
                    CacheUtils.remove(mContext, CacheUtils.md5(srcImagesPath[i]))
                }
                //压缩图片
                val mFile = imageAt(i) ?: return@launch
                // Resizes to the request's max width and height and writes a JPEG at the requested
                // quality.
                val resultFile = Compressor.compress(mContext, mFile) {
                    resize(param.maxWidth, param.maxHeight)
                    format(Bitmap.CompressFormat.JPEG)
                    quality(param.quality)
                }
                //添加压缩缓存
                if (!setImageAt(i, resultFile)) {
                    return@launch
                }
                // The entry stores the compressed file's absolute path, its key and the current
                // time, which the age check above reads on the next run.
                val md5 = CacheUtils.md5(srcImagesPath[i])
                CacheUtils.putCache(
                    mContext, md5, CacheCompressData(resultFile.absolutePath, md5, System.currentTimeMillis())
                )
                Logger.d(
                    "MakeupPreTask", " compress add image path:" + resultFile.absolutePath + ",md5:" + CacheUtils.md5(srcImagesPath[i])
                )

            }
            //取消判断
            if (state == 8) {
                return@launch
            }
            //重新映射压缩集合和图片路径集合，以备缓存
            callback?.apply {
                // The callback may return a replacement path per index. Empty or nonexistent
                // entries leave the current file in place, and this step is skipped when there is
                // no callback.
                val newPathList = checkCompressCache(compressedImages.map {
                    it.absolutePath
                })
                for (index in newPathList.indices) {
                    if (!TextUtils.isEmpty(newPathList[index])) {
                        val file = File(newPathList[index])
                        if (file.exists()) {
                            compressedImages[index] = file
                        }
                    }
                }
            }

            /************ 2、处理图片换脸结果缓存, 生成本次上传集合 *************/
            /*************************************************************/
            val uploadImagePairs = arrayListOf<Pair<String, String>>() //本次图片的需要上传的集合
            // The URL cache is keyed by the content md5 plus "_fusion", so "abc" becomes
            // "abc_fusion". A URL younger than 12 hours fills its slot at once. Otherwise the slot
            // is added with an empty url and the file is queued for upload, which keeps imagePairs
            // in compressedImages order.
            for (file in compressedImages) {
                val fileMd5 = CacheUtils.fileMd5(file)
                val md5 = "${fileMd5}_fusion"
                val result = CacheUtils.getCache(mContext, md5, CacheData::class.java)
                //若有缓存，判断是否过期
                if (result != null) {
                    val time = result.time
                    val urls = result.url
                    //如果没有过期，说明有可用的url
                    if (System.currentTimeMillis() - time < 12 * 3600 * 1000 && !TextUtils.isEmpty(urls)) {
                        imagePairs.add(Pair(md5, urls))
                        continue
                    } else {
                        //如果过期，删除此缓存
                        CacheUtils.remove(mContext, md5)
                    }
                }
                uploadImagePairs.add(Pair(md5, file.absolutePath))
                imagePairs.add(md5 to "")
            }
            // Clears the pending id and the mask slots before a new upload round.
            setPendingId(null)
            maskPairs.clear()

            /*************** 3、上传图片 ****************/
            /******************************************/
            if (uploadImagePairs.size > 0) {
                // Each part is built from the file path, the field name "files" and the slot key.
                // A NullPointerException drops that image's empty slot, and Pair value equality
                // lets remove find it.
                val uploadParts = arrayListOf<MultipartBody.Part>()
                uploadImagePairs.forEach { item ->
                    try {
                        val multiPartFile = CacheUtils.createPart(item.second, "files", item.first)
                        uploadParts.add(multiPartFile)
                    } catch (e: NullPointerException) {
                        imagePairs.remove(item.first to "")
                    }
                }
                // When every part failed, nothing is uploaded and the task ends with 31700.
                if (uploadParts.isEmpty()) {
                    Log.e(
                        "MakeupPreTask", "MakeupPreTask::Error! fun->requestAIGC params error, finish"
                    )
                    reportError(
                        31700, "internal error!"
                    )
                    return@launch
                }
                // The upload outcome comes back through onUploadImageSuccess.
                state = 2
                stateListener?.invoke(state, this@MakeupPreTask)
                callback?.onUploadStart(srcImagesPath, compressedImages.map {
                    it.absolutePath
                })
                // 埋点【图片上传】
                callback?.trackEvent("AIface_loadingPage_upload")
                mService.uploadPictures(mContext, templateId, token, uploadParts)
            } else {
                // 进入检测逻辑
                state = 3
                stateListener?.invoke(state, this@MakeupPreTask)

                callback?.onProcessing(srcImagesPath, compressedImages.map {
                    it.absolutePath
                }, imagePairs.map { it.second })

                // The URL list follows compressedImages order, one entry per image.
                mService.createPictureDetectTask(mContext, templateId, token, imagePairs.map { it.second })
            }
        }
    }

    /**
     * Returned URLs are matched by position to the first empty slot, in imagePairs and then in
     * maskPairs. With slots [(a,u1),(b,""),(c,"")] and data [u2,u3], b gets u2 and c gets u3. Each
     * URL is cached under its key with the current time, and a URL with no empty slot left is
     * dropped.
     */
    override fun onUploadImageSuccess(response: Response<UploadImageResponse>?) {
        val successResponse = response?.body()
        if (successResponse != null) {
            if (successResponse.code == 200 && !successResponse.data.isNullOrEmpty()) {
                successResponse.data?.forEach { it ->
                    val str = it
                    val index = imagePairs.indexOfFirst { TextUtils.isEmpty(it.second) }
                    if (index >= 0) {
                        val md5 = imagePairs[index].first
                        imagePairs[index] = md5 to str
                        //添加本地缓存
                        CacheUtils.putCache(
                            mContext, md5, CacheData(str, md5, System.currentTimeMillis())
                        )
                    } else {
                        val maskIndex = maskPairs.indexOfFirst { TextUtils.isEmpty(it.second) }
                        if (maskIndex >= 0) {
                            val md5 = maskPairs[maskIndex].first
                            maskPairs[maskIndex] = md5 to str
                            Logger.d("MakeupPreTask", "Cache mask, md5= $md5 , url=$str")
                            //添加本地缓存
                            CacheUtils.putCache(
                                mContext, md5, CacheData(str, md5, System.currentTimeMillis())
                            )
                        }
                    }
                }

                // 上传成功,开始检测
                state = 3
                // Detection starts only after every returned URL has been placed, so
                // createPictureDetectTask sees the filled list.
                stateListener?.invoke(state, this)

                callback?.onProcessing(srcImagesPath, compressedImages.map {
                    it.absolutePath
                }, imagePairs.map { it.second })

                mService.createPictureDetectTask(mContext, templateId, token, imagePairs.map { it.second })
            } else {
                // A body whose code is not 200, or whose data is empty, is reported as
                // code+120000, so 401 becomes 120401.
                val extraMsg = if (successResponse.data == null) {
                    "code=${successResponse.code}, body.d(url)=null, msg=${successResponse.msg}"
                } else {
                    "code=${successResponse.code}, msg=${successResponse.msg}"
                }
                callback?.reportEvent("AIface_loadingPage_upload_failed", extraMsg)
                Log.e("MakeupPreTask", "MakeupPreTask::Error! fun->uploadFaceImageSuccess, cause= $extraMsg")
                reportError(successResponse.code + 120000, extraMsg)
            }
        } else {
            // Without a body, the HTTP status plus 110000 is reported, or 110000 alone when the
            // response itself is null.
            var code = 0
            var extraMsg = ""
            if (response == null) {
                extraMsg = "response=null"
            } else if (response.body() == null) {
                code = response.code()
                extraMsg = "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                code = response.code()
                extraMsg = "code=${response.code()}, msg=${response.message()}"
            }
            callback?.reportEvent("AIface_loadingPage_upload_failed", extraMsg)
            Log.e("MakeupPreTask", "MakeupPreTask::Error! fun->uploadFaceImageSuccess, case=$extraMsg")
            reportError(code + 110000, extraMsg)
        }
    }

    override fun onUploadImageError(e: Throwable?) {
    }

    /**
     * Transport failures of the detect call are reported with code -1 and the throwable's message,
     * or "Unknown".
     */
    override fun onDetectFailure(t: Throwable?) {
        val msg = t?.message ?: "Unknown"
        Log.e("MakeupPreTask", "MakeupPreTask::requestPictureDetectFailure, cause=$msg")
        reportError(-1, msg)
    }

    /**
     * Only the first source path, first compressed path and first URL go into DetectResult, with
     * "" when absent. onDetectResult and onFinish run before reset because reset drops the
     * callback.
     */
    override fun onDetectSuccess(response: Response<PictureDetectResponse>?) {
        val body = response?.body()
        if (body != null) {
            val detectData = body.data
            val code = body.code
            val msg = body.msg

            if (code == 200 && detectData != null) {
                val sb = StringBuilder()
                // 检查检测结果的宽高是否有效
                val checkPass = with(detectData) {
                    // height only has to be non-null, while width must also be above zero. A
                    // failed check is only logged, and the result is still delivered.
                    width != null && height != null && width > 0
                }
                val extraMsg = "c=$code, checkPass=$checkPass, msg=$msg $sb"
                if (!checkPass) {
                    Log.e("MakeupPreTask", "MakeupPreTask::Error! fun->requestPictureDetectSuccess, cause=$extraMsg")
                }
                callback?.onDetectResult(
                    DetectResult(
                        detectData,
                        srcImagesPath.firstOrNull() ?: "",
                        compressedImages.firstOrNull()?.absolutePath ?: "",
                        imagePairs.firstOrNull()?.second ?: "",
                    )
                )
                callback?.onFinish()
                reset()
            } else {
                var extraMsg = ""

                // A body code of 5000 here takes the detect retry path in reportError, because
                // state is still 3.
                extraMsg = if (detectData == null) {
                    "code=$code, d=null, msg=$msg"
                } else {
                    "code=$code, msg=$msg"
                }
                reportError(code, extraMsg)
                Log.e("MakeupPreTask", "MakeupPreTask::Error! fun->requestPictureDetectSuccess, cause=$extraMsg")
            }

        } else {
            // Unlike the upload path, the HTTP status is reported here without an offset, and 0 is
            // reported when the response is null.
            var code = 0
            var extraMsg = ""
            if (response == null) {
                extraMsg = "response=null"
            } else if (response.body() == null) {
                code = response.code()
                extraMsg = "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                code = response.code()
                extraMsg = "code=${response.code()}, msg=${response.message()}"
            }
            reportError(code, extraMsg)
            Log.e("MakeupPreTask", "MakeupPreTask::Error! fun->requestPictureDetectSuccess, cause=${extraMsg}")
        }
    }

    override fun onDownloadError(e: Throwable?) {
    }

    override fun onCancel() {
    }

    override fun onCancelSuccess(response: Response<CancelResponse>?) {
    }

    override fun onAIGCError(e: Throwable?) {
    }

    override fun onAIGCResponse(response: Response<AIGCResult>?) {
    }

    override fun onAIGCCompleted(response: Response<AIGCResult>?) {
    }

    override fun reportProgress(jobId: String, progress: Float) {
    }

    /**
     * The code and message come from createErrorInfo with base 100000, and the task then resets.
     */
    override fun onError(e: Throwable?) {
        val errorInfo = createErrorInfo(100000, e)
        reportError(errorInfo.code, errorInfo.message)
    }

    override fun handleMessage(msg: Message) {
    }

    override fun getTaskType(): Int {
        return 4
    }

    /**
     * Must run before start. It configures identity, template, token and download settings and
     * binds this task as the service listener.
     */
    fun initTask(
        templateid: String,
        service: MakeupServer,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String,
        ifTest: Boolean
    ) {
        isTest = ifTest
        setTemplateId(templateid)
        this.mService = service
        setUserId(userid)
        setUserLevel(userLevel)
        setAutoDownload(autoDownload)
        setLocalResManager(downloader)
        progressLimit = if (autoDownload) 90 else 95
        setLocalRes(saveDir)
        setSignKey(signKey)
        setToken(token)
        this.mService.setListener(this)
    }

    /**
     * The state-8 check makes repeated calls harmless. The task is detached from the service and
     * the callback first, then the lists and counters are cleared. Clearing compressedImages under
     * the lock makes imageAt return null and setImageAt return false, which stops a running
     * pipeline.
     */
    override fun reset() {
        if (state == 8) {
            return
        }
        mService.setListener(null)
        setCallback(null)

        state = 8
        stateListener?.invoke(state, this)

        imagePairs.clear()
        maskPairs.clear()
        synchronized(imagesLock) {
            compressedImages.clear()
        }

        startTime = 0
        stepCount = 0
        lastStep = 0
    }

    fun setPendingId(pendingId: String?) {
        this.pendingId = pendingId
    }

    /**
     * Locked index read; returns null when i is past the end, for example after reset.
     */
    private fun imageAt(i: Int): File? = synchronized(imagesLock) {
        compressedImages.getOrNull(i)
    }

    /**
     * Writes only inside the current bounds and returns false otherwise, so a cleared list is
     * never written to.
     */
    private fun setImageAt(i: Int, file: File): Boolean = synchronized(imagesLock) {
        if (i < compressedImages.size) {
            compressedImages[i] = file
            true
        } else {
            false
        }
    }

    /**
     * Reports the error to the callback when [report] is set and resets the task.
     * Code 5000 in state 3 sends the detect request again while fewer than two retries were made and retrying is allowed.
     */
    private fun reportError(errorCode: Int, errorMsg: String, report: Boolean = true) {
        // For code 5000 in state 3, while retryCount is below 2 and canRetry() allows it, the count
        // goes up and the detect request is sent again. Nothing is reported and the task is not
        // reset. The third 5000 (or one with retrying refused) is reported and resets.
        if (errorCode == 5000) {
            if (retryCount < 2 && canRetry() && state == 3) {
                setRetryCount(retryCount + 1)
                mService.createPictureDetectTask(mContext, templateId, token, imagePairs.map { it.second })
                return
            } else {
                if (report) {
                    callback?.onError(errorCode, errorMsg)
                }
                reset()
                return
            }
        }
        if (report) {
            callback?.onError(errorCode, errorMsg)
        }
        reset()
    }

    companion object
}
