/*
 * Serializable holder pairing a scene-processing outcome and its error details with the request
 * that produced it; its properties are private to the class.
 */
package com.cydelor.base.adscene

import java.io.Serializable

/**
 * 场景处理结果类
 */
data class SceneProcessResult(
    /**
     * 是否处理成功
     */
    private var isProcessSuccess: Int,
    /**
     * 处理返回的异常码
     */
    private var errorCode: Int,
    /**
     * 请求携带的参数
     */
    private var requestData: SceneInvokeBaseInfo,
    /**
     * 附加信息
     */
    private var errorMessage: String?
) : Serializable {
    companion object
}
