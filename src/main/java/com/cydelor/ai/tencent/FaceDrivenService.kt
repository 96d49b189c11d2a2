package com.cydelor.ai.tencent

import android.content.Context
import android.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/**
 * Sends one task's requests to the face driving API. Requests run on the main scope, so every
 * callback fires on the main thread; the callback is read when the answer arrives, so a task that
 * cleared it hears nothing more.
 */
class FaceDrivenService(private val api: FaceDrivenApi) {
    private val scope = MainScope()
    private var callback: FaceDrivenCallback? = null

    fun setCallback(callback: FaceDrivenCallback?) {
        this.callback = callback
    }

    fun uploadImage(context: Context, file: MultipartBody.Part, key: String) {
        scope.launch {
            runCatching { api.uploadImage(context.packageName, PLATFORM, key, file) }
                .onSuccess { callback?.onUploadSuccess(it) }
                .onFailure {
                    Log.d(TAG, "uploadImage onFailure : $it")
                    callback?.onRequestFailure(it)
                }
        }
    }

    fun enqueue(
        context: Context, projectId: String, templateId: String, modelId: String, imageUrl: String,
        priority: Int, disableGlobalDriven: Boolean,
    ) {
        scope.launch {
            runCatching {
                api.enqueue(context.packageName, PLATFORM, projectId, templateId, modelId, imageUrl, priority, disableGlobalDriven)
            }.onSuccess { callback?.onRequestSuccess(it) }
                .onFailure {
                    Log.d(TAG, "enqueue onFailure : $it")
                    callback?.onUploadFailure(it)
                }
        }
    }

    fun queryResult(context: Context, jobId: String) {
        scope.launch {
            runCatching { api.queryResult(context.packageName, PLATFORM, jobId) }
                .onSuccess { callback?.onResultSuccess(it) }
                .onFailure {
                    Log.d(TAG, "queryResult onFailure : $it")
                    callback?.onJobFailure(it)
                }
        }
    }

    fun cancelJob(context: Context, jobId: String, projectId: String, templateId: String) {
        scope.launch {
            runCatching { api.cancelJob(context.packageName, PLATFORM, jobId, projectId, templateId) }
                .onSuccess { callback?.onCancelResponse(it) }
                .onFailure { callback?.onCancelFailure(it) }
        }
    }

    companion object {
        private const val TAG = "FaceDrivenService"

        /** The platform code sent with every request; 1 is Android. */
        private const val PLATFORM = 1
    }
}
