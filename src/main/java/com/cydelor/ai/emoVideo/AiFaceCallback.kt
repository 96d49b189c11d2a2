package com.cydelor.ai.emoVideo

import com.cydelor.ai.base.AiTaskCallback
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import retrofit2.Response

/**
 * The emo video task's side of [EmoVideoServer]: the server's calls and the upload handed on under
 * the names the task handles them by.
 */
@Suppress("UNCHECKED_CAST")
interface AiFaceCallback : EmoVideoCallback, AiTaskCallback {
    fun onCreateTaskSuccess(response: Response<CreateTaskResponse?>?)
    fun onCreateTaskError(code: Response<CreateTaskResponse?>?)
    fun onStartError(throwable: Throwable?)
    fun onProgress(jobId: String, progress: Float)
    fun onTaskError(throwable: Throwable?)
    fun onPause()
    fun onCancelSuccess(response: Response<CancelDanceVideoResponse?>?)
    fun onCancelError(throwable: Throwable?)
    fun onDetectSuccess(response: Response<PictureDetectResponse?>?)
    fun onDetectFailure(throwable: Throwable?)
    fun onUploadSuccess(response: Response<UploadImageResponse?>?)
    fun onUploadFailure(throwable: Throwable?)

    /** Ends the task's run: the server stops reporting to it. */
    fun reset()

    /** A created job is accepted with code 200; any other answer is an error of the create call. */
    override fun onCreateResponse(response: Response<CreateTaskResponse>) =
        if (response.body()?.c == 200) onCreateTaskSuccess(response as Response<CreateTaskResponse?>)
        else onCreateTaskError(response as Response<CreateTaskResponse?>)
    override fun onCreateFailure(t: Throwable) = onStartError(t)
    override fun onQueryResponse(response: Response<CreateTaskResponse>) {
        if (response.body()?.c != 200) onCreateTaskError(response as Response<CreateTaskResponse?>)
    }
    override fun onQueryFailure(t: Throwable) = onTaskError(t)
    override fun onCancelResponse(response: Response<CancelDanceVideoResponse>) =
        onCancelSuccess(response as Response<CancelDanceVideoResponse?>)
    override fun onCancelFailure(t: Throwable) = onCancelError(t)
    override fun onPictureDetectResponse(response: Response<PictureDetectResponse>) =
        onDetectSuccess(response as Response<PictureDetectResponse?>)
    override fun onPictureDetectFailure(t: Throwable) = onDetectFailure(t)
    override fun uploadFaceImageSuccess(response: Response<UploadImageResponse>?) =
        onUploadSuccess(response as Response<UploadImageResponse?>?)
    override fun uploadFaceImageFailure(e: Throwable?) = onUploadFailure(e)
}

// The server's callback under the name the emo video task sets it by.
fun EmoVideoServer.setListener(listener: AiFaceCallback?) = setCallback(listener)

