package com.cydelor.ai.downloader

/** Progress of one [Downloader] download: start, percent 0..100, then finish or failure. */
interface DownloadListener {
    fun onStart()

    fun onProgress(progress: Int)

    fun onFinish(finalPath: String?)

    fun onDownloadFailure(code: Int, errorMsg: String?)
}
