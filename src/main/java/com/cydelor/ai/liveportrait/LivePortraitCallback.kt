/*
 * Receives the outcomes of the two live-portrait requests, one creating a generation task and one
 * querying its result, each with a success path and a failure path.
 */
package com.cydelor.ai.liveportrait

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

interface LivePortraitCallback : AiTaskCallback {

    fun getAIGCResultSuccess(response: Response<LivePortraitResponse>?)
    fun getAIGCResultFailure(throwable: Throwable?)

    fun requestAIGCSuccess(response: Response<LivePortraitResponse>?)
    fun requestAIGCFailure(throwable: Throwable?)

}
