package com.cydelor.ai.liveportrait

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

interface LivePortraitCallback : AiTaskCallback {

    /**
     * Success means a Response arrived, even one with an HTTP error status.
     */
    fun onQuerySuccess(response: Response<LivePortraitResponse>)
    fun onQueryFailure(t: Throwable?)

    fun onCreateSuccess(response: Response<LivePortraitResponse>)
    fun onCreateFailure(t: Throwable?)

}
