package com.cydelor.ai.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cydelor.ai.downloader.Downloader
import listener.TaskListener
import java.io.File

/**
 * One cloud AI job: its ids, the images it sends, its progress and its listener. Subclasses run
 * the steps (compress, upload, enqueue, poll, download) and post their timed steps to [handler],
 * which hands each message to [handleMessage] on the main thread.
 */
abstract class BaseTask(context: Context) {
    protected val mContext: Context = context

    var projectId: String? = null
    var modelId: String? = null
    var templateId: String? = null
    var jobId: String? = null

    /** -1 lets a task derive the level itself (for example from the re-upload flag). */
    var userLevel: Int = -1
    var userId: String? = null
    var signKey: String? = null

    var isAutoDownload: Boolean = false
    var downloader: Downloader? = null
    var saveDir: String? = null
    var resultPath: String? = null

    /** 0 idle; the values above 0 are defined by each task. */
    var status: Int = 0
    var reupload: Boolean = false
    var retryCount: Int = 0
    var currentProgress: Float = 0f

    val srcPaths: MutableList<String> = ArrayList()
    val compressedImages: MutableList<File> = ArrayList()
    val fileCheckers: MutableList<FileChecker> = ArrayList()

    var taskListener: TaskListener? = null

    protected val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            this@BaseTask.handleMessage(msg)
        }
    }

    abstract val taskType: Int

    abstract fun start(aiFaceRequestParam: AiFaceRequestParam)

    open fun resumeJob(jobId: String, startProgress: Float) {}

    open fun cancel() {}

    open fun release() {
        handler.removeCallbacksAndMessages(null)
        taskListener = null
    }

    open fun handleMessage(msg: Message) {}

    fun addFileChecker(checker: FileChecker) {
        fileCheckers.add(checker)
    }
}
