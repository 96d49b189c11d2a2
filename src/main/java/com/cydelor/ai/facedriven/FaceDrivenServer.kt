/*
 * Runs each face-driven operation (upload, submit, raise priority, query result and cancel) as a
 * coroutine that calls the suspend API and reports back through one nullable callback. Each call
 * wraps the API call in runCatching, so no error reaches the caller; it becomes the matching
 * failure callback instead. The callback is read only when a call finishes, so a callback set
 * after starting a call still receives its result. With no callback set, outcomes are only logged.
 * The extension functions at the end pass their arguments unchanged to the member methods.
 */
package com.cydelor.ai.facedriven

import android.content.Context
import android.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

class FaceDrivenServer(private val service: FaceDrivenApi) {

    /**
     * MainScope runs on the main dispatcher, so every callback below is invoked on the main
     * thread.
     */
    private val scope = MainScope()
    private var callback: FaceDrivenCallback? = null

    fun cancelFaceDriven(context: Context, jobId: String, projectId: String, modelId: String) {
        scope.launch {
            // runCatching catches every Throwable, including coroutine cancellation, which would
            // then be reported through onCancelFailure like any other error.
            runCatching {
                service.cancelJob(JobRequest(jobId))
            }.onSuccess {
                Log.d(TAG, "cancelFaceDriven onResponse : $it")
                callback?.onCancelSuccess(it)
            }.onFailure {
                Log.d(TAG, "cancelFaceDriven onFailure : $it")
                callback?.onCancelFailure(it)
            }
        }
    }

    fun requestFaceDriven(context: Context,
                          projectId: String,
                          modelId: String,
                          templateId: String,
                          imgUrl: String,
                          pri: Int) {
        scope.launch {
            runCatching {
                val params = FaceDrivenTaskRequest(templateId = templateId, priority = pri)
                // The task always carries exactly one input: the image URL at index 0.
                params.inputs.add(FaceDrivenInput(0, imgUrl))
                service.requestFaceDriven(params)
            }.onSuccess {
                Log.d(TAG, "requestFaceDriven onResponse : $it")
                callback?.onRequestSuccess(it)
            }.onFailure {
                Log.d(TAG, "requestFaceDriven onFailure : $it")
                callback?.onRequestFailure(it)
            }
        }
    }

    fun raisePriority(request: JobRequest) {
        scope.launch {
            runCatching {
                service.redoFaceDriven(request)
            }.onSuccess {
                Log.d(TAG, "redoVideoFaceDriven onResponse : $it")
                // A response that arrives but reports failure is handled like a thrown error; the
                // callback gets a generic Throwable, so the response itself is only logged.
                if (it.isSuccess() && !it.isError()) {
                    callback?.onRequestSuccess(it)
                } else {
                    Log.d(TAG, "redoVideoFaceDriven onFailure : $it")
                    callback?.onRequestFailure(Throwable("redo error"))
                }
            }.onFailure {
                Log.d(TAG, "redoVideoFaceDriven onFailure : $it")
                callback?.onRequestFailure(it)
            }
        }
    }

    fun requestFaceDrivenResult(context: Context, jobId: String) {
        scope.launch {
            runCatching {
                service.requestFaceDrivenResult(JobRequest(jobId))
            }.onSuccess {
                Log.d(TAG, "requestFaceDrivenResult onResponse : $it")
                callback?.onResultSuccess(it)
            }.onFailure {
                Log.d(TAG, "requestFaceDrivenResult onFailure : $it")
                callback?.onResultFailure(it)
            }
        }
    }

    fun setCallback(callback: FaceDrivenCallback?) {
        // Passing null stops delivery; calls already running then finish with log output only.
        this.callback = callback
    }

    fun uploadFaceImage(file: MultipartBody.Part) {
        scope.launch {
            runCatching {
                service.uploadFiles(token = true, files = listOf(file))
            }.onSuccess {
                Log.d(TAG, "uploadFaceImage onResponse : $it")
                callback?.onUploadSuccess(it)
            }.onFailure {
                Log.d(TAG, "uploadFaceImage onFailure : $it")
                callback?.onUploadFailure(it)
            }
        }
    }

    companion object {
        const val TAG = "FaceDrivenServer"
    }
}

/** Creates a job on the picture at [imgUrl]; priority 1 puts the user's own photo first. */
fun FaceDrivenServer.submit(context: Context, projectId: String, modelId: String, templateId: String, imgUrl: String, pri: Int) =
    requestFaceDriven(context, projectId, modelId, templateId, imgUrl, pri)

/**
 * Forwards to cancelFaceDriven with the arguments in the same order.
 */
fun FaceDrivenServer.cancel(context: Context, jobId: String, projectId: String, modelId: String) =
    cancelFaceDriven(context, jobId, projectId, modelId)

fun FaceDrivenServer.queryJob(context: Context, jobId: String) = requestFaceDrivenResult(context, jobId)
