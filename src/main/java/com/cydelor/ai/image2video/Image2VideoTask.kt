/*
 * Runs one server-side video generation job, from input checks through optional image compression
 * and upload, job creation, status polling and an optional download of the finished video. Each
 * start method checks its inputs and starts a simulated progress animation. It then does its file
 * work on an IO coroutine and calls mService, which answers through the AiTaskListener callbacks
 * further down; those callbacks move the job on or end it through onFailure. The shared status
 * field gates the steps: a start only proceeds while status is zero or below, the IO work stops
 * once it is 8, and creation responses are ignored once it reaches 4. init must be called first,
 * because it sets mService, the download settings and the progress limits that every later step
 * reads.
 */
package com.cydelor.ai.image2video

import ib.CacheUtils
import android.content.Context
import android.os.Message
import android.text.TextUtils
import android.util.Log
import animator.ProgressAnimator
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseModel
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.compressor.Compressor
import com.cydelor.ai.downloader.DownloadListener
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.utils.Logger2
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Acts both as the task and as the callback target of mService: init and each start pass this
 * object to setCallback, so upload, creation, detection and polling responses arrive in the
 * override methods below, and release passes null.
 */
class Image2VideoTask(private val mContext: Context) : BaseTask(mContext), AiTaskListener {

    companion object {
        private const val TAG = "Image2VideoTask"
    }

    /**
     * Used only to start the progress animator on the main dispatcher; file and network work runs
     * on separate IO scopes.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * The IO work of the dance run reads lists that a stop clears, so errors after a stop are dropped.
     */
    private val prepareExceptionHandler = CoroutineExceptionHandler { _, e ->
        if (status != 8) throw e
    }

    /**
     * Set only by init, so calling any start method or resumeJob before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mService: Image2VideoServer

    // Max progress the simulated progress may reach
    private var maxProgress: Int = 95

    /**
     * Raised by one for each successful result when auto download is on; the job finishes once
     * downloadedCount catches up to it.
     */
    var totalCount: Int = 0
        private set
    /**
     * Raised by one for each download whose onFinish gets a non-null path; release resets it to 0.
     */
    var downloadedCount: Int = 0

    // Percentage time duration, ms
    private var percentageTime: Long = 0L
    /**
     * A value of zero or below means getQueryTimeout derives the poll delay from the percentage
     * duration instead.
     */
    private var queryTimeout: Long = 0L
    /**
     * Holds the progress value at the moment a successful result arrives; download progress then
     * fills the range from this value up to 100.
     */
    private var progressBase: Float = 0f

    /**
     * Used when init receives a timePerPercentage of zero or below.
     */
    private var percentageDefaultTime: Long = 10000L

    // Longest time a task may take before it is given up
    private val maxTaskTime: Long = 87000000L

    /**
     * Set when a job id arrives or a job is resumed; message 101 compares the current time against
     * it to enforce maxTaskTime.
     */
    private var startTime: Long = 0

    // Pairs of cache key and uploaded url
    private val imageCacheEntries: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Same key/url pair layout as imageCacheEntries; uploaded urls that find no empty image slot
     * fill the first empty slot here instead.
     */
    private val maskCacheEntries: MutableList<Pair<String, String>> = ArrayList()

    /**
     * Invoked with the new status value after each status change, so a caller can follow the steps
     * 1 to 8 set across this class.
     */
    var progressListener: ((Int, Image2VideoTask) -> Unit)? = null
    /**
     * Passed through to the create and query calls, and to the cancel calls that take it.
     */
    private var testMode: Boolean = false
    /**
     * Reset to null at the start of the dance and HD runs.
     */
    var previewUrl: String? = null
    /**
     * Taken from the request in the dance path; when non-null it replaces signKey for
     * createAiPhotoTask calls.
     */
    private var taskSignKey: String? = null
    /**
     * True makes the upload callback create the job directly; false sends the first image through
     * createPictureDetectTask first. Every start method except the dance path sets it to true.
     */
    private var fromUserImages: Boolean = false

    /**
     * These fields and pixVerseId keep the request values so that uploadFaceImageSuccess can build
     * the same create call once an upload completes.
     */
    private var effectType: Int? = null
    /**
     * Chooses the create, query and cancel endpoints. init sets it and most start methods
     * overwrite it; the dance path in start keeps the value given to init.
     */
    var p2Type = P2Type.AiDance
        private set
    private var duration: Int? = null
    private var prompt: String? = null
    private var enhance: Boolean? = null
    /**
     * Filled with putAll on every start, so a later value replaces an earlier one for the same
     * key; it is sent with several create calls.
     */
    private var extraParams = HashMap<String, String>()
    private var pixVerseId: String = ""

    /**
     * While true, handleMessage stores the next progress step or poll in pendingProgressTask or
     * pendingQueryTask instead of running it; release clears both.
     */
    private var isPaused: Boolean = false
    private var pendingQueryTask: Runnable? = null
    private var pendingProgressTask: Runnable? = null

    // Animator
    private val progressAnimator: ProgressAnimator by lazy {
        // Built lazily on first use, so its duration and start value come from
        // getPercentageDuration and currentProgress at the first start; each value it reports goes
        // through setProgressFromCurrentInternal and is therefore capped at maxProgress.
        ProgressAnimator.create(
            progressEnd = 1f,
            timeDuration = getPercentageDuration(),
            progressStart = currentProgress,
            progressListener = { setProgressFromCurrentInternal(it) }
        )
    }

    /**
     * The dance path requires it to be non-empty, because createAiPhotoTask is later called with
     * poseSequenceId!!.
     */
    private var poseSequenceId: String? = null

    // The video ratio of a dance job, kept from the request
    private var genId: String? = null

    /**
     * Maps each download url to its last reported percentage; the download progress shown is the
     * average over all entries.
     */
    var downloadProgressMap: HashMap<String, Int> = HashMap()
        private set

    /**
     * Must run before any start: it stores the credentials, the service, the download settings and
     * the timing values, and it derives maxProgress.
     */
    fun init(
        templateid: String,
        service: Image2VideoServer,
        autoDownload: Boolean,
        downloader: Downloader?,
        saveDir: String?,
        userid: String,
        signKey: String,
        userLevel: Int,
        token: String,
        p2Type: P2Type,
        ifTest: Boolean,
        timePerPercentage: Long,
        effectPercentageOf: Int,
        timeQueryTask: Long
    ) {
        this.p2Type = p2Type
        testMode = ifTest
        templateId = templateid
        mService = service
        userId = userid
        this.userLevel = userLevel
        isAutoDownload = autoDownload
        this.downloader = downloader
        queryTimeout = timeQueryTask
        percentageTime = timePerPercentage
        // A non-zero effectPercentageOf wins; otherwise the cap is 90 with auto download and 95
        // without, which leaves headroom that the download phase fills. For example 0 with auto
        // download gives 90.
        maxProgress = if (effectPercentageOf != 0) effectPercentageOf else if (isAutoDownload) 90 else 95
        this.saveDir = saveDir
        this.signKey = signKey
        this.token = token
        mService.setCallback(this)
    }

    /**
     * Dispatches on param.p2Type: the listed types go to their own start methods, while any other
     * type, the dance job among them, runs the inline path in the else branch, which compresses,
     * uploads and may run picture detection.
     */
    override fun start(param: AiFaceRequestParam) {
        // Merged before the dispatch, so the HD start methods receive these extra params as an
        // argument and the other paths read them from the field.
        param.params?.let { extraParams.putAll(it) }
        when (param.p2Type) {
            P2Type.AiVideoT2V -> {
                // Missing values fall back to a duration of 4, an empty prompt, no enhance and a
                // ratio of "16:9".
                startVideoT2V(
                    duration = param.duration ?: 4,
                    prompt = param.prompt ?: "",
                    enhance = param.enhance ?: false,
                    aiStyleName = param.aiStyleName,
                    ratio = param.ratio ?: "16:9"
                )
            }

            P2Type.AiVideoPixVerse -> {
                startPixVerse(
                    pixVerseId = param.pixVerseId,
                    srcImagesPath = param.imagePaths ?: emptyList(),
                    targetWidth = param.width,
                    targetHeight = param.height,
                    targetSize = param.maxFileSize,
                    duration = param.duration,
                    prompt = param.prompt,
                    enhance = param.enhance,
                )
            }

            // An effectType of 0 is sent as null, so the server receives no effect type at all.
            P2Type.AiHug -> startV2(
                poseSequenceId = param.poseSequenceId,
                effectType = if (param.effectType == 0) null else param.effectType,
                srcImagesPath = param.imagePaths ?: emptyList(),
                targetWidth = param.width,
                targetHeight = param.height,
                targetSize = param.maxFileSize,
                p2Type = P2Type.AiHug,
                duration = param.duration,
                prompt = param.prompt,
                enhance = param.enhance
            )

            P2Type.AiVideoLtx -> {
                startLtx(
                    srcImagesPath = param.imagePaths ?: emptyList(),
                    effectType = param.effectType,
                    targetWidth = param.width,
                    targetHeight = param.height,
                    targetSize = param.maxFileSize
                )
            }

            P2Type.GX_AiVideoP2V -> {
                startGxP2V(
                    srcImagesPath = param.imagePaths ?: emptyList(),
                    effectType = param.effectType,
                    targetWidth = param.width,
                    targetHeight = param.height,
                    targetSize = param.maxFileSize
                )
            }

            P2Type.AiHugP2V -> {
                // Missing values become "", an empty list, 0 and false, because startHugP2V takes
                // non-null parameters.
                startHugP2V(
                    poseSequenceId = param.poseSequenceId ?: "",
                    srcImagesPath = param.imagePaths ?: emptyList(),
                    duration = param.duration ?: 0,
                    prompt = param.prompt ?: "",
                    enhance = param.enhance ?: false,
                    targetWidth = param.width,
                    targetHeight = param.height,
                    targetSize = param.maxFileSize
                )
            }

            P2Type.AiVideoHD -> {
                startVideoHD(
                    videoUrl = param.videoUrl,
                    videoPath = param.videoPath,
                    cameraFixed = param.cameraFixed,
                    videoDuration = param.videoDuration,
                    videoResolution = param.videoResolution,
                    extraParams = extraParams
                )
            }

            P2Type.AiVideoHDVidu -> {
                startVideoHDVidu(
                    viduTaskId = param.viduTaskId,
                    extraParams = extraParams
                )
            }

            else -> {
                // A task that is already running or has been released (status above 0) ignores a
                // new start.
                if (status > 0) {
                    return
                }

                if (isAutoDownload) {
                    if (saveDir.isNullOrEmpty()) {
                        onFailure(31100, "invalid parameter")
                        return
                    }
                    // Trailing separator is removed because downloadWithProgress joins saveDir,
                    // File.separator and the file name. For example "/a/b/" becomes "/a/b", giving
                    // "/a/b/<millis>.mp4".
                    if (saveDir!!.endsWith(File.separator)) {
                        saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
                    }
                }

                // The dance path needs a pose id, a ratio and at least one image; both
                // poseSequenceId and genId are later read with !!.
                if (param.poseSequenceId.isNullOrEmpty() || param.ratio.isNullOrEmpty() ||
                    param.imagePaths.isNullOrEmpty()
                ) {
                    onFailure(31802, "invalid parameter")
                    return
                }

                // The return inside this inline forEach leaves start itself, so the first missing
                // file ends the call with 31500.
                param.imagePaths?.forEach {
                    if (!File(it).exists()) {
                        onFailure(31500, "invalid parameter")
                        return
                    }
                }

                // The isStarted check keeps a second start from restarting the shared animator.
                if (!progressAnimator.isStarted) {
                    coroutineScope.launch {
                        progressAnimator.start()
                    }
                }

                // Param
                fromUserImages = param.fromUserImages
                taskSignKey = param.signKey

                // Cache
                poseSequenceId = param.poseSequenceId
                genId = param.ratio

                // Source images
                isInterrupted = false
                // srcPaths, compressedImages and imageCacheEntries are matched by index in the
                // steps below.
                srcPaths.clear()
                srcPaths.addAll(param.imagePaths!!)

                mService.setCallback(this)
                compressedImages.clear()
                // A failure thrown during this work after release has set status to 8 is swallowed
                // by prepareExceptionHandler; any other failure is rethrown.
                CoroutineScope(Dispatchers.IO).launch(prepareExceptionHandler) {
                    for (i in srcPaths.indices) {
                        // compressedImages starts as the original files and is replaced entry by
                        // entry with compressed or cached copies.
                        compressedImages.add(File(srcPaths[i]))
                    }
                    status = 1
                    progressListener?.invoke(status, this@Image2VideoTask)
                    taskListener?.onUploadStart()
                    // A listener may release the task from onUploadStart, so the loop is skipped
                    // once status is 8.
                    if (status == 8) {
                        return@launch
                    }

                    for (i in compressedImages.indices) {
                        if (!FileUtils.isFileExist(compressedImages[i])) {
                            onFailure(31600, "file does not exist!")
                            return@launch
                        }
                        // The compression cache is keyed by an md5 of the path text, not of the
                        // file content.
                        val md5 = CacheUtils.getStringMd5(srcPaths[i])
                        val cacheData = CacheUtils.getCache(
                            mContext,
                            md5,
                            BaseModel.CacheCompressData::class.java
                        )
                        if (cacheData != null) {
                            Logger2.d(TAG, " compress has cache:" + cacheData.path + ",md5:" + md5)
                            if (File(cacheData.path).exists()) {
                                Logger2.d(TAG, " compress file is exists\uff1a" + cacheData.path)
                            } else {
                                Logger2.d(TAG, " compress file not found\uff1a" + cacheData.path)
                            }
                        } else {
                            Logger2.d(TAG, " compress no cache:,md5:$md5")
                        }
                        // Compressed copies are reused for 12 hours
                        if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L &&
                            !TextUtils.isEmpty(cacheData.path) && File(cacheData.path).exists()
                        ) {
                            Logger2.d(TAG, "find compress image")
                            compressedImages[i] = File(cacheData.path)
                            continue
                        }
                        // An entry that is too old or whose file is gone is removed before the
                        // image is compressed again.
                        if (cacheData != null) {
                            Logger2.d(TAG, "expire,delete compress file")
                            CacheUtils.removeCache(mContext, md5)
                        }
                        // Scales toward param.width by param.height and toward param.maxFileSize;
                        // the result replaces the entry at the same index.
                        val compressedImage = Compressor.compress(mContext, compressedImages[i]) {
                            resolution(param.width, param.height)
                            size(param.maxFileSize)
                        }
                        compressedImages[i] = compressedImage
                        // Saved with the current time, which starts the 12 hour reuse window
                        // checked above.
                        CacheUtils.saveCache(
                            mContext,
                            md5,
                            BaseModel.CacheCompressData(
                                compressedImage.absolutePath,
                                md5,
                                System.currentTimeMillis()
                            )
                        )
                        Logger2.d(
                            TAG,
                            " compress add image path:" + compressedImage.absolutePath + ",md5:" + md5
                        )
                    }

                    // Compression can take a while, so a release during it is checked again before
                    // uploading.
                    if (status == 8) {
                        return@launch
                    }

                    // The listener may substitute files; only non-empty paths to existing files
                    // replace entries, matched by index.
                    val processedPaths =
                        taskListener?.onCompressedPaths(compressedImages.map { it.absolutePath })
                    if (processedPaths != null) {
                        for (i in processedPaths.indices) {
                            if (!TextUtils.isEmpty(processedPaths[i])) {
                                val file = File(processedPaths[i])
                                if (file.exists()) {
                                    compressedImages[i] = file
                                }
                            }
                        }
                    }

                    val uploadEntries = ArrayList<Pair<String, String>>()
                    for (file in compressedImages) {
                        // Keyed by the md5 of the compressed file content plus "_fusion", the same
                        // key that uploadFaceImageSuccess saves the url under. For example, with
                        // two images where only the first was uploaded less than 12 hours ago,
                        // imageCacheEntries becomes [(k1, url1), (k2, "")] and uploadEntries
                        // becomes [(k2, path2)].
                        val key = CacheUtils.getFileMd5(file) + "_fusion"
                        val cacheData = CacheUtils.getCache(mContext, key, BaseModel.CacheData::class.java)
                        if (cacheData != null && System.currentTimeMillis() - cacheData.t < 43200000L &&
                            !TextUtils.isEmpty(cacheData.url)
                        ) {
                            imageCacheEntries.add(Pair(key, cacheData.url))
                            continue
                        }
                        // An expired or url-less entry is dropped so the image is uploaded again.
                        if (cacheData != null) {
                            CacheUtils.removeCache(mContext, key)
                        }
                        uploadEntries.add(Pair(key, file.absolutePath))
                        imageCacheEntries.add(Pair(key, ""))
                    }

                    previewUrl = null
                    maskCacheEntries.clear()
                    // If every image already has a url, the upload is skipped and creation starts
                    // at once.
                    if (uploadEntries.size > 0) {
                        val parts = ArrayList<MultipartBody.Part>()
                        for (pair in uploadEntries) {
                            try {
                                val multiPartFile = CacheUtils.createMultipartFile(pair.second, "files", pair.first)
                                parts.add(multiPartFile)
                            } catch (e: NullPointerException) {
                                // A file that can not be read is left out of the upload
                                imageCacheEntries.remove(Pair(pair.first, ""))
                            }
                        }
                        // Fails with 31700 only when no file could be turned into a part; if at
                        // least one part exists, the upload goes ahead without the rest.
                        if (parts.isEmpty()) {
                            Log.e(TAG, "Image2VideoTask::Error! fun->requestAIGC params error, finish")
                            onFailure(31700, "internal error!")
                            return@launch
                        }
                        status = 2
                        progressListener?.invoke(status, this@Image2VideoTask)
                        taskListener?.onImagePaths(
                            srcPaths,
                            compressedImages.map { it.absolutePath }
                        )
                        taskListener?.onEvent("AIface_loadingPage_upload", null)
                        // The reply arrives in uploadFaceImageSuccess or uploadFaceImageFailure.
                        mService.uploadFaceImage(mContext, userId, signKey, parts)
                    } else {
                        // Same creation step that uploadFaceImageSuccess runs after an upload,
                        // here reached from cached urls.
                        status = 3
                        progressListener?.invoke(status, this@Image2VideoTask)
                        taskListener?.onResultPaths(
                            srcPaths,
                            compressedImages.map { it.absolutePath },
                            imageCacheEntries.map { it.second }
                        )
                        val maskImageUrl = maskCacheEntries.map { it.second }.getOrNull(0)
                        Logger2.d(TAG, "mask used to create task directly= $maskImageUrl")
                        if (!TextUtils.isEmpty(maskImageUrl)) {
                            params["maskUrl"] = maskImageUrl!!
                        }
                        if (fromUserImages) {
                            // Only the first uploaded url is sent; the trailing true differs from
                            // the call made after picture detection.
                            mService.createAiPhotoTask(
                                mContext,
                                userId,
                                taskSignKey ?: signKey,
                                imageCacheEntries.map { it.second }[0],
                                userLevel,
                                poseSequenceId!!,
                                token,
                                genId!!,
                                testMode,
                                true
                            )
                        } else {
                            // The job is created later in requestPictureDetectSuccess, and only if
                            // the image passes the check.
                            mService.createPictureDetectTask(
                                mContext,
                                userId,
                                signKey,
                                imageCacheEntries.map { it.second }[0]
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches to a job that already exists on the server: the upload and creation steps are
     * skipped and polling starts straight away at status 4.
     */
    override fun resumeJob(jobId: String, startProgress: Float) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        mService.setCallback(this)
        // The time limit of message 101 counts from the resume, not from the original creation.
        startTime = System.currentTimeMillis()
        this.jobId = jobId
        async = true
        status = 4
        progressListener?.invoke(status, this@Image2VideoTask)
        // The given progress is capped at maxProgress, so a value of 97 with a cap of 95 shows as
        // 95.
        setProgressFromCurrentInternal(startProgress)
        if (!this.progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }
        // The first poll is sent at once, whereas a newly created job waits getQueryTimeout before
        // its first poll.
        handler.sendEmptyMessage(101)
    }

    /**
     * Starts a PixVerse job from local files or http urls; local files are compressed and
     * uploaded, while urls are sent as they are.
     */
    fun startPixVerse(
        pixVerseId: String,
        srcImagesPath: List<String>,
        targetWidth: Int,
        targetHeight: Int,
        targetSize: Long,
        duration: Int?,
        prompt: String?,
        enhance: Boolean?,
    ) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        // The message lambda is inline, so its return leaves startPixVerse after queueing the
        // 31500 failure, and check never throws here.
        check(srcImagesPath.all { it.startsWith("http") || File(it).exists() }) {
            onFailure(31500, "invalid parameter")
            return
        }

        if (!progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }

        p2Type = P2Type.AiVideoPixVerse
        this.pixVerseId = pixVerseId

        // Param
        fromUserImages = true
        this.prompt = prompt
        this.duration = duration
        this.enhance = enhance

        // Source images
        isInterrupted = false
        this.srcPaths.clear()
        this.srcPaths.addAll(srcImagesPath)

        mService.setCallback(this)
        val compressImagesPath = CopyOnWriteArrayList<String>()
        // The shared lists are cleared on the IO thread before use, so a second run in the same
        // object starts from empty entries.
        CoroutineScope(Dispatchers.IO).launch {
            compressedImages.clear()
            imageCacheEntries.clear()
            maskCacheEntries.clear()
            status = 1
            progressListener?.invoke(status, this@Image2VideoTask)
            val parts = ArrayList<MultipartBody.Part>()
            for (path in srcImagesPath) {
                // An http path is used as both key and url, so it needs no upload slot and keeps
                // its place in the url order.
                if (path.startsWith("http")) {
                    imageCacheEntries.add(Pair(path, path))
                    continue
                }
                // No compression cache is used here; each local file is compressed on every run.
                val compressedImage = Compressor.compress(mContext, File(path)) {
                    resolution(targetWidth, targetHeight)
                    size(targetSize)
                }
                compressedImages.add(compressedImage)
                compressImagesPath.add(compressedImage.absolutePath)
                // A local image gets an empty url slot that uploadFaceImageSuccess fills in the
                // order of the urls it receives.
                val key = CacheUtils.getFileMd5(compressedImage) + "_fusion"
                imageCacheEntries.add(Pair(key, ""))
                parts.add(CacheUtils.createMultipartFile(compressedImage.absolutePath, "files", key))
            }
            if (status == 8) {
                return@launch
            }
            // A list made only of urls has no parts, so the job is created directly with those
            // urls.
            if (parts.isNotEmpty()) {
                status = 2
                progressListener?.invoke(status, this@Image2VideoTask)
                mService.uploadFaceImage(mContext, userId, signKey, parts)
            } else {
                status = 3
                progressListener?.invoke(status, this@Image2VideoTask)
                mService.createAiPhotoTaskV3(
                    mContext,
                    userId,
                    signKey,
                    imageCacheEntries.map { it.second },
                    userLevel,
                    pixVerseId,
                    token,
                    testMode,
                    duration,
                    prompt,
                    enhance,
                    extraParams
                )
            }
        }
    }

    /**
     * Shared path for the hug, LTX, GX P2V and hug P2V jobs; the defaults ask for up to 1280 by
     * 1280 pixels and 1048576 bytes (1 MiB) per image.
     */
    fun startV2(
        poseSequenceId: String? = null,
        effectType: Int? = null,
        srcImagesPath: List<String>,
        targetWidth: Int = 1280,
        targetHeight: Int = 1280,
        targetSize: Long = 1048576L,
        p2Type: P2Type = P2Type.AiHug,
        duration: Int? = null,
        prompt: String? = null,
        enhance: Boolean? = null,
    ) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        // Same inline-return check as in startPixVerse: the failure is queued and the method
        // returns without throwing.
        check(srcImagesPath.all { it.startsWith("http") || File(it).exists() }) {
            onFailure(31500, "invalid parameter")
            return
        }

        if (!progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }

        // Stored so that uploadFaceImageSuccess, which reads the field, picks the same create
        // endpoint as the direct branch below.
        this.p2Type = p2Type

        // Param
        fromUserImages = true
        this.effectType = effectType

        // Cache
        this.poseSequenceId = poseSequenceId

        // Param
        this.prompt = prompt
        this.duration = duration
        this.enhance = enhance

        // Source images
        isInterrupted = false
        this.srcPaths.clear()
        this.srcPaths.addAll(srcImagesPath)

        mService.setCallback(this)
        val compressImagesPath = CopyOnWriteArrayList<String>()
        CoroutineScope(Dispatchers.IO).launch {
            compressedImages.clear()
            imageCacheEntries.clear()
            maskCacheEntries.clear()
            status = 1
            progressListener?.invoke(status, this@Image2VideoTask)
            val parts = ArrayList<MultipartBody.Part>()
            // http paths keep their url and their place in order; local files get an empty slot
            // that the upload fills.
            for (path in srcImagesPath) {
                if (path.startsWith("http")) {
                    imageCacheEntries.add(Pair(path, path))
                    continue
                }
                val compressedImage = Compressor.compress(mContext, File(path)) {
                    resolution(targetWidth, targetHeight)
                    size(targetSize)
                }
                compressedImages.add(compressedImage)
                compressImagesPath.add(compressedImage.absolutePath)
                val key = CacheUtils.getFileMd5(compressedImage) + "_fusion"
                imageCacheEntries.add(Pair(key, ""))
                parts.add(CacheUtils.createMultipartFile(compressedImage.absolutePath, "files", key))
            }
            if (status == 8) {
                return@launch
            }
            if (parts.isNotEmpty()) {
                status = 2
                progressListener?.invoke(status, this@Image2VideoTask)
                mService.uploadFaceImage(mContext, userId, signKey, parts)
            } else {
                status = 3
                progressListener?.invoke(status, this@Image2VideoTask)
                val urls = imageCacheEntries.map { it.second }
                // The direct branch reads the parameter, while the upload branch reads the field
                // set above; both lead to the same endpoint for each type.
                when (p2Type) {
                    P2Type.AiVideoLtx -> mService.createAiVideoLtxTask(
                        mContext, userId, signKey, urls, userLevel, effectType
                    )

                    P2Type.GX_AiVideoP2V -> mService.createGXAiVideoTask(
                        mContext, userId, signKey, urls, userLevel, effectType
                    )

                    else -> mService.createAiPhotoTaskV2(
                        mContext,
                        userId,
                        signKey,
                        urls,
                        userLevel,
                        poseSequenceId,
                        effectType,
                        token,
                        testMode,
                        duration,
                        prompt,
                        enhance,
                        extraParams
                    )
                }
            }
        }
    }

    /**
     * Runs startV2 as an LTX job with no pose, duration, prompt or enhance values.
     */
    fun startLtx(
        srcImagesPath: List<String>,
        effectType: Int?,
        targetWidth: Int,
        targetHeight: Int,
        targetSize: Long,
    ) {
        startV2(
            effectType = effectType,
            srcImagesPath = srcImagesPath,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            targetSize = targetSize,
            p2Type = P2Type.AiVideoLtx,
        )
    }

    /**
     * Runs startV2 as a GX P2V job with the same reduced parameter set as startLtx.
     */
    fun startGxP2V(
        srcImagesPath: List<String>,
        effectType: Int?,
        targetWidth: Int,
        targetHeight: Int,
        targetSize: Long,
    ) {
        startV2(
            effectType = effectType,
            srcImagesPath = srcImagesPath,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            targetSize = targetSize,
            p2Type = P2Type.GX_AiVideoP2V,
        )
    }

    /**
     * Runs startV2 as a hug P2V job; unlike startLtx it passes a pose id, a duration, a prompt and
     * enhance, but no effect type.
     */
    fun startHugP2V(
        poseSequenceId: String,
        srcImagesPath: List<String>,
        duration: Int,
        prompt: String,
        enhance: Boolean,
        targetWidth: Int,
        targetHeight: Int,
        targetSize: Long,
    ) {
        startV2(
            poseSequenceId = poseSequenceId,
            srcImagesPath = srcImagesPath,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            targetSize = targetSize,
            p2Type = P2Type.AiHugP2V,
            duration = duration,
            prompt = prompt,
            enhance = enhance,
        )
    }

    /**
     * Creates a text-to-video job: there are no images, so it goes straight to status 3 and the
     * create call.
     */
    fun startVideoT2V(
        duration: Int,
        prompt: String,
        enhance: Boolean,
        aiStyleName: String,
        ratio: String,
    ) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        if (!progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }

        p2Type = P2Type.AiVideoT2V

        // Param
        fromUserImages = true
        this.prompt = prompt
        this.duration = duration
        this.enhance = enhance

        // Source images
        isInterrupted = false
        srcPaths.clear()

        mService.setCallback(this)

        CoroutineScope(Dispatchers.IO).launch {
            // Skips the create call if the task was released between this call and the coroutine
            // running.
            if (status == 8) {
                return@launch
            }
            status = 3
            progressListener?.invoke(status, this@Image2VideoTask)
            mService.createText2VideoTaskVidu(
                mContext,
                userId,
                signKey,
                prompt,
                aiStyleName,
                userLevel,
                ratio,
                testMode,
                duration,
                token,
                enhance,
                extraParams
            )
        }
    }

    /**
     * Creates an HD job for an existing video, given by local path and url; no image work is done,
     * so it goes straight to status 3.
     */
    fun startVideoHD(
        videoUrl: String,
        videoPath: String,
        cameraFixed: Int,
        videoDuration: Int,
        videoResolution: Int,
        extraParams: HashMap<String, String>
    ) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        if (!progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }

        p2Type = P2Type.AiVideoHD

        // Param
        fromUserImages = true

        // Source images
        isInterrupted = false
        srcPaths.clear()
        srcPaths.addAll(srcPaths)

        mService.setCallback(this)

        compressedImages.clear()
        CoroutineScope(Dispatchers.IO).launch {
            previewUrl = null
            maskCacheEntries.clear()
            status = 3
            progressListener?.invoke(status, this@Image2VideoTask)
            // The reply arrives in requestHdTaskSuccess, which hands it to requestAIGCSuccess, so
            // HD jobs share the same job-id and polling steps.
            mService.createVideoHdTask(
                mContext,
                userId,
                signKey,
                videoPath,
                videoUrl,
                userLevel,
                cameraFixed,
                videoDuration,
                videoResolution,
                token,
                testMode,
                extraParams
            )
        }
    }

    /**
     * Creates an HD job from the id of an earlier task instead of from a video file.
     */
    fun startVideoHDVidu(
        viduTaskId: String,
        extraParams: HashMap<String, String>
    ) {
        if (status > 0) {
            return
        }

        if (isAutoDownload) {
            if (saveDir.isNullOrEmpty()) {
                onFailure(31100, "invalid parameter")
                return
            }
            if (saveDir!!.endsWith(File.separator)) {
                saveDir = saveDir!!.substring(0, saveDir!!.length - 1)
            }
        }

        if (!progressAnimator.isStarted) {
            coroutineScope.launch {
                progressAnimator.start()
            }
        }
        p2Type = P2Type.AiVideoHDVidu

        // Param
        fromUserImages = true

        isInterrupted = false

        mService.setCallback(this)

        CoroutineScope(Dispatchers.IO).launch {
            status = 3
            progressListener?.invoke(status, this@Image2VideoTask)
            mService.createVideoHdTaskVidu(
                mContext,
                userId,
                signKey,
                viduTaskId,
                userLevel,
                token,
                testMode,
                extraParams
            )
        }
    }

    /**
     * For example, with queryTimeout at 0 and percentageTime at 0, the delay is 10000 * 2 = 20000
     * ms.
     */
    private fun getQueryTimeout(): Long {
        return if (queryTimeout <= 0) {
            getPercentageDuration() * 2
        } else queryTimeout
    }

    /**
     * Returns percentageTime when it is positive, otherwise the 10000 ms default.
     */
    private fun getPercentageDuration(): Long {
        return if (percentageTime <= 0) {
            percentageDefaultTime
        } else percentageTime
    }

    override fun getTaskType(): Int {
        return 4
    }

    /**
     * Message 100 drives the simulated one-percent progress steps and message 101 drives polling
     * of the job status.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            100 -> {
                if (isPaused) {
                    pendingProgressTask = Runnable {
                        advanceProgress()
                    }
                } else {
                    advanceProgress()
                }
            }

            101 -> {
                // maxTaskTime is 87,000,000 ms, about 24.2 hours; past that, the job is cancelled
                // on the server before the 32900 failure is reported.
                val diff = System.currentTimeMillis() - startTime
                if (diff > maxTaskTime) {
                    dispatchGeneration()
                    onFailure(32900, "timeout")
                    return
                }

                // While paused, only the latest poll is kept in pendingQueryTask, replacing any
                // earlier one.
                if (isPaused) {
                    pendingQueryTask = Runnable {
                        queryTaskStatus()
                    }
                } else {
                    queryTaskStatus()
                }
            }
        }
    }

    /**
     * Adds one percent per message and schedules the next one 10000 ms later until maxProgress is
     * reached; starting from 85 with a cap of 90, five more steps take about 50 seconds.
     */
    private fun advanceProgress() {
        currentProgress += 1.0f
        taskListener?.onUpdateProgress(currentProgress)
        if (currentProgress < maxProgress) {
            handler.sendEmptyMessageDelayed(100, 10000L)
        }
    }

    private fun queryTaskStatus() {
        // With an empty jobId or userId no query is sent, so no response comes back to schedule
        // the next poll.
        if (!jobId.isNullOrEmpty() && !userId.isNullOrEmpty()) {
            when (p2Type) {
                P2Type.AiVideoT2V -> {
                    mService.queryText2VideoTask(mContext, userId, jobId!!, signKey, testMode)
                }

                P2Type.AiVideoLtx -> {
                    mService.queryAiVideoLtxTask(mContext, userId, jobId!!, signKey)
                }

                P2Type.GX_AiVideoP2V -> {
                    mService.queryGXAiVideoTask(mContext, userId, jobId!!, signKey)
                }

                P2Type.AiVideoHD, P2Type.AiVideoHDVidu -> {
                    mService.queryVideoHdTask(mContext, userId, jobId!!, signKey, testMode)
                }

                else -> {
                    mService.queryAiPhotoTask(mContext, userId, jobId!!, signKey, testMode)
                }
            }
        }
    }

    // Cancels the task on the server
    private fun dispatchGeneration() {
        // Types without their own cancel endpoint, LTX among them, fall to cancelAiPhotoTask.
        if (!jobId.isNullOrEmpty() && !userId.isNullOrEmpty()) {
            when (p2Type) {
                P2Type.AiVideoT2V -> {
                    mService.cancelText2VideoTask(mContext, userId, signKey, jobId!!)
                }

                P2Type.GX_AiVideoP2V -> {
                    mService.cancelGXAiVideoTask(mContext, userId, signKey, jobId!!)
                }

                P2Type.AiVideoHD, P2Type.AiVideoHDVidu -> {
                    mService.cancelVideoHdTask(mContext, userId, signKey, jobId!!)
                }

                else -> {
                    mService.cancelAiPhotoTask(mContext, userId, signKey, jobId!!)
                }
            }
        }

        // Removing every message stops both polling and the simulated progress steps.
        handler.removeCallbacksAndMessages(null)
        // Raised to 7 only from a lower value, so a released task (8) is never moved back.
        if (status < 7) {
            status = 7
            progressListener?.invoke(status, this@Image2VideoTask)
        }
    }

    /**
     * Ends the task for good: it stops the animator and the messages, detaches from mService, sets
     * status 8 and clears the per-run lists and counters.
     */
    override fun release() {
        // Makes a second release do nothing; cancel followed by a queued onFailure, for example,
        // would otherwise reset everything twice.
        if (status == 8) return
        progressAnimator.cancel()
        handler.removeCallbacksAndMessages(null)
        pendingQueryTask = null
        pendingProgressTask = null

        mService.setCallback(null)
        resultUrl = null
        // Setting 8 also stops the IO loops of the start methods at their next status check.
        status = 8
        progressListener?.invoke(status, this@Image2VideoTask)

        // Caches
        imageCacheEntries.clear()
        maskCacheEntries.clear()
        compressedImages.clear()

        startTime = 0
        downloadedCount = 0
        totalCount = 0
        currentProgress = 0f
    }

    /**
     * Cancels on the server first, while jobId is still set, then releases locally.
     */
    override fun cancel() {
        dispatchGeneration()
        release()
    }

    /**
     * Once progress has reached the cap, it only reports the current value. Otherwise the new
     * value is stored and capped: with maxProgress 90, a value of 93.5 becomes 90.
     */
    private fun setProgressFromCurrentInternal(newProgress: Float) {
        if (currentProgress >= maxProgress) {
            taskListener?.onUpdateProgress(currentProgress)
            return
        }
        currentProgress = newProgress
        currentProgress = currentProgress.coerceAtMost(maxProgress.toFloat())
        taskListener?.onUpdateProgress(currentProgress)
    }

    // Failures with code 5000 are retried a limited number of times before giving up
    private fun onFailure(code: Int, msg: String?, notify: Boolean = true) {
        // Posted to the handler, so the retry-or-end decision and the release run there, whichever
        // thread reported the failure.
        handler.post {
            // With retryEnabled set, code 5000 reschedules the poll while retryCount is 0 or 1;
            // the third 5000 in a row ends the task. A 200 result in getAIGCResultSuccess resets
            // the count.
            if (code == 5000 && retryCount < 2 && retryEnabled) {
                handler.removeMessages(101)
                handler.sendEmptyMessageDelayed(101, getQueryTimeout())
                retryCount += 1
            } else {
                // Any other code stops both message kinds, tells the listener unless notify is
                // false, and releases the task.
                handler.removeMessages(100)
                handler.removeMessages(101)
                if (notify) {
                    taskListener?.onFailure(code, msg)
                }
                release()
            }
        }
    }

    /**
     * Handles the reply to every create call, including HD ones routed here; a valid taskId moves
     * the task to polling.
     */
    override fun requestAIGCSuccess(response: Response<DanceVideoResponse>?) {
        // Once the task is polling (status 4 or higher), a late or repeated create reply is
        // ignored.
        if (status >= 4) return

        val scrBody = response?.body()
        var code = 0
        if (null != scrBody) {
            if (scrBody.c == 200 && null != scrBody.d) {
                startTime = System.currentTimeMillis()
                // Update job id
                jobId = scrBody.d!!.taskId
                if (jobId != null) {
                    async = true
                    status = 4
                    progressListener?.invoke(status, this@Image2VideoTask)
                    taskListener?.onUploadComplete(this)
                    // The first poll waits getQueryTimeout, for example 20000 ms with the
                    // defaults.
                    handler.sendEmptyMessageDelayed(101, getQueryTimeout())
                }
            } else {
                val error = when {
                    scrBody.d == null -> {
                        "code=" + scrBody.c + ", d=null" + ", msg=" + scrBody.m
                    }

                    scrBody.d!!.taskId.isEmpty() -> {
                        "code=" + scrBody.c + ", jobId=null" + ", msg=" + scrBody.m
                    }

                    else -> {
                        "code=" + scrBody.c + ", jobId=" + scrBody.d + ", msg=" + scrBody.m
                    }
                }

                Log.e(TAG, "Image2VideoTask::Error! fun->requestAIGCSuccess, cause=$error")

                // These server codes pass through unchanged; any other code is offset, so c=500 is
                // reported as 220500.
                when (scrBody.c) {
                    3035, 3036, 3042, 4000, 4001, 4002 -> {
                        onFailure(scrBody.c, error)
                    }

                    else -> {
                        onFailure(scrBody.c + 220000, error)
                    }
                }
            }
        } else {
            // Without a body, the HTTP code is offset by 210000, so HTTP 502 becomes 210502 and a
            // null response becomes 210000.
            val error = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                code = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "Image2VideoTask::Error! fun->requestAIGCSuccess, case=$error")
            onFailure(code + 210000, error)
        }
    }

    override fun requestAIGCFailure(throwable: Throwable?) {
        Log.e(TAG, "Image2VideoTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        // getErrorInfo builds the code and message from base 200000 and the throwable.
        val errorInfo = getErrorInfo(200000, throwable)
        onFailure(errorInfo.code, errorInfo.message)
    }

    /**
     * Handles the result of the picture check that the dance path runs when fromUserImages is
     * false.
     */
    override fun requestPictureDetectSuccess(response: Response<PictureDetectResponse>?) {
        val scrBody = response?.body()
        if (null != scrBody) {
            if (scrBody.c == 200 && null != scrBody.d) {
                val checkPass = scrBody.d!!.checkPass
                val success =
                    "c=200, checkPass=" + checkPass + ", msg=" + scrBody.m + scrBody.d!!.reason

                // A passing image is sent to createAiPhotoTask with the imageKey returned by the
                // check, not the uploaded url.
                if (checkPass) {
                    mService.createAiPhotoTask(
                        mContext,
                        userId,
                        taskSignKey ?: signKey,
                        scrBody.d!!.imageKey,
                        userLevel,
                        poseSequenceId!!,
                        token,
                        genId!!,
                        testMode
                    )
                    taskListener?.onPictureDetectResult(checkPass, -1, "")
                } else {
                    taskListener?.onPictureDetectResult(
                        checkPass,
                        scrBody.d!!.errorCode ?: -1,
                        scrBody.d!!.reason
                    )
                    Log.e(TAG, "Image2VideoTask::Error! fun->requestPictureDetectSuccess, cause=$success")
                    // notify is false because onPictureDetectResult has already told the listener.
                    onFailure(scrBody.c, scrBody.d!!.reason, false)
                }
            } else {
                val error = when {
                    scrBody.d == null -> {
                        "code=" + scrBody.c + ", d=null" + ", msg=" + scrBody.m
                    }

                    else -> {
                        "code=" + scrBody.c + ", msg=" + scrBody.m
                    }
                }
                Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$error")
                // Unlike the create and upload replies, detection codes are reported without an
                // offset.
                onFailure(scrBody.c, error)
                Log.e(TAG, "Image2VideoTask::Error! fun->requestPictureDetectSuccess, cause=$error")
            }
        } else {
            val code: Int
            val error = if (response == null) {
                code = 0
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                code = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            // A null response reports code 0; otherwise the raw HTTP code is reported.
            onFailure(code, error)
            Log.e(TAG, "Image2VideoTask::Error! fun->requestPictureDetectSuccess, cause=$error")
        }
    }

    override fun requestPictureDetectFailure(throwable: Throwable?) {
        val error = if (throwable?.message == null) "Unknown" else throwable.message!!
        Log.e(TAG, "Image2VideoTask::requestPictureDetectFailure, cause=$error")
        // Reports a failed check, then stops the task without a second notice to the listener.
        taskListener?.onPictureDetectResult(false, 1, error)
        onFailure(1, error, false)
    }

    override fun uploadFaceImageFailure(throwable: Throwable?) {
        Log.e(TAG, "Image2VideoTask::Error! fun->requestAIGCFailure, throwable = $throwable")
        // Upload failures use base 100000 with getErrorInfo.
        val errorInfo = getErrorInfo(100000, throwable)
        onFailure(errorInfo.code, errorInfo.message)
    }

    /**
     * Fills the empty url slots with the uploaded urls in order and caches each url under its key.
     * It then runs the creation step for p2Type, or picture detection when fromUserImages is
     * false.
     */
    override fun uploadFaceImageSuccess(response: Response<BaseModel.UploadImageResponse>?) {
        val scrBody = response?.body()
        var code = 0
        if (null != scrBody) {
            if (scrBody.c == 200 && !scrBody.d.isEmpty()) {
                // Each url takes the first empty image slot, then the first empty mask slot. With
                // entries [(k1, u1), (k2, ""), (k3, "")] and urls [a, b], k2 gets a and k3 gets b.
                for (url in scrBody.d) {
                    var isCollected = false

                    for (position in imageCacheEntries.indices) {
                        if (TextUtils.isEmpty(imageCacheEntries[position].second)) {
                            val md5: String = imageCacheEntries[position].first
                            imageCacheEntries[position] = Pair(md5, url)
                            // The url is saved with the current time, so the dance path's 12 hour
                            // cache check can reuse it on a later run.
                            CacheUtils.saveCache(
                                mContext,
                                md5,
                                BaseModel.CacheData(url, md5, System.currentTimeMillis())
                            )
                            isCollected = true
                            break
                        }
                    }

                    if (!isCollected) {
                        for (position in maskCacheEntries.indices) {
                            if (TextUtils.isEmpty(maskCacheEntries[position].second)) {
                                val md5: String = maskCacheEntries[position].first
                                maskCacheEntries[position] = Pair(md5, url)
                                Logger2.d(TAG, "Cache mask, md5= $md5 , url=$url")
                                CacheUtils.saveCache(
                                    mContext,
                                    md5,
                                    BaseModel.CacheData(url, md5, System.currentTimeMillis())
                                )
                                break
                            }
                        }
                    }
                }

                // The same creation step is used as in the cached-url branch of the dance path,
                // with the endpoint chosen by p2Type.
                status = 3
                progressListener?.invoke(status, this@Image2VideoTask)
                taskListener?.onResultPaths(
                    srcPaths,
                    compressedImages.map { it.absolutePath },
                    imageCacheEntries.map { it.second }
                )
                val maskImageUrl = maskCacheEntries.map { it.second }.getOrNull(0)
                Logger2.d(TAG, "mask used to create task upload done = $maskImageUrl")
                if (!TextUtils.isEmpty(maskImageUrl)) {
                    params["maskUrl"] = maskImageUrl!!
                }
                if (fromUserImages) {
                    when (p2Type) {
                        P2Type.AiVideoPixVerse -> {
                            mService.createAiPhotoTaskV3(
                                mContext,
                                userId,
                                signKey,
                                imageCacheEntries.map { it.second },
                                userLevel,
                                pixVerseId,
                                token,
                                testMode,
                                duration,
                                prompt,
                                enhance,
                                extraParams
                            )
                        }

                        P2Type.AiHug, P2Type.AiHugP2V -> {
                            mService.createAiPhotoTaskV2(
                                mContext,
                                userId,
                                signKey,
                                imageCacheEntries.map { it.second },
                                userLevel,
                                poseSequenceId,
                                effectType,
                                token,
                                testMode,
                                duration,
                                prompt,
                                enhance,
                                extraParams
                            )
                        }

                        P2Type.AiVideoLtx -> {
                            mService.createAiVideoLtxTask(
                                mContext,
                                userId,
                                signKey,
                                imageCacheEntries.map { it.second },
                                userLevel,
                                effectType
                            )
                        }

                        P2Type.GX_AiVideoP2V -> {
                            mService.createGXAiVideoTask(
                                mContext,
                                userId,
                                signKey,
                                imageCacheEntries.map { it.second },
                                userLevel,
                                effectType
                            )
                        }

                        // The dance job uses only the first url, together with the pose id and
                        // genId, both read with !!.
                        P2Type.AiDance -> {
                            val sourceImageUrl = imageCacheEntries
                                .map { it.second }[0]

                            mService.createAiPhotoTask(
                                mContext,
                                userId,
                                taskSignKey ?: signKey,
                                sourceImageUrl,
                                userLevel,
                                poseSequenceId!!,
                                token,
                                genId!!,
                                testMode,
                                true
                            )
                        }

                        else -> {}
                    }
                } else {
                    // Without fromUserImages only the first image is checked, and creation waits
                    // for requestPictureDetectSuccess.
                    val sourceImageUrl = imageCacheEntries
                        .map { it.second }[0]

                    mService.createPictureDetectTask(
                        mContext,
                        userId,
                        signKey,
                        sourceImageUrl
                    )
                }
            } else {
                val error = when {
                    scrBody.d == null -> {
                        "code=" + scrBody.c + ", body.d(url)=null" + ", msg=" + scrBody.m
                    }

                    else -> {
                        "code=" + scrBody.c + ", msg=" + scrBody.m
                    }
                }

                taskListener?.onEvent("AIface_loadingPage_upload_failed", error)
                Log.e(TAG, "Image2VideoTask::Error! fun->uploadFaceImageSuccess, cause= $error")
                // A non-200 or empty reply is offset by 120000, so c=400 becomes 120400.
                onFailure(scrBody.c + 120000, error)
            }
        } else {
            val error = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                code = response.code()
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                code = response.code()
                "code=" + response.code() + ", msg=" + response.message()
            }
            taskListener?.onEvent("AIface_loadingPage_upload_failed", error)
            Log.e(TAG, "Image2VideoTask::Error! fun->uploadFaceImageSuccess, case=$error")
            // Without a body, the HTTP code is offset by 110000; a null response gives 110000.
            onFailure(code + 110000, error)
        }
    }

    /**
     * A lookup that does not touch status: the listener gets the pose sequence data on success and
     * null on any kind of failure.
     */
    override fun getAllPoseSequenceIdSuccess(response: Response<PoseSequenceResultResponse>?) {
        val responseBody = response?.body()
        if (null != responseBody) {
            if (responseBody.c == 200 && null != responseBody.d) {
                taskListener?.onPoseSequenceResult(responseBody.d)
            } else {
                val error = when {
                    responseBody.d == null -> {
                        "code=" + responseBody.c + ", d=null" + ", msg=" + responseBody.m
                    }

                    else -> {
                        "code=" + responseBody.c + ", msg=" + responseBody.m
                    }
                }
                Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$error")
                taskListener?.onPoseSequenceResult(null)
            }
        } else {
            val error = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$error")
            taskListener?.onPoseSequenceResult(null)
        }
    }

    override fun getAllPoseSequenceIdFailure(throwable: Throwable?) {
        val error = if (throwable?.message == null) "Unknown" else throwable.message!!
        Log.e(TAG, "Image2VideoTask::getAllPoseSequenceIdFailure, cause=$error")
        taskListener?.onPoseSequenceResult(null)
    }

    /**
     * The HD create, result and failure callbacks reuse the general handlers, so HD jobs follow
     * the same steps and error codes.
     */
    override fun requestHdTaskSuccess(response: Response<DanceVideoResponse>?) {
        requestAIGCSuccess(response)
    }

    override fun requestHdTaskFailure(throwable: Throwable?) {
        requestAIGCFailure(throwable)
    }

    override fun getHdTaskResultSuccess(response: Response<DanceVideoResponse>?) {
        getAIGCResultSuccess(response)
    }

    override fun getHdTaskResultFailure(throwable: Throwable?) {
        val cause = if (throwable?.message == null) "Unknown" else throwable.message!!
        Log.e(TAG, "Image2VideoTask::getVideoHdTaskResultFailure, cause=$cause")
        // Reported as 5000, so it goes through the same limited retry as an unreadable result.
        onFailure(5000, cause)
    }

    /**
     * Handles each poll reply: success finishes or starts the download, fail ends the task, and
     * any other state schedules another poll.
     */
    override fun getAIGCResultSuccess(response: Response<DanceVideoResponse>?) {
        val responseBody = response?.body()
        if (null != responseBody) {
            if (responseBody.c == 200 && null != responseBody.d) {
                // Any valid reply resets the 5000 retry budget.
                retryCount = 0
                val result = "c=200, status=" + responseBody.d!!.taskStatus + ", msg=" + responseBody.m
                // This local holds the server's task state string; the task's own status field is
                // not touched in this method.
                val status = responseBody.d!!.taskStatus
                if (status == "success") {
                    handler.removeMessages(100)
                    // Stored so that download progress grows from the current value; for example a
                    // base of 90 leaves 10 points for the download.
                    progressBase = currentProgress
                    Log.d(TAG, "Image2VideoTask::getAIGCResultSuccess output = " + responseBody.d)
                    // The url is reported before any download, so a caller has it even without
                    // auto download.
                    taskListener?.onResultUrl(responseBody.d!!.videoUrl)
                    if (isAutoDownload) {
                        totalCount++
                        downloadWithProgress(responseBody.d!!.videoUrl)
                    } else {
                        // Without auto download the job ends here at 100 percent.
                        currentProgress = 100f
                        taskListener?.onUpdateProgress(currentProgress)
                        taskListener?.onFinish()
                        release()
                    }
                } else if (status == "fail") {
                    Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$result")
                    // Stops polling and simulated progress before reporting the fixed code 323000.
                    handler.removeCallbacksAndMessages(null)
                    onFailure(323000, responseBody.d!!.taskStatus)
                } else {
                    Log.d(TAG, "Image2VideoTask::getAIGCResultSuccess, result = $result")
                    handler.removeMessages(101)
                    // The next poll waits at least 3000 ms; a timeQueryTask of 1000 still gives a
                    // 3000 ms gap.
                    handler.sendEmptyMessageDelayed(101, getQueryTimeout().coerceAtLeast(3000L))
                }
            } else {
                val error = when {
                    responseBody.d == null -> {
                        "code=" + responseBody.c + ", d=null" + ", msg=" + responseBody.m
                    }

                    else -> {
                        "code=" + responseBody.c + ", msg=" + responseBody.m
                    }
                }
                Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$error")

                // Same pass-through list as for creation; other codes are offset by 320000, so
                // c=500 becomes 320500.
                when (responseBody.c) {
                    3035, 3036, 3042, 4000, 4001, 4002 -> {
                        onFailure(responseBody.c, error)
                    }

                    else -> {
                        onFailure(responseBody.c + 320000, error)
                    }
                }
            }
        } else {
            val error = if (response == null) {
                "response=null"
            } else if (response.body() == null) {
                "body=null, code=" + response.code() + ", msg=" + response.message()
            } else {
                "code=" + response.code() + ", msg=" + response.message()
            }
            Log.e(TAG, "Image2VideoTask::Error! fun->getAIGCResultSuccess, cause=$error")
            // An unreadable poll reply is treated as retryable with code 5000.
            onFailure(5000, error)
        }
    }

    /**
     * A failed poll request only schedules the next poll; it does not count against the 5000
     * retries, but the time limit in message 101 still applies.
     */
    override fun getAIGCResultFailure(throwable: Throwable?) {
        handler.sendEmptyMessageDelayed(101, getQueryTimeout())
    }

    /**
     * Cancel replies are ignored, because cancel and release have already ended the task locally.
     */
    override fun cancelAIGCSuccess(response: Response<CancelDanceVideoResponse>?) {}

    override fun cancelAIGCFailure(throwable: Throwable?) {}

    override fun cancelHdTaskSuccess(response: Response<CancelDanceVideoResponse>?) {}

    override fun cancelHdTaskFailure(throwable: Throwable?) {}

    /**
     * Downloads a result video into saveDir and maps download progress onto the range from
     * progressBase to 100.
     */
    private fun downloadWithProgress(url: String) {
        // Starting at 0 keeps this url in the average from its first moment, before any progress
        // arrives.
        downloadProgressMap[url] = 0
        Log.d(TAG, "Image2VideoTask::download video url=$url")
        // The file name is the current time in ms, so each download gets its own file in
        // saveDir.
        val fileName = System.currentTimeMillis().toString() + ".mp4"
        // saveDir was trimmed of a trailing separator at start, so exactly one separator is added
        // here.
        val path: String = "" + saveDir + File.separator + fileName
        // downloader must have been given to init whenever auto download is on; the !! below
        // throws otherwise.
        status = 5
        progressListener?.invoke(status, this@Image2VideoTask)

        downloader!!.download(url, path, object : DownloadListener {
            override fun onStart() {
                taskListener?.onDownloadStart(url)
            }

            override fun onProgress(progress: Int) {
                // The animator is cancelled on the handler so that simulated progress no longer
                // competes with the real download progress.
                handler.post {
                    progressAnimator.cancel()
                }
                // Update progress
                downloadProgressMap[url] = progress
                // Integer average over all urls, then scaled: with values 40 and 61 the average is
                // 101 / 2 = 50, and with a base of 90 the progress becomes 90 + 50 * 10 / 100 =
                // 95.
                var downloadProgressAccumulate = 0
                for ((_, value) in downloadProgressMap) {
                    downloadProgressAccumulate += value
                }
                downloadProgressAccumulate /= downloadProgressMap.size
                this@Image2VideoTask.currentProgress =
                    progressBase + downloadProgressAccumulate * (100 - progressBase) / 100f
                taskListener?.onUpdateProgress(this@Image2VideoTask.currentProgress)
            }

            override fun onFinish(path: String?) {
                // A null path is reported through this listener's own failure method with code
                // 434100, which ends the task.
                if (null == path) {
                    onDownloadFailure(434100, "save failed!")
                    return
                }
                Log.d(TAG, "Image2VideoTask::download save path=$path")
                downloadedCount += 1
                currentProgress = 100f
                taskListener?.onUpdateProgress(currentProgress)
                resultPath = path
                taskListener?.onDownloadComplete(path)
                Log.d(TAG, "Image2VideoTask::download save path=$path")
                // Finishes only when every counted result has been saved; with totalCount 2, the
                // first save only reports its path.
                if (totalCount == downloadedCount) {
                    status = 6
                    progressListener?.invoke(status, this@Image2VideoTask)
                    resultPath = path
                    taskListener?.onFinish()
                    release()
                }
            }

            // Download failures end the task with the downloader's own code, without any offset.
            override fun onDownloadFailure(code: Int, msg: String?) {
                val cause = msg ?: "Unknown"
                Log.e(TAG, "Image2VideoTask::Error! fun->downloadVideo, download video failure, msg=$cause")
                onFailure(code, cause)
            }
        })
    }
}
