package com.cydelor.network.shine.interf

import com.cydelor.network.shine.exception.RequestException

/**
 * Progress of a download to a file.
 */
interface IDownloadListener {
    fun onStart()

    /** @param progress whole percent, 0 to 100 */
    fun onProgress(progress: Int)

    fun onFinish(savePath: String)

    fun onFail(exception: RequestException)
}
