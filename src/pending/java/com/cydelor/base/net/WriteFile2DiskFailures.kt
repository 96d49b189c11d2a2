package com.cydelor.base.net

import java.io.FileNotFoundException
import java.io.IOException
import callback.FileWriteCallback

private fun FileWriteCallback.reportMissingResponseBody() {
    onFailure("response.body()=null")
}

private fun FileWriteCallback.reportUnzipError() {
    onFailure("解压错误！")
}

/**
 * An exception message can be null, and it reaches onFailure unchanged.
 */
private fun FileWriteCallback.reportFileNotFound(error: FileNotFoundException) {
    onFailure(error.message)
}

private fun FileWriteCallback.reportIoError(error: IOException) {
    onFailure(error.message)
}
