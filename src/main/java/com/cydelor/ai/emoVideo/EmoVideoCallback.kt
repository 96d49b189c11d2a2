package com.cydelor.ai.emoVideo

import retrofit2.Response

/** What [EmoVideoServer] reports for each call; HTTP errors arrive as responses, thrown ones as failures. */
interface EmoVideoCallback {
    fun onCreateResponse(response: Response<CreateTaskResponse>)
    fun onCreateFailure(t: Throwable)
    fun onQueryResponse(response: Response<CreateTaskResponse>)
    fun onQueryFailure(t: Throwable)
    fun onCancelResponse(response: Response<CancelDanceVideoResponse>)
    fun onCancelFailure(t: Throwable)
    fun onPictureDetectResponse(response: Response<PictureDetectResponse>)
    fun onPictureDetectFailure(t: Throwable)
}
