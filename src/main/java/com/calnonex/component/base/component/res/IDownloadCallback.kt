/*
 * Single-download listener: it gets start, integer progress, then either a nullable path or a
 * failure state with a message.
 */
package com.calnonex.component.base.component.res

interface IDownloadCallback {
    fun onStart()
    fun onFinish(path: String?)
    fun onProgress(progress: Int)
    fun onFail(errCode: ResourceDownloadState, errMsg: String?)
}
