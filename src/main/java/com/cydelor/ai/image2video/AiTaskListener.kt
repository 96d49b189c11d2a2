package com.cydelor.ai.image2video

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

/**
 * What [Image2VideoServer] reports to its task: the answers (or errors) of create, picture detect,
 * query and cancel calls, for the video jobs and for the HD jobs, and the pose sequence list.
 */
interface AiTaskListener : AiTaskCallback {
    fun requestAIGCSuccess(response: Response<DanceVideoResponse>?)

    fun requestAIGCFailure(throwable: Throwable?)

    fun requestPictureDetectSuccess(response: Response<PictureDetectResponse>?)

    fun requestPictureDetectFailure(throwable: Throwable?)

    fun getAIGCResultSuccess(response: Response<DanceVideoResponse>?)

    fun getAIGCResultFailure(throwable: Throwable?)

    fun cancelAIGCSuccess(response: Response<CancelDanceVideoResponse>?)

    fun cancelAIGCFailure(throwable: Throwable?)

    fun requestHdTaskSuccess(response: Response<DanceVideoResponse>?)

    fun requestHdTaskFailure(throwable: Throwable?)

    fun getHdTaskResultSuccess(response: Response<DanceVideoResponse>?)

    fun getHdTaskResultFailure(throwable: Throwable?)

    fun cancelHdTaskSuccess(response: Response<CancelDanceVideoResponse>?)

    fun cancelHdTaskFailure(throwable: Throwable?)

    fun getAllPoseSequenceIdSuccess(response: Response<PoseSequenceResultResponse>?)

    fun getAllPoseSequenceIdFailure(throwable: Throwable?)
}
