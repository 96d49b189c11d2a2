package com.cydelor.ai.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cydelor.ai.downloader.Downloader
import listener.TaskListener
import ib.CacheUtils
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Job
import okhttp3.internal.http2.ConnectionShutdownException

/**
 * One cloud AI job: its ids, the images it sends, its progress and its listener. Subclasses run
 * the steps (compress, upload, enqueue, poll, download) and post their timed steps to [handler],
 * which hands each message to [handleMessage] on the main thread.
 */
abstract class BaseTask(context: Context) {
    private val taskContext: Context = context

    var projectId: String? = null
    var modelId: String? = null
    var templateId: String? = null
    var jobId: String? = null

    /** Names this task instance in logs and task maps. */
    val taskUid: String = java.util.UUID.randomUUID().toString()

    /** -1 lets a task derive the level itself (for example from the re-upload flag). */
    var userLevel: Int = -1
    var userId: String? = null
    var signKey: String? = null
    var token: String? = null

    /** Request parameters of the job (for example effectType), sent with it. */
    var params: HashMap<String, String> = HashMap()

    var isAutoDownload: Boolean = false

    /** True when the picture is the user's own (album or last photo) rather than a template's. */
    var isFromLocal: Boolean = false

    /** True when the task downloads its result itself once the job is done. */
    var needDownload: Boolean = false

    /** The running result download, if any; cleared when the task finishes. */
    var downloadJob: Job? = null
    var downloader: Downloader? = null
    var saveDir: String? = null
    var resultUrl: String? = null
    var resultPath: String? = null
    var maskUrl: String? = null
    var maskPath: String? = null

    /** 0 idle; the values above 0 are defined by each task. */
    var status: Int = 0
    var reupload: Boolean = false
    var retryCount: Int = 0
    var currentProgress: Float = 0f
    var retryEnabled: Boolean = true

    /** True when the server runs the job in its queue, so it is polled by jobId. */
    var async: Boolean = false
    var isInterrupted: Boolean = false

    /** True when the job sends a mask with its images. */
    var useMask: Boolean = false

    val srcPaths: MutableList<String> = ArrayList()
    val compressedImages: MutableList<File> = ArrayList()
    val fileCheckers: MutableList<FileChecker> = ArrayList()

    var taskListener: TaskListener? = null

    /** Listeners of the template editor's face swap and baby prediction jobs. */
    var swapFaceListener: aicallback.ExportCallback? = null
        @JvmName("assignSwapFaceListener") private set
    var babyPredictListener: aicallback.BabyPredictCallback? = null
        @JvmName("assignBabyPredictListener") private set

    fun setSwapFaceListener(listener: aicallback.ExportCallback?) {
        swapFaceListener = listener
    }

    fun setBabyPredictListener(listener: aicallback.BabyPredictCallback?) {
        babyPredictListener = listener
    }

    @JvmField
    protected val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            this@BaseTask.handleMessage(msg)
        }
    }

    /** [handler] under the name the inpaint cleaner task posts its steps by. */
    fun getHandler(): Handler = handler

    /** Every result url and saved result file of a task that makes several. */
    val resultUrls: MutableList<String> = ArrayList()
    val resultPaths: MutableList<String> = ArrayList()

    /** The handler under the accessor name the picture detect task uses. */
    protected fun handler(): Handler = handler

    abstract fun getTaskType(): Int

    /** Starts the job with [aiFaceRequestParam]; tasks started by their own call only take it in. */
    open fun start(aiFaceRequestParam: AiFaceRequestParam) = setRequestParam(aiFaceRequestParam)

    open fun setRequestParam(aiFaceRequestParam: AiFaceRequestParam) {}

    /** Ends the task for good: its scheduled work and callbacks are dropped. */
    open fun finish() = finishTask()

    open fun finishTask() {}

    open fun resumeJob(jobId: String, startProgress: Float) {}

    open fun cancel() = stopTask()

    /** Cancels the cloud job, giving the [reason] ("sys" when the task itself gives up). */
    open fun cancelJob(reason: String) = stopTask()

    /** Stops the job (the cloud is told to drop it); the task then finishes. */
    open fun stopTask() {}

    open fun release() {
        handler.removeCallbacksAndMessages(null)
        taskListener = null
    }

    open fun handleMessage(msg: Message) {}

    fun canRetry(): Boolean = retryEnabled

    data class ErrorInfo(val code: Int, val message: String)

    /**
     * The error code of a failed call, in the band given by [base]: base+2100 timeout, +2200
     * unknown host, +2300 connection shut down, +2400 other I/O, +2700 illegal state, +2000 else.
     */
    fun getErrorInfo(base: Int, throwable: Throwable?): ErrorInfo {
        val offset = when (throwable) {
            is SocketTimeoutException -> 2100
            is UnknownHostException -> 2200
            is ConnectionShutdownException -> 2300
            is IOException -> 2400
            is IllegalStateException -> 2700
            else -> 2000
        }
        return ErrorInfo(base + offset, throwable?.message ?: "Unknown")
    }

    /**
     * Looks up the uploaded url of [file] under its md5 plus [suffix]: [onHit] gets an entry younger
     * than 12 hours with a url; otherwise the stale entry is dropped and [onMiss] runs.
     */
    fun findCache(
        suffix: String,
        file: File,
        onHit: (BaseModel.CacheData, String) -> Unit,
        onMiss: (BaseModel.CacheData?, String) -> Unit,
    ) {
        val key = CacheUtils.getFileMd5(file) + suffix
        val cache = CacheUtils.getCache(taskContext, key, BaseModel.CacheData::class.java)
        if (cache != null && System.currentTimeMillis() - cache.t < 43200000L && !cache.url.isNullOrEmpty()) {
            onHit(cache, key)
        } else {
            if (cache != null) CacheUtils.removeCache(taskContext, key)
            onMiss(cache, key)
        }
    }
}

// The task's state, listener, progress and images under the names the tasks and the AI face
// screens use for them.
var BaseTask.state: Int
    get() = status
    set(value) {
        status = value
    }

var BaseTask.listener: TaskListener?
    get() = taskListener
    set(value) {
        taskListener = value
    }

var BaseTask.progress: Float
    get() = currentProgress
    set(value) {
        currentProgress = value
    }

var BaseTask.autoDownload: Boolean
    get() = isAutoDownload
    set(value) {
        isAutoDownload = value
    }

val BaseTask.imagePaths: MutableList<String>
    get() = srcPaths

/** The images the task was started with. */
val BaseTask.initialImagePaths: List<String>
    get() = srcPaths
