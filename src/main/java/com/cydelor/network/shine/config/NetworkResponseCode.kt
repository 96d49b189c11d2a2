/*
 * Custom error codes 1002 to 1005: file not found, IO, unknown, timeout.
 */
package com.cydelor.network.shine.config

/**
 * 自定义错误码
 */
object NetworkResponseCode {
    const val ERROR_CODE_FILE_NOT_FOUND = 1002
    const val ERROR_CODE_IO = 1003
    const val ERROR_CODE_UN_KNOW = 1004
    const val ERROR_CODE_TIMEOUT = 1005
}
