package com.cydelor.network.shine

import android.os.Handler
import android.os.Looper
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener

/**
 * The listener as a download callback: each event reaches it on the main thread.
 */
fun IDownloadListener?.downloadCallback(): IDownloadListener? {
    val listener = this ?: return null
    val main = Handler(Looper.getMainLooper())
    return object : IDownloadListener {
        override fun onStart() { main.post { listener.onStart() } }
        override fun onProgress(progress: Int) { main.post { listener.onProgress(progress) } }
        override fun onFinish(savePath: String) { main.post { listener.onFinish(savePath) } }
        override fun onFail(exception: RequestException) { main.post { listener.onFail(exception) } }
    }
}

/**
 * Hands a failure to the request's exception callback, if it has one.
 */
fun requestExceptionHandler(request: SimpleShineRequest): (RequestException) -> Unit = {
    request.exception?.invoke(it)
}
