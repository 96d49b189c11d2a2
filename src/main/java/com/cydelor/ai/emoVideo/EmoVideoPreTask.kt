/*
 * Validates a request's image paths, then on an IO coroutine replaces each image with a cached or
 * freshly compressed JPEG. It resolves each result's upload URL from a cache keyed by file
 * contents, uploads only the files that still lack one, and then asks the service to create a
 * picture detect task. The service reports back through the AiFaceCallback methods:
 * onUploadSuccess fills in the missing URLs and sends the detect request, and onDetectSuccess
 * passes per-image results to taskListener. Progress moves through states 1 (compress), 2 (upload)
 * and 3 (detect), and reset moves to state 8. srcImagesPath, compressedImages and imagePairs are
 * parallel lists indexed by image position. init must run before start or reset, because mService
 * is lateinit.
 */
package com.cydelor.ai.emoVideo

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
import com.cydelor.ai.base.*
import listener.*
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import ib.CacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.File
import java.util.ArrayList

/**
 * Registers itself as the service listener in both init and start, so upload and detect results
 * come back through the override methods below.
 */
class EmoVideoPreTask(mContext: Context) : BaseTask(mContext), AiFaceCallback {

    private val context: Context = mContext

    private lateinit var mService: EmoVideoServer
    private var taskIndex: Int = 0
    private var stepIndex: Int = 0

    private var startTime: Long = 0L

    /**
     * One (cache key, URL) pair per image, in image order; an empty URL marks a slot that
     * onUploadSuccess fills front to back, and onDetectSuccess reads it by result index.
     */
    private val imagePairs: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Cleared in start and reset; onUploadSuccess puts URLs here only after imagePairs has no
     * empty slot left.
     */
    private val maskPairs: MutableList<Pair<String, String>> = ArrayList()
    private val sizeLimit: Long = 87000000L
    private var stateListener: ((Int, EmoVideoPreTask) -> Unit)? = null
    private var testMode: Boolean = false
    private var tempPath: String? = null
    /**
     * 90 when autoDownload is set in init, otherwise 95.
     */
    private var progressLimit: Int = 95

    override fun onCreateTaskSuccess(response: Response<CreateTaskResponse?>?) {
    }

    /**
     * Runs after every finish and every reported error, so the task ends in state 8 with its lists
     * emptied.
     */
    override fun reset() {
        // Returning early keeps a second reset from notifying stateListener twice.
        if (getState() == 8) {
            return
        }

        mService.setListener(null)
        job = null
        setState(8)
        stateListener?.invoke(getState(), this)

        imagePairs.clear()
        maskPairs.clear()
        // Cleared under the same lock the start coroutine uses for compressedImages; that
        // coroutine then sees a shorter list or state 8 and stops.
        synchronized(compressedImages) { compressedImages.clear() }

        startTime = 0
        stepIndex = 0
        taskIndex = 0
    }

    override fun handleMessage(msg: Message) {
        return
    }

    /**
     * Must be called before start or reset, since both use the lateinit mService; it copies the
     * session values into BaseTask and registers this object as the service listener.
     */
    fun init(templateid: String, service: EmoVideoServer, autoDownload: Boolean, downloader: Downloader?, saveDir: String?, userid:String,
             signKey:String, userLevel:Int, token:String, ifTest:Boolean) {
        this.testMode = ifTest
        setTemplateId(templateid)
        this.mService = service
        setUserId(userid)
        setUserLevel(userLevel)
        setAutoDownload(autoDownload)
        setDownloader(downloader)
        // Example: autoDownload true gives progressLimit 90, false gives 95.
        progressLimit = if (autoDownload) 90 else 95
        setSaveDir(saveDir)
        setSignKey(signKey)
        setToken(token)
        mService.setListener(this)
    }

    override fun start(requestParam: AiFaceRequestParam) {
        // Runs only while the state is 0 or below; after start or reset sets a positive state such
        // as 8, later calls return here.
        if (getState() > 0) {
            return
        }
        val taskId = requestParam.taskId
        val pathList = requestParam.imagePaths
        // A null or empty taskId or path list is rejected with 31802 before any state change.
        if (taskId.isNullOrEmpty() || pathList.isNullOrEmpty()) {
            reportError(31802, "invalid parameter")
            return
        }
        if (hasSaveDir()) {
            val saveDir = mSaveDir
            if (saveDir.isNullOrEmpty()) {
                reportError(31100, "invalid parameter")
                return
            }
            // Drops one trailing separator, so "/data/out/" becomes "/data/out".
            if (saveDir.endsWith(File.separator)) {
                setSaveDir(saveDir.substring(0, saveDir.length - 1))
            }
        }

        // Every source path must exist before work begins; the first missing one reports 31500.
        for (path in pathList) {
            if (!File(path).exists()) {
                reportError(31500, "invalid parameter")
                return
            }
        }

        setTaskId(taskId)
        setUseCache(false)
        srcImagesPath.clear()
        srcImagesPath.addAll(pathList)
        mService.setListener(this)
        compressedImages.clear()
        // The coroutine is not tied to a lifecycle, so reset cannot cancel it; it stops only at
        // the state 8 checks and the size checks under the lock.
        CoroutineScope(Dispatchers.IO).launch {
            // 2.Compress (1) ------------------------------------------------------------------------
            for (i in srcImagesPath.indices) {
                // Seeds the list with the original files so that index i matches srcImagesPath[i]
                // before compression replaces entries.
                compressedImages.add(File(srcImagesPath[i]))
            }
            setState(1)
            getStateListener()?.invoke(getState(), this@EmoVideoPreTask)
            taskListener?.onDetectStart()
            // Stops here if onDetectStart or another thread reset the task.
            if (this@EmoVideoPreTask.getState() == 8) return@launch
            // 2.Compress (2) ------------------------------------------------------------------------
            for (i in compressedImages.indices) {
                // A null here means reset emptied the list, so the coroutine ends.
                val image = synchronized(compressedImages) { compressedImages.getOrNull(i) } ?: return@launch
                if (!FileUtils.exists(image)) {
                    reportError(
                        31600,
                        "file does not exist!"
                    )
                    return@launch
                }
                // The compression cache key is the MD5 of the source path string, not of the file
                // bytes, so an edited file at the same path still hits the cache.
                val cacheCompressData: CacheCompressData? = CacheUtils.getCache(
                    context,
                    CacheUtils.getStringMd5(srcImagesPath[i]),
                    CacheCompressData::class.java
                )
                if (null != cacheCompressData) {
                    com.cydelor.common.utils.Logger2.d(
                        "EmoVideoPreTask",
                        " compress has cache:" + cacheCompressData.path + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[i])
                    )
                    if (File(cacheCompressData.path).exists()) {
                        com.cydelor.common.utils.Logger2.d(
                            "EmoVideoPreTask",
                            " compress file is exists\uff1a" + cacheCompressData.path
                        )
                    } else {
                        com.cydelor.common.utils.Logger2.d(
                            "EmoVideoPreTask",
                            " compress file not found\uff1a" + cacheCompressData.path
                        )
                    }
                } else
                    com.cydelor.common.utils.Logger2.d(
                        "EmoVideoPreTask",
                        " compress no cache:,md5:" + CacheUtils.getStringMd5(srcImagesPath[i])
                    )
                // A cached file is reused when it is under 43,200,000 ms (12 hours) old and still
                // on disk; for example, an entry written 11 hours ago is reused, while one from 13
                // hours ago is deleted and the image is compressed again.
                if (cacheCompressData != null
                    && System.currentTimeMillis() - cacheCompressData.t < 43200000L
                    && !TextUtils.isEmpty(cacheCompressData.path)
                    && File(cacheCompressData.path).exists()
                ) {
                    com.cydelor.common.utils.Logger2.d(
                        "EmoVideoPreTask",
                        "find compress image"
                    )
                    // The bounds check covers a reset that clears the list between the read above
                    // and this write.
                    synchronized(compressedImages) {
                        if (i >= compressedImages.size) return@launch
                        compressedImages[i] = File(cacheCompressData.path)
                    }
                    continue
                }
                if (cacheCompressData != null) {
                    com.cydelor.common.utils.Logger2.d(
                        "EmoVideoPreTask",
                        "expire,delete compress file"
                    )
                    CacheUtils.deleteCache(context, CacheUtils.getStringMd5(srcImagesPath[i]))
                }
                // Compresses to the requested width, height and quality as JPEG; the result
                // replaces the original at the same index.
                val compressedImage =
                    Compressor.compress(context, image) {
                        resolution(requestParam.width, requestParam.height)
                        format(Bitmap.CompressFormat.JPEG)
                        quality(requestParam.quality)
                    }
                synchronized(compressedImages) {
                    if (i >= compressedImages.size) return@launch
                    compressedImages[i] = compressedImage
                }
                // Records the new path with the current time, so a later start within 12 hours
                // skips compression for this source path.
                CacheUtils.putCache(
                    context,
                    CacheUtils.getStringMd5(srcImagesPath[i]),
                    CacheCompressData(
                        compressedImage.absolutePath,
                        CacheUtils.getStringMd5(srcImagesPath[i]),
                        System.currentTimeMillis()
                    )
                )
                com.cydelor.common.utils.Logger2.d(
                    "EmoVideoPreTask",
                    " compress add image path:" + compressedImage.absolutePath + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[i])
                )
            }
            if (this@EmoVideoPreTask.getState() == 8) {
                return@launch
            }
            // the listener may hand back already uploaded replacements for the compressed files
            val uploadedPath = taskListener?.checkUploaded(compressedImages.map { it.absolutePath })
            // Only non-empty paths to existing files replace entries, and position i must line up
            // with compressedImages.
            if (null != uploadedPath) {
                for (i in uploadedPath.indices) {
                    if (!TextUtils.isEmpty(uploadedPath[i])) {
                        val file = File(uploadedPath[i])
                        if (file.exists()) {
                            synchronized(compressedImages) { if (i < compressedImages.size) compressedImages[i] = file }
                        }
                    }
                }
            }
            // files that still have to be uploaded
            val noUploadList = ArrayList<Pair<String, String>>()
            // Iterates a copy taken under the lock, so a concurrent clear cannot break the loop.
            for (file in synchronized(compressedImages) { compressedImages.toList() }) {
                // Keying by content MD5 plus "_fusion" lets identical images at different paths
                // share one uploaded URL.
                val key = CacheUtils.getFileMd5(file) + "_fusion" // File md5
                val cacheData: CacheData? = CacheUtils.getCache(context, key, CacheData::class.java)
                // A URL under 12 hours old is reused without uploading; an older or empty entry is
                // deleted and the file is queued for upload.
                if (cacheData != null
                    && System.currentTimeMillis() - cacheData.t < 43200000L
                    && !TextUtils.isEmpty(cacheData.url)
                ) {
                    imagePairs.add(Pair(key, cacheData.url)) // 从缓存里加可用图
                    continue // 使用缓存
                } else {
                    if (cacheData != null) {
                        CacheUtils.deleteCache(context, key) // delete the key of values
                    }
                }
                noUploadList.add(Pair(key, file.absolutePath))
                // The placeholder keeps imagePairs in image order so the upload response can be
                // matched by position.
                imagePairs.add(Pair(key, "")) // 占位对应关系
            }
            setTempPath(null)
            maskPairs.clear()
            if (noUploadList.size > 0) {
                val multi = ArrayList<MultipartBody.Part>()
                for (pair in noUploadList) {
                    // A file whose multipart part throws NullPointerException is skipped, and the
                    // first placeholder equal to (key, "") is removed; two identical images
                    // therefore lose only one placeholder.
                    try {
                        val multiPartFile = CacheUtils.createMultipartPart(pair.second, "files", pair.first)
                        multi.add(multiPartFile)
                    } catch (e: NullPointerException) {
                        imagePairs.remove(Pair(pair.first, ""))
                    }
                }
                // If no file could be turned into a part, nothing is uploaded and 31700 is
                // reported.
                if (multi.isEmpty()) {
                    Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->requestAIGC params error, finish")
                    reportError(31700, "internal error!")
                    return@launch
                }
                // The upload result arrives later in onUploadSuccess or onUploadFailure.
                setState(2)
                getStateListener()?.invoke(getState(), this@EmoVideoPreTask)
                taskListener?.onUploadStart(srcImagesPath, compressedImages.map { it.absolutePath })
                taskListener?.logEvent("AIface_loadingPage_upload")
                mService.uploadFaceImages(context, getTemplateId(), getUserId(), multi)
            } else {
                // Every URL came from the cache, so the upload step is skipped and the detect
                // request goes out directly in state 3.
                setState(3)
                getStateListener()?.invoke(getState(), this@EmoVideoPreTask)
                taskListener?.onCreateTask(srcImagesPath, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })
                mService.createPictureDetectTask(
                    context,
                    getTemplateId(),
                    getUserId(),
                    imagePairs.map { it.second },
                    requestParam.taskId!!
                )
            }
        }
    }

    /**
     * With c == 200 and non-null d, results are delivered and the task finishes whether or not any
     * item passed; passed only affects logging, and the builder collects "code:message;" for each
     * item before the first passing one.
     */
    override fun onDetectSuccess(response: Response<PictureDetectResponse?>?) {
        val body = response?.body()
        var passed = false
        if (null != body) {
            if (body.c == 200 && null != body.d) {
                val builder = StringBuilder()
                // Example: d = [{code 1, bboxes empty}, {face_bbox, ext_bbox, imageKey set}] gives
                // builder "1:msg;" and passed true.
                for (datum in body.d) {
                    if (!datum.face_bbox.isNullOrEmpty() &&
                        !datum.ext_bbox.isNullOrEmpty() &&
                        !datum.imageKey.isNullOrEmpty()
                    ) {
                        passed = true
                        break
                    }
                    builder.append("${datum.code}:${datum.message}")
                    builder.append(";")
                }
                val details = "c=200" + ", checkPass=" + passed + ", msg=" + body.m + " " + builder
                if (!passed){
                    Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->requestPictureDetectSuccess, cause=$details")
                }

                // Each item's index maps back to the parallel lists; an out-of-range index yields
                // "" rather than an exception.
                taskListener?.onDetectResult(body.d.map {
                    DetectResult(it,
                        srcImagesPath.getOrNull(it.index) ?: "",
                        compressedImages.getOrNull(it.index)?.absolutePath ?: "",
                        imagePairs.getOrNull(it.index)?.second ?: ""
                    ) })

                taskListener?.onFinish()
                // The finish reset puts the task in state 8.
                reset()
                return
            }

            // A non-200 code, or a null d, goes to reportError with the server code, so 5000 in
            // state 3 can trigger a retry.
            var details = if (body.d == null) "code=${body.c}, d=null, msg=${body.m}" else "code=${body.c}, msg=${body.m}"
            reportError(body.c, details)
            Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->requestPictureDetectSuccess, cause=$details")
        } else {
            // Code stays 0 when there is no response at all; otherwise it is the HTTP status.
            var code : Int = 0
            val details = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                code = response.code()
                "code=${response.code()}, msg=${response.message()}"
            }
            reportError(code, details)
            Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->requestPictureDetectSuccess, cause=$details")
        }
    }

    override fun onDetectFailure(throwable: Throwable?) {
        val cause = throwable?.message?:"Unknown"
        Log.e("EmoVideoPreTask", "EmoVideoPreTask::requestPictureDetectFailure, cause=$cause")
        // Transport failures always use code -1, which never triggers the 5000 retry.
        reportError(-1, cause)
    }

    override fun onProgress(jobId:String, progress:Float) {
        TODO("Not yet implemented")
    }

    override fun onCreateTaskError(code: Response<CreateTaskResponse?>?) {
    }

    override fun onTaskError(throwable: Throwable?) {
    }

    override fun onPause() {
        // do nothing
    }

    /**
     * Each returned URL fills the first empty imagePairs slot and caches it under that slot's key
     * with a timestamp; extra URLs fill empty maskPairs slots, and any further URLs are dropped.
     * Example: [(a,u0),(b,""),(c,"")] with d = [u1,u2] becomes b=u1, c=u2, relying on the server
     * returning URLs in upload order.
     */
    override fun onUploadSuccess(response: Response<UploadImageResponse?>?) {
        val body = response?.body()
        if (null != body) {
            if (body.c == 200 && body.d.isNotEmpty()) {
                for (url in body.d) {
                    var find = false
                    for (i in imagePairs.indices) {
                        if (TextUtils.isEmpty(imagePairs[i].second)) {
                            val md5 = imagePairs[i].first
                            imagePairs[i] = Pair(md5, url)
                            CacheUtils.putCache(context, md5, CacheData(url, md5, System.currentTimeMillis()))
                            find = true
                            break
                        }
                    }
                    if (!find) {
                        for (i in maskPairs.indices) {
                            if (TextUtils.isEmpty(maskPairs[i].second)) {
                                val md5 = maskPairs[i].first
                                maskPairs[i] = Pair(md5, url)
                                com.cydelor.common.utils.Logger2.d(
                                    "EmoVideoPreTask",
                                    "Cache mask, md5= $md5 , url=$url"
                                )
                                CacheUtils.putCache(context, md5, CacheData(url, md5, System.currentTimeMillis()))
                                break
                            }
                        }
                    }
                }

                setState(3)
                stateListener?.invoke(getState(), this)
                taskListener?.onCreateTask(srcImagesPath, compressedImages.map { it.absolutePath }, imagePairs.map { it.second })
                // getTaskId() was set in start, so the non-null assertion holds for a task that
                // started normally.
                mService.createPictureDetectTask(context, getTemplateId(), getUserId(), imagePairs.map { it.second }, getTaskId()!!)
                return
            }
            val msg = "AIface_loadingPage_upload_failed"
            val details = if (body.d == null) "code=${body.c}, body.d(url)=null, msg=${body.m}" else "code=${body.c}, msg=${body.m}"
            taskListener?.onFailure(msg, details)
            Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->uploadFaceImageSuccess, cause= $details")
            // Server-side upload errors are offset by 120000, so c = 500 is reported as 120500.
            reportError(body.c + 120000, details)
        } else {
            var code : Int = 0
            val details = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=${response.code()}, msg=${response.message()}"
            } else {
                code = response.code()
                "code=${response.code()}, msg=${response.message()}"
            }
            val msg = "AIface_loadingPage_upload_failed"
            taskListener?.onFailure(msg, details)
            Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->uploadFaceImageSuccess, case=$details")
            // A missing body is offset by 110000, so HTTP 404 becomes 110404 and a null response
            // becomes 110000.
            reportError(code + 110000, details)
        }
    }

    override fun onStartError(throwable: Throwable?) {
    }


    override fun onUploadFailure(throwable: Throwable?) {
        Log.e("EmoVideoPreTask", "EmoVideoPreTask::Error! fun->uploadFaceImageFailure, throwable = $throwable")
        // The code and message come from createErrorInfo with base 100000, keeping upload
        // transport errors apart from the 110000 and 120000 ranges.
        val errorInfo = createErrorInfo(100000, throwable)
        reportError(errorInfo.code, errorInfo.message)
    }

    /**
     * Code 5000 in state 3 sends the detect request again up to two times while canRetry() holds.
     * In that case retryCount is incremented, and there is no listener call and no reset. Every
     * other error notifies the listener (unless notifyListener is false) and resets the task.
     */
    fun reportError(code: Int, msg: String?, notifyListener: Boolean = true) {
        if (code == 5000) {
            // Trace: the first 5000 in state 3 raises retryCount from 0 to 1 and resends the
            // request, the second raises it to 2, and a third falls through to onError and reset.
            if (retryCount < 2 && canRetry() && getState() == 3) {
                retryCount++
                mService.createPictureDetectTask(context, getTemplateId(), getUserId(), imagePairs.map { it.second }, getTaskId()!!)
                return
            }
        }
        if (notifyListener) {
            taskListener?.onError(code, msg)
        }

        // Reset runs even when notifyListener is false, so every non-retried error ends the task.
        reset()
    }
    override fun getTaskType(): Int {
        // A fixed type value, 4, for this kind of task.
        return 4
    }

    override fun onCancelSuccess(response: Response<CancelDanceVideoResponse?>?) {
    }

    override fun onCancelError(throwable: Throwable?) {
    }

    /**
     * The start coroutine reads the listener through this getter after each state change.
     */
    fun getStateListener(): ((Int, EmoVideoPreTask)->Unit)? {
        return stateListener
    }

    fun setTempPath(tempPath: String?) {
        this.tempPath = tempPath
    }

    companion object

}
