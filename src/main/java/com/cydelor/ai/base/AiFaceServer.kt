package com.cydelor.ai.base

import android.content.Context
import ib.CacheUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/**
 * Base of the AI cloud servers: requests run on [scope] (main thread) and report to [mCallback],
 * which the task sets. Every request is signed with the sign key and the time in seconds.
 */
open class AiFaceServer {
    private var serverContext: Context? = null
    private var baseService: BaseService? = null

    constructor(service: BaseService? = null) {
        baseService = service
    }

    constructor(context: Context, service: BaseService) {
        serverContext = context
        baseService = service
    }

    val scope = MainScope()

    /** The platform code sent with every request; 1 is Android. */
    val id: Int = 1

    /** The API version sent with every request. */
    val FaceFusionVersion: String = "1"

    var mCallback: Any? = null

    // The scope, callback and header values above under the names the baby predict v2, emo video
    // and makeup servers use.
    val callScope get() = scope
    val callback: Any? get() = mCallback
    val versionCode: Int get() = FaceFusionVersion.toInt()
    val accessKey: String get() = id.toString()

    fun setCallback(callback: Any?) {
        mCallback = callback
    }

    /** [uploadFaceImage] under the name the emo video and AI customize tasks call it by. */
    fun uploadFaceImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>): Job =
        uploadFaceImage(context, userid, signKey, files)

    /** Uploads [files]; the answer's d lists one url per file, in order. */
    fun uploadFaceImage(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>): Job =
        scope.launch {
            runCatching {
                val t = System.currentTimeMillis() / 1000L
                baseService!!.uploadImages(
                    context.packageName, FaceFusionVersion, id.toString(),
                    CacheUtils.sign(signKey + t), t.toString(), userid ?: "", true, files
                )
            }.onSuccess {
                (mCallback as AiTaskCallback?)?.uploadFaceImageSuccess(it)
            }.onFailure {
                (mCallback as AiTaskCallback?)?.uploadFaceImageFailure(it)
            }
        }
}

/** The platform code under the name the emo video and baby predict v2 servers send it by. */
val AiFaceServer.appId: String get() = id.toString()
