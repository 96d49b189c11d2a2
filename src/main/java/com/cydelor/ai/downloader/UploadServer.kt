/*
 * Runs image and video uploads through UploadApi on the main coroutine scope and reports each
 * outcome to the registered UploadCallback. Each call signs the request by hashing the sign key
 * with the current epoch second, then sends app-level headers captured once at construction. Any
 * reply, including an HTTP error status, goes to the upload-specific callback, while thrown
 * exceptions go to onFailure. Call setUploadCallback before uploading, because results that arrive
 * with no callback set are only logged.
 */
package com.cydelor.ai.downloader

import android.content.Context
import android.util.Log
import ib.CacheUtils
import com.cydelor.common.utils.AppVersionUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class UploadServer(private val mContext: Context, private val mService: UploadApi) {

    private var callback: UploadCallback? = null
    /**
     * MainScope runs on the main dispatcher, so the callbacks below are invoked on the main
     * thread.
     */
    private val scope = MainScope()
    private var packageName = ""
    private var versionCode = 0
    private var version = ""
    init {
        packageName = mContext.packageName
        versionCode = AppVersionUtils.getVersionCode(mContext).toInt()
        version = "1"
    }

    fun setUploadCallback(callback: UploadCallback?) {
        this.callback = callback
    }

    fun uploadFaceImage(
        context: Context,
        userid: String,
        signKey: String,
        files: List<MultipartBody.Part>
    ) {
        scope.launch {
            runCatching {
                val timeStap = System.currentTimeMillis() / 1000
                // Request signature: hash of the sign key followed by the timestamp in seconds
                val sign = CacheUtils.hash(signKey + timeStap)
                // Arguments are positional: packageName fills cp, versionCode fills version, and
                // the constant held in version fills platform.
                mService.uploadImages(packageName, versionCode.toString(), version, sign, timeStap.toString(),
                    userid, true, files)
            }.onSuccess { call ->
                Log.d(TAG, "uploadFaceImages onResponse : $call")
                callback?.onImageUploaded(call)
            }.onFailure { throwable ->
                Log.d(TAG, "uploadFaceImages onFailure : $throwable")
                callback?.onFailure(throwable)
            }
        }
    }

    fun uploadVideo(
        context: Context, userid: String,
        signKey: String, file: MultipartBody.Part
    ) {
        scope.launch {
            runCatching {
                // Whole seconds, for example 12345678 ms gives 12345, so the sign input for key k
                // is k12345.
                val timeStamp = System.currentTimeMillis() / 1000
                val sign = CacheUtils.hash(signKey + timeStamp)
                val paramsObject = JSONObject()
                paramsObject.put("fileType", "video")
                Log.d(TAG, "uploadVideo paramsObject :$paramsObject")
                // Goes out as the fileType part with the text/plain body video.
                val json = RequestBody.create(
                    "text/plain".toMediaTypeOrNull(),
                    "video"
                )
                mService.uploadVideo(packageName, versionCode.toString(), version, sign, timeStamp.toString(),
                    userid, true, file, json)
            }.onSuccess { call ->
                Log.d(TAG, "uploadVideo onResponse : $call")
                callback?.onVideoUploaded(call)
            }.onFailure { throwable ->
                Log.d(TAG, "uploadVideo onFailure : $throwable")
                callback?.onFailure(throwable)
            }
        }
    }

    companion object {
        private const val TAG = "UploadServer"
    }
}
