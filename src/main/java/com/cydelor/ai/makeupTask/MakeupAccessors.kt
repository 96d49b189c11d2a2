package com.cydelor.ai.makeupTask

import android.content.Context
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.downloader.Downloader
import listener.TaskListener
import okhttp3.MultipartBody

// The server's scope, headers and upload under the names the makeup server and pre-task use.
fun MakeupServer.getScope() = scope

fun MakeupServer.getAppVersion(): Int = id

fun MakeupServer.getChannel(): String = FaceFusionVersion

fun MakeupServer.uploadImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
    uploadFaceImage(context, userid, signKey, files)

fun MakeupServer.uploadPictures(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
    uploadFaceImage(context, userid, signKey, files)

/** The makeup task's server, set through configure. */
val MakeupTask.service: MakeupServer
    get() = mService as MakeupServer

// The task's values under the names the makeup tasks use for them.
val BaseTask.callback: TaskListener?
    get() = taskListener

fun BaseTask.setCallback(listener: TaskListener?) {
    taskListener = listener
}

var BaseTask.localRes: String?
    get() = saveDir
    @JvmName("assignLocalRes")
    set(value) {
        saveDir = value
    }

fun BaseTask.setLocalRes(dir: String?) {
    saveDir = dir
}

fun BaseTask.setLocalResManager(downloader: Downloader?) {
    this.downloader = downloader
}

var BaseTask.isFinished: Boolean
    get() = isInterrupted
    set(value) {
        isInterrupted = value
    }

var BaseTask.canceled: Boolean
    get() = isInterrupted
    set(value) {
        isInterrupted = value
    }

fun BaseTask.setRetryCount(count: Int) {
    retryCount = count
}

var BaseTask.savePath: String?
    get() = resultPath
    set(value) {
        resultPath = value
    }

val BaseTask.savePaths: MutableList<String>
    get() = resultPaths

/** The level and token the makeup job is created with. */
val BaseTask.extraInfo: Int
    get() = userLevel

val BaseTask.extraConfig: String?
    get() = token
