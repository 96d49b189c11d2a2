package com.cydelor.ai.swapface

import com.cydelor.ai.base.AiTaskCallback
import retrofit2.Response

/**
 * AI换脸任务回调处理接口
 */
interface SwapFaceCallback : AiTaskCallback {
    /**
     * 请求接口成功时的响应回调
     */
    fun onResponse(response: Response<AIGCSwapFaceResult>?)

    /**
     * 请求接口异常时的响应回调。
     */
    fun onFailure(e: Throwable?)
}
