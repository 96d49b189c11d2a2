package com.cydelor.network.shine.exception

import com.cydelor.network.shine.ShineKit

/**
 * 请求过程中发生的异常，统一采用这种异常进行封装
 * @property type Type 异常类型
 * @property url String? 请求时的链接
 * @property statusCode Int? 请求时的响应码
 * @property errCode Int? 服务端返回的错误码
 * @property errMsg String? 服务端返回的错误信息
 * @property errBody String? 服务端返回的错误包体信息
 * @property throwable Throwable? 客户端的错误信息
 */
class RequestException constructor(
    val type: Type = Type.NATIVE,
    val url: String? = null,
    val statusCode: Int? = null,
    val errCode: Int? = null,
    val errMsg: String?,
    val errBody: String? = null,
    val throwable: Throwable? = null
) : Throwable(errMsg) {

    /**
     * Runs on every construction, so the global onException hook sees each instance even if it is
     * never thrown. Nothing happens when no hook is set.
     */
    init {
        ShineKit.options.onException?.invoke(this)
    }

    /**
     * Leaves out throwable, so the client-side cause must be read from the property.
     */
    override fun toString(): String {
        return "RequestException(type=$type, url=$url, statusCode=$statusCode, errCode=$errCode, errMsg=$errMsg, errBody=$errBody)"
    }

    enum class Type {
        NATIVE, NETWORK
    }
}
