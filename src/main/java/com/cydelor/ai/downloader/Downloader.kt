/*
 * Downloads a URL to a local file over Retrofit and OkHttp, reporting start, progress, finish and
 * failure through a DownloadListener. download checks its inputs and whether the file already
 * exists, then registers the listener under the URL, and startDownload enqueues the request. A
 * body with a positive length is streamed to disk by writeFile2Disk on an IO coroutine, and
 * listener callbacks from that copy run on the Main dispatcher. The listeners and retryTimes maps,
 * keyed by URL, are shared state: a URL present in listeners counts as in flight, and the finish
 * and failure paths remove both entries.
 */
package com.cydelor.ai.downloader

import android.text.TextUtils
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.common.utils.Logger2
import converter.ConverterFactoryProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * socketTimeout sets the OkHttp connect, read and write timeouts, and downloadTimeout caps the
 * whole disk copy; both are in milliseconds.
 */
class Downloader(socketTimeout: Long, private val downloadTimeout: Long) {

    private val listeners = ConcurrentHashMap<String, DownloadListener>()
    /**
     * Counts the retries made per URL: it starts at 0 in download and allows at most one retry,
     * and only when enableRetry is set.
     */
    private val retryTimes = ConcurrentHashMap<String, Int>()
    private val retrofit: Retrofit
    private val api: DownloadApi

    init {
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(socketTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(socketTimeout, TimeUnit.MILLISECONDS)
        val fixedUrl = LocalHostConfig.resolve("https://api.example")
        retrofit = Retrofit.Builder()
            .baseUrl(fixedUrl)
            .addConverterFactory(ConverterFactoryProvider.create())
            .client(httpClient.build()).build()
        api = retrofit.create(DownloadApi::class.java)
    }

    /** [download] under the name the AI customize task calls it by. */
    fun downloadFile(url: String, savePath: String, downloadListener: DownloadListener?, enableRetry: Boolean) =
        download(url, savePath, downloadListener, enableRetry)

    fun download(
        url: String,
        savePath: String,
        downloadListener: DownloadListener?,
        enableRetry: Boolean = false
    ) {
        // Bad input returns without any callback, so the caller is never told.
        if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(url) || downloadListener == null) {
            return
        }

        val saveFile = File(savePath)
        // An existing file counts as already downloaded: onFinish fires without onStart and
        // without any network call.
        if (saveFile.exists()) {
            downloadListener.onFinish(savePath)
            return
        }

        // A second call for a URL in flight only swaps the listener and gets no onStart. Once
        // writeFile2Disk has started, it keeps the listener it was given, so the swap no longer
        // affects progress.
        if (listeners.containsKey(url)) {
            listeners[url] = downloadListener
        } else {
            listeners[url] = downloadListener
            retryTimes[url] = 0
            downloadListener.onStart()
            startDownload(url, savePath, enableRetry)
        }
    }

    /**
     * Gives false for a null parent, which happens when the save path is a bare file name such as
     * "a.bin". That leads to failure 434200.
     */
    private fun ensureDirectory(path: String?): Boolean {
        if (null == path) {
            return false
        }
        val file = File(path)
        if (!file.exists()) {
            // Another download may create the directory at the same moment.
            return file.mkdirs() || file.isDirectory
        }
        return true
    }

    private fun startDownload(url: String, savePath: String, enableRetry: Boolean) {
        api.download(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The listener is read at response time; if the entry is gone, the response is
                // ignored.
                val listener = listeners[url]
                if (listener != null) {
                    val body = response.body()
                    // contentLength() is -1 when the server sends no length, so such responses are
                    // reported as failures with the HTTP code, as are responses with no body.
                    if (body == null || body.contentLength() <= 0) {
                        val msg = if (body == null) {
                            "body is null"
                        } else "contentLength=${body.contentLength()}"
                        listener.onDownloadFailure(response.code(), msg)
                        body?.close()
                        listeners.remove(url)
                        retryTimes.remove(url)
                        return
                    }
                    // The copy runs in a new scope that nothing here cancels.
                    CoroutineScope(Dispatchers.IO).launch {
                        writeFile2Disk(response, savePath, url, listener)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                var code = 0
                var message = ""
                // With retryTime starting at 0, the first failure sets it to 1 and reissues the
                // request, and the second failure falls through to be reported.
                if (enableRetry && retryTimes.containsKey(url)) {
                    val retryTime = retryTimes[url]!!
                    if (retryTime < 1) {
                        retryTimes[url] = retryTime + 1
                        startDownload(url, savePath, enableRetry)
                        Logger2.log("Downloader","触发重新下载逻辑：$url")
                        return
                    }

                }
                // SocketTimeoutException, UnknownHostException and ConnectionShutdownException are
                // all IOExceptions, so they must be matched before the IOException branch. Any
                // other throwable is reported as code 0 with an empty message.
                when (t) {
                    is SocketTimeoutException -> {
                        code = 412100
                        message = "Timeout - Please check your internet connection"
                    }
                    is UnknownHostException -> {
                        code = 412200
                        message = "Unable to make a connection. Please check your internet"
                    }
                    is ConnectionShutdownException -> {
                        code = 412300
                        message = "Connection shutdown. Please check your internet"
                    }
                    is IOException -> {
                        code = 412400
                        message = "Server is unreachable, please try again later."
                    }
                    is IllegalStateException -> {
                        code = 412700
                        message = "IllegalStateException"
                    }
                    else -> {
                        // Unknown error. Do nothing
                    }
                }
                // If the entry was already removed, the failure reaches no listener.
                val listener = listeners[url]
                listener?.onDownloadFailure(code, message)
                listeners.remove(url)
                retryTimes.remove(url)
            }
        })
    }

    private suspend fun writeFile2Disk(
        response: Response<ResponseBody>,
        savePath: String,
        url: String,
        downloadListener: DownloadListener
    ) {
        val file = File(savePath)
        if (!ensureDirectory(file.parent)) {
            withContext(Dispatchers.Main) {
                downloadListener.onDownloadFailure(434200, "Dir not found exception: $savePath")
                listeners.remove(url)
                retryTimes.remove(url)
            }
            return
        }
        var downloadContentLength = 0L
        // The body is known to be non-null here because onResponse checked it before launching the
        // copy.
        val inputStream = response.body()!!.byteStream()
        val contentLength = response.body()!!.contentLength()
        val timer = Timer()
        // Set by the timer task once downloadTimeout has elapsed
        val eventTimeoutTriggered = Ref.BooleanRef()
        var outputStream: FileOutputStream? = null

        try {
            // The timer starts before the file is opened, so downloadTimeout covers the whole
            // copy.
            timer.schedule(TimeoutTask(eventTimeoutTriggered, timer), downloadTimeout)

            outputStream = FileOutputStream(file)
            var len = 0
            val bs = ByteArray(1024 * 4)
            // The timeout flag is checked only after each read returns, so a read that blocks is
            // bounded by the OkHttp read timeout, not by downloadTimeout.
            while (inputStream.read(bs).also { len = it } != -1 && !eventTimeoutTriggered.element) {
                outputStream.write(bs, 0, len)
                downloadContentLength += len
                withContext(Dispatchers.Main) {
                    // For contentLength 10000, the percent is 40 after 4096 bytes, 81 after 8192
                    // bytes and 100 after 10000 bytes. Long arithmetic keeps the multiplication by
                    // 100 from overflowing an Int.
                    val percent = (downloadContentLength * 100 / contentLength).toInt()
                    downloadListener.onProgress(percent)
                    // Finish is reported inside the loop as soon as the byte count reaches
                    // contentLength; the loop then continues until read returns -1.
                    if (downloadContentLength >= contentLength) {
                        timer.cancel()
                        downloadListener.onFinish(savePath)
                        listeners.remove(url)
                        retryTimes.remove(url)
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            withContext(Dispatchers.Main) {
                downloadListener.onDownloadFailure(434300, "File not found exception")
                listeners.remove(url)
                retryTimes.remove(url)
            }
            e.printStackTrace()
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                downloadListener.onDownloadFailure(432400, "IO exception")
                listeners.remove(url)
                retryTimes.remove(url)
            }
            e.printStackTrace()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                downloadListener.onDownloadFailure(432500, e.message)
                listeners.remove(url)
                retryTimes.remove(url)
            }
            e.printStackTrace()
        } finally {
            try {
                outputStream?.flush()
                outputStream?.close()
                inputStream.close()
                timer.cancel()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A short copy leaves no partial file behind, so a later download call will not
            // mistake it for a finished file.
            if (downloadContentLength < contentLength) {
                file.delete()
            }

            // The timeout is reported only after the streams are closed and any partial file is
            // deleted.
            if (eventTimeoutTriggered.element) {
                withContext(Dispatchers.Main) {
                    downloadListener.onDownloadFailure(434400, "timeout")
                    listeners.remove(url)
                    retryTimes.remove(url)
                }
            }
        }
    }

    companion object
}
