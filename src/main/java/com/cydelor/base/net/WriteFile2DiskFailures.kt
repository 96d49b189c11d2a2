/*
 * Report file-write failures to a FileWriteCallback through onFailure, using either a fixed
 * message or the exception's own message.
 */
package com.cydelor.base.net

import java.io.FileNotFoundException
import java.io.IOException
import download.FileWriteCallback

internal fun FileWriteCallback.reportMissingResponseBody() {
    onFailure("response.body()=null")
}

internal fun FileWriteCallback.reportUnzipError() {
    onFailure("解压错误！")
}

/**
 * The message is passed on as it is, even when null.
 */
internal fun FileWriteCallback.reportFileNotFound(error: FileNotFoundException) {
    onFailure(error.message)
}

internal fun FileWriteCallback.reportIoError(error: IOException) {
    onFailure(error.message)
}
