/*
 * Uploads local images, or one video file, to a server through Retrofit and reports the resulting
 * URLs to a TaskListener, with state changes sent to stateListener. The parameterized start checks
 * the inputs, builds the UploadServer once, and launches an IO coroutine. In mode 0 that coroutine
 * compresses each image, reuses cached compressed files and cached upload URLs keyed by md5, and
 * sends only the files that are not cached. The server answers through onImageUploaded,
 * onVideoUploaded or onFailure, which fill the empty URL slots, report the results and call
 * finish. The inherited status moves 1, 2, 3, then 7 or 8, and the coroutine checks for 8 between
 * steps so that a cancel stops later work.
 */
package com.cydelor.ai.downloader

import android.content.Context
import android.graphics.Bitmap
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import ib.CacheUtils
import listener.TaskListener
import converter.ConverterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Acts as its own UploadCallback, so the server's responses come back into this instance while its
 * mServer callback is set.
 */
class UploaderTask(private val mContext: Context, private val host: String) : BaseTask(mContext), UploadCallback {

    companion object {
        private const val TAG = "UploaderTask"
        private var packageName: String? = null
        /**
         * Kept in the companion, so every instance in the process shares the first service built,
         * together with its host and timeout.
         */
        private var cachedService: UploadApi? = null
    }

    private lateinit var mServer: UploadServer
    private var stateListener: ((state: Int, task: UploaderTask) -> Unit)? = null
    /**
     * Each pair is (cache key "<md5>_fusion", URL). An empty URL marks a slot that is still
     * waiting for an upload result, and callbacks fill these slots in list order.
     */
    private val imagePairs = mutableListOf<Pair<String, String>>()
    /**
     * Same shape as imagePairs. Callbacks look here only when imagePairs has no empty slot left.
     */
    private val maskPairs = mutableListOf<Pair<String, String>>()
    /**
     * 60,000 ms, used for the connect, write and read timeouts. It is read only when the shared
     * service is first created.
     */
    private var timeoutMillis: Long = 60 * 1000
    private var loggingInterceptor: HttpLoggingInterceptor? = null

    private var pendingRunnable: Runnable? = null
    private var cancelRunnable: Runnable? = null

    init {
        packageName = mContext.packageName
        // Level BODY logs whole request and response bodies through Logger2.
        loggingInterceptor = HttpLoggingInterceptor { Logger2.info(TAG, it) }.setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    override fun handleMessage(msg: Message) {
        // do nothing
    }

    /**
     * Returns the terminal status that finish sets.
     */
    fun getFinishState(): Int {
        return 8
    }

    /**
     * The guard on 8 makes repeated calls do nothing. Status becomes 8 before the listener runs,
     * so the listener sees 8. The lists are cleared after that call, so the listener can still
     * read them.
     */
    override fun finish() {
        if (status == 8) {
            return
        }
        pendingRunnable = null
        cancelRunnable = null
        // Detaching the callback needs the isInitialized check, because finish can run from fail
        // in start before any server exists.
        if (this::mServer.isInitialized) mServer.setUploadCallback(null)
        jobId = null
        status = 8
        stateListener?.invoke(status, this)
        imagePairs.clear()
        maskPairs.clear()
        compressedImages.clear()
    }

    fun setListener(listener: TaskListener?) {
        taskListener = listener
    }

    /**
     * Moves to 7 only from a lower status, so a cancel after finish (status 8) never steps back.
     */
    private fun notifyStateChanged() {
        if (status < 7) {
            status = 7
            stateListener?.invoke(status, this)
        }
    }

    /**
     * The Retrofit service is created once per process, but each call wraps it in a new
     * UploadServer bound to this task's context.
     */
    private fun createServer(): UploadServer {
        var service = cachedService
        if (service == null) {
            service = createService(host)
            cachedService = service
        }
        return UploadServer(mContext, service)
    }

    private fun createService(host: String): UploadApi {
        val timestamp = System.currentTimeMillis() / 1000

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().build()
                return@addInterceptor chain.proceed(request)
            }
            .addInterceptor(loggingInterceptor!!)
            .build()

        // Retrofit rejects a baseUrl that is not a valid HTTP URL or whose path does not end in
        // "/", so host must meet both rules.
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(host)
            .addConverterFactory(ConverterFactory.create())
            .build()
            .create(UploadApi::class.java)
    }

    /**
     * Stores the credentials in BaseTask's fields and registers this task for upload results.
     */
    private fun initServer(server: UploadServer, userid: String, signKey: String) {
        this.mServer = server
        userId = userid
        this.signKey = signKey
        this.mServer.setUploadCallback(this)
    }

    /**
     * Success needs c == 200 and a non-empty d, which is one URL string. It fills the first empty
     * image slot, or else the first empty mask slot, and caches the URL with the current time so
     * that later starts within 12 hours skip the upload.
     */
    override fun onVideoUploaded(result: Response<BaseModel.UploadVideoResponse>?) {
        val response = result?.body()
        if (response != null) {
            if (response.c == 200 && response.d.length > 0) {
                val pair = imagePairs.find { TextUtils.isEmpty(it.second) }
                if (pair != null) {
                    imagePairs[imagePairs.indexOf(pair)] = Pair(pair.first, response.d)
                    val cacheData = BaseModel.CacheData(response.d, pair.first, System.currentTimeMillis())
                    CacheUtils.putCache(mContext, pair.first, cacheData)
                } else {
                    val pair = maskPairs.find { TextUtils.isEmpty(it.second) }
                    if (pair != null) {
                        maskPairs[maskPairs.indexOf(pair)] = Pair(pair.first, response.d)
                        Logger2.info(TAG, "Cache mask, md5= " + pair.first + " , url=" + response.d)
                        val cacheData = BaseModel.CacheData(response.d, pair.first, System.currentTimeMillis())
                        CacheUtils.putCache(mContext, pair.first, cacheData)
                    }
                }
                // Sets status 3 and reports before finish, which then sets 8 and clears the lists.
                status = 3
                stateListener?.invoke(status, this)
                taskListener?.onResultPaths(
                    srcPaths,
                    compressedImages.map { file -> file.absolutePath },
                    imagePairs.map { pair -> pair.second }
                )
                // This local maskUrl hides the inherited field. Only the first mask entry is used.
                val maskUrl = maskPairs.map { pair -> pair.second }.getOrNull(0)
                Logger2.info(TAG, "mask used to create task upload done = " + maskUrl)
                if (!TextUtils.isEmpty(maskUrl)) {
                    // The alias points to the same map object, so the put below changes the task's
                    // own params.
                    val params = params
                    params["maskUrl"] = maskUrl!!
                }
                finish()
            } else {
                val cause = if (response.d == null) {
                    "code=" + response.c + ", body.d(url)=null, msg=" + response.m
                } else {
                    "code=" + response.c + ", msg=" + response.m
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e(TAG, "UploaderTask::Error! fun->uploadFaceImageSuccess, cause= ${cause}")
                // A server-level failure adds 120000 to the body code. For example, c = 500 gives
                // 120500.
                fail(response.c + 120000, cause)
            }
        } else {
            var code = 0
            val cause = if (result == null) {
                "response=null"
            } else if (result.body() == null) {
                code = result.code()
                "body=null, code=" + result.code() + ", msg=" + result.message()
            } else {
                code = result.code()
                "code=" + result.code() + ", msg=" + result.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "UploaderTask::Error! fun->uploadFaceImageSuccess, case=${cause}")
            // With no body, the HTTP code is added to 110000. For example, 404 gives 110404, and a
            // null response gives 110000.
            fail(code + 110000, cause)
        }
    }

    /**
     * d is a list of URLs. Each one fills the next empty slot, image slots first, so the server
     * must return URLs in the same order as the multipart parts. URLs beyond the empty slots are
     * dropped, and slots with no URL are reported as "".
     */
    override fun onImageUploaded(result: Response<BaseModel.UploadImageResponse>?) {
        val response = result?.body()
        if (response != null) {
            if (response.c == 200 && response.d.isNotEmpty()) {
                response.d.forEach { url ->
                    val pair = imagePairs.find { TextUtils.isEmpty(it.second) }
                    if (pair != null) {
                        imagePairs[imagePairs.indexOf(pair)] = Pair(pair.first, url)
                        val cacheData = BaseModel.CacheData(url, pair.first, System.currentTimeMillis())
                        CacheUtils.putCache(mContext, pair.first, cacheData)
                    } else {
                        val pair = maskPairs.find { TextUtils.isEmpty(it.second) }
                        if (pair != null) {
                            maskPairs[maskPairs.indexOf(pair)] = Pair(pair.first, url)
                            Logger2.info(TAG, "Cache mask, md5= " + pair.first + " , url=" + url)
                            val cacheData = BaseModel.CacheData(url, pair.first, System.currentTimeMillis())
                            CacheUtils.putCache(mContext, pair.first, cacheData)
                        }
                    }
                }
                // Same reporting and finishing order as onVideoUploaded.
                status = 3
                stateListener?.invoke(status, this)
                taskListener?.onResultPaths(
                    srcPaths,
                    compressedImages.map { file -> file.absolutePath },
                    imagePairs.map { pair -> pair.second }
                )
                val maskUrl = maskPairs.map { pair -> pair.second }.getOrNull(0)
                Logger2.info(TAG, "mask used to create task upload done = " + maskUrl)
                if (!TextUtils.isEmpty(maskUrl)) {
                    val params = params
                    params["maskUrl"] = maskUrl!!
                }
                finish()
            } else {
                val cause = if (response.d == null) {
                    "code=" + response.c + ", body.d(url)=null, msg=" + response.m
                } else {
                    "code=" + response.c + ", msg=" + response.m
                }
                taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
                Log.e(TAG, "UploaderTask::Error! fun->uploadFaceImageSuccess, cause= ${cause}")
                // For example, c = 403 gives 120403.
                fail(response.c + 120000, cause)
            }
        } else {
            var code = 0
            val cause = if (result == null) {
                "response=null"
            } else if (result.body() == null) {
                code = result.code()
                "body=null, code=" + result.code() + ", msg=" + result.message()
            } else {
                code = result.code()
                "code=" + result.code() + ", msg=" + result.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", cause)
            Log.e(TAG, "UploaderTask::Error! fun->uploadFaceImageSuccess, case=${cause}")
            // For example, an HTTP 502 with no body gives 110502.
            fail(code + 110000, cause)
        }
    }

    override fun onFailure(e: Throwable?) {
        Log.e(TAG, "UploaderTask::Error! fun->requestAIGCFailure, throwable = $e")
        // Base code 100000 is passed to the inherited getErrorInfo, which builds the final code
        // and message.
        val exception = getErrorInfo(100000, e)
        fail(exception.code, exception.message)
    }

    fun onProgress(jobId: String, progress: Float) {
    }

    override fun getTaskType(): Int = 0

    /**
     * This overload does nothing. Uploads start only through the parameterized start below.
     */
    override fun start(aiFaceRequestParam: AiFaceRequestParam) {
    }

    /**
     * The listener hears the failure before finish sets status 8 and clears the state.
     */
    fun fail(code: Int, message: String) {
        taskListener?.onFailure(code, message)
        finish()
    }

    /**
     * A running task reports 7 and then 8. On a task that has already finished, neither step
     * fires.
     */
    override fun cancel() {
        notifyStateChanged()
        finish()
    }

    fun getStateListener(): ((state: Int, task: UploaderTask) -> Unit)? = this.stateListener

    /**
     * Defaults: JPEG at most 1280×1280 pixels and 1,048,576 bytes. mode 0 uploads images, mode 1
     * uploads the first path as a video, and any other mode does nothing after the setup.
     */
    fun start(
        userid: String,
        signKey: String,
        srcImagesPath: List<String>,
        maxWidth: Int = 1280,
        maxHeight: Int = 1280,
        maxFileSize: Long = 1024 * 1024,
        mode: Int = 0
    ) {
        // Runs only from status 0 or below. Every finish sets 8, and nothing here resets it, so
        // each instance uploads once.
        if (status > 0) {
            return
        }
        // userid and signKey are stored only on the first start. The upload calls below pass the
        // arguments directly.
        if (!this::mServer.isInitialized) {
            initServer(createServer(), userid, signKey)
        }
        // A single path containing "http" turns off file checks. In mode 0 it also skips
        // compression and caching, so onResultPaths gets the source paths with empty compressed
        // and URL lists.
        val hasHttpLink = srcImagesPath.any { it.contains("http") }
        if (!hasHttpLink) {
            srcImagesPath.forEach {
                // The first missing file fails with 31500, and that fail also finishes the task.
                if (!File(it).exists()) {
                    fail(31500, "invalid parameter")
                    return
                }
            }
        }
        srcPaths.clear()
        srcPaths.addAll(srcImagesPath)
        // Registered again here because finish may have cleared the callback.
        mServer.setUploadCallback(this)
        compressedImages.clear()
        if (mode == 0) {
            // This scope is not tied to any lifecycle. Cancel stops it only at the status == 8
            // checks.
            CoroutineScope(Dispatchers.IO).launch {
                val needUploadFiles = mutableListOf<Pair<String, String>>()
                if (!hasHttpLink) {
                    srcImagesPath.forEach {
                        val file = File(it)
                        compressedImages.add(file)
                    }
                    status = 1
                    stateListener?.invoke(status, this@UploaderTask)
                    taskListener?.onUploadStart()
                    // onUploadStart may call cancel, so the task checks for that before
                    // compressing.
                    if (status == 8) {
                        return@launch
                    }

                    /**
                     * 压缩图片
                     */
                    for (i in 0 until compressedImages.size) {
                        if (status == 8) return@launch
                        // At this point compressedImages[i] is still the source file.
                        if (!FileUtils.exists(compressedImages[i])) {
                            fail(31600, "file does not exist!")
                            return@launch
                        }
                        // The compression cache is keyed by the md5 of the path string, not of the
                        // file contents.
                        val cacheCompressData = CacheUtils.getCache(
                            mContext, CacheUtils.getStringMd5(srcImagesPath[i]),
                            BaseModel.CacheCompressData::class.java
                        )
                        if (cacheCompressData != null) {
                            Logger2.info(TAG, " compress has cache:" + cacheCompressData.path + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[i]))
                            if (File(cacheCompressData.path).exists()) {
                                Logger2.info(TAG, " compress file is exists："+cacheCompressData.path)
                            } else {
                                Logger2.info(TAG, " compress file not found："+cacheCompressData.path)
                            }
                        } else {
                            Logger2.info(TAG, " compress no cache:" + ",md5:" + CacheUtils.getStringMd5(srcImagesPath[i]))
                        }
                        // A cache entry is reused only if it is younger than 43,200,000 ms (12
                        // hours) and names a file that exists. For example, an entry written 13
                        // hours ago leads to recompression and the old entry is removed.
                        if (
                            cacheCompressData == null ||
                            System.currentTimeMillis() - cacheCompressData.t >= (86400 / 2) * 1000
                            || TextUtils.isEmpty(cacheCompressData.path)
                            || !File(cacheCompressData.path).exists()
                        ) {
                            if (cacheCompressData != null) {
                                Logger2.info(TAG,"expire,delete compress file")
                                CacheUtils.removeCache(mContext, CacheUtils.getStringMd5(srcImagesPath[i]))
                            }
                            val compressedFile =
                                Compressor.compress(mContext, compressedImages[i]) {
                                    this.setMaxSize(maxWidth, maxHeight)
                                    this.setFormat(Bitmap.CompressFormat.JPEG)
                                    this.setMaxFileSize(maxFileSize)
                                }
                            // A cancel during compression drops the new file before it is cached.
                            if (status == 8) return@launch
                            compressedImages[i] = compressedFile
                            val md5 = CacheUtils.getStringMd5(srcImagesPath[i])
                            val cacheData =
                                BaseModel.CacheCompressData(compressedFile.absolutePath, md5, System.currentTimeMillis())
                            CacheUtils.putCache(mContext, md5, cacheData)
                            Logger2.info(TAG,  " compress add image path:" + compressedFile.absolutePath +",md5:" + md5)
                        } else {
                            Logger2.info(TAG,"find compress image")
                            val compressedFile = File(cacheCompressData.path)
                            if (status == 8) return@launch
                            compressedImages[i] = compressedFile
                        }
                    }
                    if (status == 8) {
                        return@launch
                    }

                    // The listener may replace compressed images with other existing files
                    val resolveList = taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
                    resolveList?.forEachIndexed { index, path ->
                        if (!TextUtils.isEmpty(path)) {
                            val file = File(path)
                            if (file.exists()) {
                                compressedImages[index] = file
                            }
                        }
                    }
                    compressedImages.forEach {
                        // The upload cache key uses the md5 of the file contents plus "_fusion",
                        // so files with identical bytes share a cached URL for 12 hours.
                        val md5 = CacheUtils.getFileMd5(it)
                        val taskIdKey = md5 + "_fusion"
                        val cache = CacheUtils.getCache(mContext, taskIdKey, BaseModel.CacheData::class.java)
                        if (cache != null && System.currentTimeMillis() - cache.t < (86400 / 2) * 1000 && !TextUtils.isEmpty(
                                cache.url
                            )
                        ) {
                            imagePairs.add(Pair(taskIdKey, cache.url))
                        } else {
                            if (cache != null) {
                                CacheUtils.removeCache(mContext, taskIdKey)
                            }
                            needUploadFiles.add(Pair(taskIdKey, it.absolutePath))
                            // The placeholder keeps its place in order, so the callback's URLs
                            // line up with needUploadFiles.
                            imagePairs.add(Pair(taskIdKey, ""))
                        }
                    }
                }
                // Resets mask state so that nothing from an earlier run is reused.
                maskUrl = null
                maskPairs.clear()
                /**
                 * 上传
                 */
                if (hasHttpLink || needUploadFiles.size == 0) {
                    status = 3
                    stateListener?.invoke(status, this@UploaderTask)
                    taskListener?.onResultPaths(
                        srcImagesPath,
                        compressedImages.map { file -> file.absolutePath },
                        imagePairs.map { pair -> pair.second }
                    )
                    val maskUrl = maskPairs.map { pair -> pair.second }.getOrNull(0)
                    Logger2.info(TAG, "mask used to create task directly= " + maskUrl)
                    if (!TextUtils.isEmpty(maskUrl)) {
                        val params = params
                        params["maskUrl"] = maskUrl!!
                    }
                    finish()
                } else {
                    val parts = mutableListOf<MultipartBody.Part>()
                    needUploadFiles.forEach { pair ->
                        try {
                            // A file whose part creation throws NullPointerException is skipped,
                            // but its empty slot stays in imagePairs.
                            val part = CacheUtils.createPart(pair.second, "files", pair.first)
                            parts.add(part)
                        } catch (e: NullPointerException) {
                            // do nothing
                        }
                    }
                    // If no part could be built, the task fails with 31700 instead of sending an
                    // empty request.
                    if (parts.isEmpty()) {
                        Log.e(TAG, "UploaderTask::Error! fun->requestAIGC params error, finish")
                        fail(31700, "internal error!")
                        return@launch
                    }
                    // Status 2 is reported before the request is sent. The result arrives later
                    // through the callbacks.
                    status = 2
                    stateListener?.invoke(status, this@UploaderTask)
                    taskListener?.onImagePaths(srcImagesPath, compressedImages.map { file -> file.absolutePath })
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    mServer.uploadFaceImage(mContext, userid, signKey, parts)
                }
            }
        } else if (mode == 1) {
            CoroutineScope(Dispatchers.IO).launch {
                // Only the first path is used, and it is never compressed.
                val file = File(srcImagesPath.get(0))
                if (FileUtils.exists(file)) {
                    val needUploadFiles = mutableListOf<Pair<String, String>>()
                    // Uses the same content-md5 "_fusion" key and 12-hour window as the image
                    // path.
                    val taskIdKey = CacheUtils.getFileMd5(file) + "_fusion"
                    val cache = CacheUtils.getCache(mContext, taskIdKey, BaseModel.CacheData::class.java)
                    if (cache != null && System.currentTimeMillis() - cache.t < (86400 / 2) * 1000 && !TextUtils.isEmpty(
                            cache.url
                        )
                    ) {
                        imagePairs.add(Pair(taskIdKey, cache.url))
                    } else {
                        if (cache != null) {
                            CacheUtils.removeCache(mContext, taskIdKey)
                        }
                        needUploadFiles.add(Pair(taskIdKey, file.absolutePath))
                        imagePairs.add(Pair(taskIdKey, ""))
                    }

                    // On a cache hit the task reports at once. compressedImages was cleared above,
                    // so that list is empty.
                    if (needUploadFiles.isEmpty()) {
                        status = 3
                        stateListener?.invoke(status, this@UploaderTask)
                        taskListener?.onResultPaths(
                            srcImagesPath,
                            compressedImages.map { file -> file.absolutePath },
                            imagePairs.map { pair -> pair.second }
                        )
                        finish()
                        return@launch
                    }

                    status = 2
                    stateListener?.invoke(status, this@UploaderTask)
                    taskListener?.onImagePaths(srcImagesPath, compressedImages.map { file -> file.absolutePath })
                    taskListener?.onEvent("AIface_loadingPage_upload", null)
                    val needUploadFile = File(needUploadFiles.get(0).second)
                    // Sent as video/mp4 in the form field "file", under the file's own name.
                    val requestBody = RequestBody.create("video/mp4".toMediaTypeOrNull(), needUploadFile)
                    val bodyPart = MultipartBody.Part.createFormData("file", needUploadFile.name, requestBody)
                    mServer.uploadVideo(mContext, userid, signKey, bodyPart)
                } else {
                    // A missing video file fails with 31600, the same code as a missing image.
                    fail(31600, "file does not exist!")
                }
            }
        }

    }
}
