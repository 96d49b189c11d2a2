/*
 * Turns a local image into a super-resolved copy saved on disk, and reports the saved path or a
 * failure through two callbacks that the caller must assign first. startProcess compresses the
 * image on an IO coroutine, then either reuses a cached upload URL or uploads the file. processUrl
 * then asks the server to create a job, and the server either returns the HD URL at once or
 * returns a job id that querySuperResolution polls every second until success. downloadImage saves
 * the result and replaces the shared in-memory URL entry with the local path, so a repeat request
 * skips the network. jobId, finished and resultUrl carry state between these steps, and reset
 * clears them after each outcome.
 */
package com.cydelor.ai.resolution

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.AppVersionUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.base.net.LocalHostConfig
import com.lanrovo.trafficsource.net.NetWorkResult
import converter.ConverterFactoryProvider
import ib.CacheUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Constructor values are copied into fields. saveDir receives downloads, host becomes the Retrofit
 * base URL after resolving, and userId with signKey feed every signed request.
 */
class SuperResolutionTask(
    mSaveDir: String, host: String, context: Context, userId: String, signKey: String
) {
    val userId = userId
    val signKey = signKey
    val context = context
    private val saveDir = mSaveDir
    private val host = host

    private val logTag = "SuperResolutionTask"
    private val maxRetryCount = 2
    /**
     * Serves as the OkHttp connect, write and read timeout (60 s) and as the first Downloader
     * argument; downloadTimeout (300 s) goes only to Downloader.
     */
    private var connectTimeout = 60_000L
    private var downloadTimeout = 300_000L
    private var service: Service? = null
    private var downloader: Downloader? = null
    /**
     * Both callbacks are lateinit, so they must be assigned before startProcess or processUrl; any
     * path that reaches an unassigned one throws UninitializedPropertyAccessException.
     */
    lateinit var onSuccessCallback: (imagePath: String) -> Unit
    lateinit var onFailCallback: (() -> Unit)

    /**
     * Taken from the create response: true routes to job polling, false means the response already
     * carries the result URL.
     */
    private var finished = false
    private var retryTime = 0
    /**
     * Source URL of the current request and the key into hdUrlCache; reset leaves it untouched.
     */
    private var imageUrl: String = ""
    private var resultUrl: String = ""
    /**
     * Non-empty only while a polled job is active; clearing it makes querySuperResolution return
     * at once and stops pending "doing" re-polls, which compare against it.
     */
    private var jobId: String = ""
    /**
     * Main-thread scope that runs the upload and resumes processUrl after the IO work in
     * startProcess.
     */
    private val scope = MainScope()
    /**
     * An entry whose second value is empty marks an image still waiting for an uploaded URL;
     * handleUploadResponse fills these slots in order.
     */
    private val pendingImages = mutableListOf<Pair<String, String>>()//缓存key与图片URL
    /**
     * Logs full request and response bodies, multipart uploads included, through Logger2.
     */
    private val loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message -> Logger2.log(logTag, message) }
            .setLevel(HttpLoggingInterceptor.Level.BODY)

    /**
     * Built fresh per request so the timestamp is current seconds; sign is the MD5 of signKey
     * followed by the decimal timestamp, e.g. signKey "k" at 1000 gives md5("k1000").
     */
    private fun buildSignedParams(): Map<String, Any?> {
        val timeStamp = System.currentTimeMillis() / 1000
        return mapOf(
            "sign" to CacheUtils.md5("$signKey$timeStamp"),
            "timeStamp" to timeStamp,
            "userId" to userId,
            "cp" to context.packageName,
            "platform" to 1,
            "version" to AppVersionUtils.getVersionCode(context)
        )
    }

    /**
     * Fires the failure callback unconditionally, then clears job state so a later processUrl
     * starts without a job id.
     */
    private fun notifyFailure() {
        onFailCallback.invoke()
        reset()
    }

    /**
     * Reports only while a job id is set, so a poll result arriving after reset clears state
     * silently instead of firing the callback a second time.
     */
    private fun handleFailure() {
        if (!TextUtils.isEmpty(jobId)) {
            notifyFailure()
        }
        reset()
    }

    private fun reset() {
        resultUrl = ""
        retryTime = 0
        jobId = ""
        finished = false
    }

    /**
     * Polls the job once: null or empty status fails, "doing" schedules another poll, "success"
     * caches and downloads, while "cancel" or any other value ends polling with no callback and no
     * reset.
     */
    private fun querySuperResolution() {
        if (TextUtils.isEmpty(jobId)) {
            return
        }
        val json = JSONObject()
        json.put("jobId", jobId)
        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        val httpParam = buildSignedParams()
        service?.querySuperResolution(httpParam, requestBody)
            ?.enqueue(object : Callback<NetWorkResult<SuperResolutionInfo>> {
                override fun onFailure(
                    call: Call<NetWorkResult<SuperResolutionInfo>>, t: Throwable
                ) {
                    Log.d(logTag, "querySuperResolution---fail retryTime:$retryTime")
                    handleFailure()
                }

                override fun onResponse(
                    call: Call<NetWorkResult<SuperResolutionInfo>>,
                    response: Response<NetWorkResult<SuperResolutionInfo>>
                ) {
                    // body() is checked for null first, so the later !! only runs when a body
                    // exists; an HTTP error status and a business code other than 200 both fail.
                    if (response.body() == null || !response.isSuccessful || response.body()!!.code != 200) {
                        handleFailure()
                        Log.d(logTag, "querySuperResolution---code fail")
                        return
                    }
                    val HDInfo = response.body()?.data
                    Log.d(logTag, "querySuperResolution---retryTime:$retryTime---")
                    Log.d(logTag, "HDInfo:$HDInfo")
                    when (HDInfo?.status) {
                        null, "" -> handleFailure()
                        "doing" -> {
                            // Re-polls only while the response still belongs to the current job,
                            // so reset or a newer job ends the loop; there is no count limit, and
                            // polling stops only on another status, a failed request or a changed
                            // jobId.
                            if (jobId.isNotEmpty() && jobId == HDInfo?.jobId) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    delay(1000L)
                                    querySuperResolution()
                                }
                            }
                        }

                        "cancel" -> {
                        }

                        "success" -> {
                            // Only the first returned URL is used.
                            if (HDInfo?.imageUrls != null && HDInfo.imageUrls!!.isNotEmpty()) {
                                resultUrl = HDInfo.imageUrls!![0]
                                // If jobId changed meanwhile, the URL stays in resultUrl but is
                                // neither cached nor downloaded, and no callback fires.
                                if (jobId.isNotEmpty() && jobId == HDInfo.jobId) {
                                    hdUrlCache[imageUrl] = resultUrl
                                    downloadImage()
                                }
                            } else {
                                handleFailure()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Sends the current imageUrl as a one-element "imageUrls" array; the response decides between
     * polling and an immediate result.
     */
    private fun createSuperResolution() {
        val params = mutableListOf<String>()
        params.add(imageUrl)
        val json = JSONObject()
        val jsonArray = JSONArray()
        jsonArray.put(imageUrl)
        json.put("imageUrls", jsonArray)

        val requestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        val httpParam = buildSignedParams()
        service?.createSuperResolution(httpParam, requestBody)
            ?.enqueue(object : Callback<NetWorkResult<SuperResolutionInfo>> {
                override fun onFailure(
                    call: Call<NetWorkResult<SuperResolutionInfo>>, t: Throwable
                ) {
                    notifyFailure()
                }

                override fun onResponse(
                    call: Call<NetWorkResult<SuperResolutionInfo>>,
                    response: Response<NetWorkResult<SuperResolutionInfo>>
                ) {
                    if (response.body() == null || !response.isSuccessful || response.body()!!.code != 200) {
                        notifyFailure()
                        return
                    }
                    val HDInfo = response.body()?.data
                    Log.d(logTag, "createSuperResolution---$HDInfo")
                    // When the field is absent the current value stays, which is false after
                    // reset, so the response takes the immediate-result branch.
                    if (HDInfo?.finished != null) {
                        finished = HDInfo.finished
                    }
                    if (finished) {
                        // A response without a job id keeps the current jobId, empty after reset,
                        // which then fails below.
                        if (!TextUtils.isEmpty(HDInfo?.jobId)) {
                            jobId = HDInfo?.jobId ?: ""
                        }
                        if (TextUtils.isEmpty(jobId)) {
                            notifyFailure()
                            return
                        }
                        querySuperResolution()
                    } else {
                        // The server answered directly: the first URL is cached under the source
                        // URL and downloaded.
                        if (HDInfo?.imageUrls != null && HDInfo.imageUrls!!.isNotEmpty()) {
                            resultUrl = HDInfo.imageUrls!![0]
                            hdUrlCache[imageUrl] = resultUrl
                            downloadImage()
                        } else {
                            notifyFailure()
                        }
                    }
                }
            })
    }

    /**
     * Needs an hdUrlCache entry for imageUrl and a downloader created by processUrl, since both
     * are read with !!; all three callers put the entry in place first.
     */
    private fun downloadImage() {
        // Name comes from the current millis, e.g. saveDir "/d" at 123 gives "/d/HD_123.png".
        val fileName = "HD_${System.currentTimeMillis()}" + ".png"
        val path = saveDir + File.separator + fileName
        val remoteImageUrl = hdUrlCache[imageUrl]!!
        Log.d(logTag, "download start--$remoteImageUrl")
        downloader!!.download(remoteImageUrl, path, object : DownloadListener {
            override fun onFinish(localPath: String?) {
                if (localPath == null) {
                    onDownloadFailure(-9, "save failed!")
                    Log.d(logTag, "download onFinish localPath = null")
                    return
                }
                // Overwrites the remote URL with the local path, so the next processUrl for the
                // same source URL hands this path straight to onSuccessCallback.
                hdUrlCache[imageUrl] = localPath
                // State is cleared before the success callback, so a request started inside the
                // callback begins clean.
                reset()
                onSuccessCallback.invoke(localPath)
                Log.d(logTag, "download---success:$localPath")
            }

            // Also reached from onFinish with code -9 for a null path; it fires the failure
            // callback whatever jobId holds.
            override fun onDownloadFailure(errorCode: Int, message: String?) {
                onFailCallback.invoke()
                reset()
                Log.d(logTag, "download---fail:$message")
            }

            override fun onStart() {}
            override fun onProgress(progress: Int) {
            }
        })
    }

    /**
     * Compresses to JPEG within width by height and maxSize bytes (1,048,576 by default), then
     * uploads or reuses a URL before handing off to processUrl.
     */
    fun startProcess(
        mContext: Context,
        srcImagesPath: String,
        width: Int = 1280,
        height: Int = 1280,
        maxSize: Long = 1024L * 1024L // 1MB
    ) {
        if (service == null) {
            service = createService()
        }

        val images = CopyOnWriteArrayList<File>()
        // A missing source fails at once on the caller's thread, before any background work.
        if (!File(srcImagesPath).exists()) {
            notifyFailure()
            return
        }
        images.clear()
        pendingImages.clear()
        // File hashing, compression and upload preparation run on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            //第一步，通过Compress的API压缩图片
            images.add(File(srcImagesPath))
            // images holds only the one source file, so the loop runs once and pendingImages ends
            // with one entry.
            for (i in 0..images.size - 1) {
                if (!FileUtils.isValid(images[i])) {
                    notifyFailure()
                    return@launch
                }
                // The compression cache key is the MD5 of the path string, not of the file
                // contents.
                val srcImageMd5 = CacheUtils.getStringMd5(srcImagesPath)
                val cacheData =
                    CacheUtils.getCache(mContext, srcImageMd5, BaseModel.CacheCompressData::class.java)
                if (cacheData != null) {
                    Logger2.log(logTag, " compress has cache:${cacheData!!.path},md5:$srcImageMd5")
                    if (File(cacheData.path).exists()) {
                        Logger2.log(logTag, " compress file is exists：${cacheData.path}")
                    } else {
                        Logger2.log(logTag, " compress file not found：${cacheData.path}")
                    }
                } else {
                    Logger2.log(logTag, " compress no cache:,md5:$srcImageMd5")
                }
                // 12 * 3600 * 1000 is 43,200,000 ms, i.e. 12 hours, and fits in Int; an entry is
                // reused only if younger than that, with a non-empty path to an existing file,
                // otherwise it is removed and the image recompressed.
                if (cacheData != null && System.currentTimeMillis() - cacheData.t < 12 * 3600 * 1000
                    && !TextUtils.isEmpty(cacheData.path) && File(cacheData.path).exists()
                ) {
                    Logger2.log(logTag, "find compress image")
                    images[i] = File(cacheData.path)
                    continue
                } else if (cacheData != null) {
                    Logger2.log(logTag, "expire,delete compress file")
                    CacheUtils.removeCache(mContext, srcImageMd5)
                }
                val resultFile = Compressor.compress(mContext, images[i]) {
                    this.resize(width, height)
                    format(Bitmap.CompressFormat.JPEG)
                    maxFileSize(maxSize)
                }
                // The compressed file replaces the source and is cached with the current time.
                images[i] = resultFile
                CacheUtils.putCache(
                    mContext, srcImageMd5, BaseModel.CacheCompressData(
                        resultFile.absolutePath, srcImageMd5, System.currentTimeMillis()
                    )
                )
                Logger2.log(logTag, " compress add image path:${resultFile.absolutePath},md5:$srcImageMd5")
                //压缩结束
            }
            //第二步拿压缩后的是否还有对应的图片URL，有的话就不需要上传了
            var fileMd5: String
            //retrofit的files
            val fileData = mutableListOf<MultipartBody.Part>()
            var cacheData: BaseModel.CacheData? = null
            val imageNames = mutableListOf<Pair<String, String>>()
            images.forEach { image ->
                fileMd5 = CacheUtils.getFileMd5(image) + "_super_resolution"
                cacheData = CacheUtils.getCache(mContext, fileMd5, BaseModel.CacheData::class.java)
                if (cacheData != null && System.currentTimeMillis() - cacheData!!.t < 12 * 3600 * 1000
                    && !TextUtils.isEmpty(cacheData!!.url)
                ) {
                    // A fresh cached URL means this image is not uploaded.
                    pendingImages.add(Pair(fileMd5!!, cacheData!!.url!!))
                    return@forEach
                } else if (cacheData != null) {
                    CacheUtils.removeCache(mContext, fileMd5)
                }
                //加入缓存列表
                imageNames.add(Pair(fileMd5!!, image.absolutePath))
                // The empty URL is a placeholder that handleUploadResponse fills once the upload
                // returns.
                pendingImages.add(Pair(fileMd5!!, ""))
            }
            //第三步图片不存在就要上传图片到服务器
            //如果不需要上传的URL就直接走下一步了
            if (imageNames.size > 0) {
                //形参第二个值files 是服务器的key别改了
                imageNames.forEach {
                    try {
                        // A NullPointerException while building a part drops that image; if every
                        // image is dropped, the check below fails the request.
                        val fileBody = CacheUtils.createPart(it.second, "files", it.first)
                        fileData.add(fileBody)
                    } catch (waysError: NullPointerException) {
                    }
                }
                if (fileData.isEmpty()) {
                    Log.e(
                        logTag,
                        "$logTag::Error! fun->requestAIGC params error, finish"
                    )
                    notifyFailure()
                    return@launch
                }
                uploadFaceImage(mContext, userId, signKey, fileData)
            } else {
                // Every URL was cached, so the first is processed on the main scope without
                // uploading.
                val imageList = pendingImages.map {
                    it.second
                }.toList()
                scope.launch {
                    processUrl(imageList[0])
                }
            }
        }
    }

    /**
     * Public entry point that also accepts a remote URL directly; service and downloader are
     * created lazily, then hdUrlCache decides: no entry starts a job, a non-http value is a
     * finished local path, an http value is downloaded.
     */
    fun processUrl(imgUrl: String) {
        Log.d(logTag, "START---$imgUrl")
        if (service == null) {
            service = createService()
        }

        if (downloader == null) {
            downloader = Downloader(connectTimeout, downloadTimeout)
        }

        imageUrl = imgUrl
        val hdUrl = hdUrlCache[imageUrl]
        Log.d(logTag, "START---hdUrl:$hdUrl")
        if (hdUrl == null) {
            createSuperResolution() // 2. try create superResolution.
        } else {
            if (!hdUrl.startsWith("http", true) && !hdUrl.startsWith("https", true)) {
                onSuccessCallback.invoke(hdUrl)
            } else {
                downloadImage()
            }
        }
    }

    /**
     * Sends the signing values as separate string arguments rather than through buildSignedParams,
     * and returns the Job so the caller can wait for or cancel it.
     */
    fun uploadFaceImage(
        context: Context, userid: String, signKey: String, files: List<MultipartBody.Part>
    ): Job {
        return scope.launch {
            var response: Response<BaseModel.UploadImageResponse>? = null
            // Anything thrown by the call lands in the catch and reports failure; a null service
            // leaves response null, which handleUploadResponse treats as failure.
            try {
                val timeStamp = System.currentTimeMillis() / 1000
                val md5 = CacheUtils.md5("$signKey$timeStamp")
                val cp: String = context.packageName
                val version: String = AppVersionUtils.getVersionCode(context).toString()
                val platform: String = "1"
                response = service?.uploadImage(
                    cp,
                    version,
                    platform,
                    md5,
                    "$timeStamp",
                    userid,
                    true,
                    files
                )
            } catch (th: Throwable) {
                Log.d(
                    logTag,
                    "uploadFaceImages onFailure : $th"
                )
                notifyFailure()
                return@launch
            }
            Log.d(
                logTag,
                "uploadFaceImages onResponse : $response"
            )
            handleUploadResponse(response)
        }
    }

    /**
     * Success needs a body with c equal to 200 and a non-empty d; everything else logs a cause and
     * fails.
     */
    private fun handleUploadResponse(response: Response<BaseModel.UploadImageResponse>?) {
        if (response?.body() != null) {
            val body = response.body()!!
            if (body.c == 200 && body.d.isNotEmpty()) {
                var lastUrl: String? = null
                body.d.forEach {
                    val pairIndex = pendingImages.indexOfFirst {
                        TextUtils.isEmpty(it.second)
                    }
                    if (pairIndex != -1) {
                        val pair = Pair<String, String>(pendingImages[pairIndex].first, it)
                        lastUrl = it
                        pendingImages[pairIndex] = pair
                        CacheUtils.putCache(
                            context,
                            pendingImages[pairIndex].first,
                            BaseModel.CacheData(it, pendingImages[pairIndex].first, System.currentTimeMillis())
                        )
                        //缓存URL
                    }
                }
                // The last assigned URL is processed; if none filled a slot, the first pending
                // entry's URL is used instead, so one URL goes on to processUrl.
                val urlStr = lastUrl ?: pendingImages.map {
                    it.second
                }.toList()[0]
                processUrl(urlStr)
                return
            }
            val because = if (body.d == null) {
                "code=" + body.c + ", body.d(url)=null, msg=" + body.m
            } else {
                "code=" + body.c + ", msg=" + body.m
            }
            Log.e(
                logTag,
                "$logTag::Error! fun->uploadFaceImageSuccess, cause= $because"
            )
            notifyFailure()
        } else {
            // The cause separates a missing response from a missing body or an error status.
            val because = when {
                response == null -> {
                    "response=null"
                }
                response.body() == null -> {
                    "body=null, code=" + response.code() + ", msg=" + response.message()
                }
                else -> {
                    "code=" + response.code() + ", msg=" + response.message()
                }
            }
            Log.e(
                logTag,
                "$logTag::Error! fun->uploadFaceImageSuccess, case=$because"
            )
            notifyFailure()
        }
    }

    /**
     * Builds a Retrofit service on an OkHttp client using connectTimeout for connect, write and
     * read, with the base URL from LocalHostConfig.resolve(host) and converters from
     * ConverterFactoryProvider.
     */
    private fun createService(): Service {
        val timeStamp = System.currentTimeMillis() / 1000

        val httpClient = OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .addInterceptor { chain ->
                var original = chain.request()
                // Rebuilds the request without changes and passes it on.
                original = original.newBuilder().build()
                chain.proceed(original)
            }.addInterceptor(loggingInterceptor).build()

        val retrofit =
            Retrofit.Builder().client(httpClient).baseUrl(LocalHostConfig.resolve(host))
                .addConverterFactory(ConverterFactoryProvider.create()).build()
        return retrofit.create(Service::class.java)
    }

    companion object {
        /**
         * Shared by every instance for the life of the process and held only in memory; key is the
         * source image URL, value the remote HD URL until a download replaces it with the local
         * path, and entries are only added or overwritten here.
         */
        private val hdUrlCache = mutableMapOf<String, String>()
    }
}
