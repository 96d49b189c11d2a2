/*
 * Downloads a URL to a file path and reports start, progress, finish and failure to a
 * FileWriteCallback registered for that path. downloadByUrlCancelable stores the callback in a
 * shared map keyed by save path and enqueues a Retrofit call. A successful response body is then
 * streamed to disk by writeFile2Disk inside a coroutine on an IO scope. Each event looks up the
 * callback by path when it fires, so a later request for the same path, or removeListener, changes
 * who is notified.
 */
package com.cydelor.base.manager

import android.text.TextUtils
import android.util.Log
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.other.UserAgent
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import download.DownloadApi
import download.FileWriteCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object DownloadManager {
    private const val TAG = "downloadVideo"

    /**
     * One callback per save path; a present key means a download for that path is under way. It is
     * read and changed from OkHttp callback threads, IO coroutines and the main thread.
     */
    private val listeners = ConcurrentHashMap<String, FileWriteCallback?>()

    private val mRetrofit: Retrofit

    private val api: DownloadApi

    /**
     * Builds one shared client with 30-second connect, read and write timeouts and the user-agent
     * interceptor, then creates the DownloadApi used for every download.
     */
    init {
        val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).addInterceptor(UserAgent.getInterceptor())
            .build()
        val builder = Retrofit.Builder()
            .baseUrl(LocalHostConfig.resolve("https://files.example"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
        mRetrofit = builder.build()
        api = mRetrofit.create(DownloadApi::class.java)
    }

    fun downloadByUrlCancelable(
        url: String, savePath: String, listener: FileWriteCallback?
    ): CoroutineScope? {
        // Returns null without calling the listener when either string is empty or there is no
        // listener.
        if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(url) || listener == null) return null

        // An existing file counts as already downloaded; its content is not checked, and null is
        // returned.
        if (File(savePath).exists()) {
            listener.onFinish(savePath)
        } else {
            // A new scope is made per call and returned so the caller can cancel the disk write.
            // In the replace branch nothing is launched in it.
            val scope = CoroutineScope(Dispatchers.IO)
            // A second request for a path already in flight only swaps the callback; the url is
            // not compared and no new call starts.
            if (listeners.containsKey(savePath)) {
                Logger2.debug(TAG, "replace$savePath")
                listeners[savePath] = listener
            } else {
                Logger2.debug(TAG, "down savePath:$savePath")
                listeners[savePath] = listener
                val callCancel: Call<ResponseBody> = api.download(url)
                callCancel.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // Reads the map at failure time so the current callback, possibly a
                        // replacement, is told.
                        listeners[savePath]?.onFailure(t.message)
                        listeners.remove(savePath)
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>, response: Response<ResponseBody>
                    ) {
                        Log.d("downloadByUrl", "download video url=$url")
                        // If the listener was removed meanwhile, the elvis branch just closes the
                        // body.
                        listeners[savePath]?.let {
                            // A positive content length is required because progress divides by
                            // it; an unknown length (-1) or zero is reported as failure.
                            if (response.body() != null && response.body()!!.contentLength() > 0) {
                                it.onStart()
                                scope.launch {
                                    try {
                                        writeFile2Disk(response, savePath, url, it)
                                    } catch (e: Exception) {
                                        if (File(savePath).exists()) {
                                            File(savePath).delete()
                                        }
                                    }
                                }
                            } else {
                                val info = if (response.body() != null) {
                                    "contentLength=${response.body()!!.contentLength()}"
                                } else {
                                    "body is null"
                                }
                                response.body()?.close()
                                it.onFailure(info)
                                listeners.remove(savePath)
                            }
                        } ?: response.body()?.close()
                    }
                })
            }
            return scope
        }
        return null
    }

    fun removeListener(savePath: String?) {
        if (listeners.containsKey(savePath)) {
            Logger2.debug(TAG, "remove listener:$savePath")
            listeners.remove(savePath)
        }
    }

    private suspend fun writeFile2Disk(
        response: Response<ResponseBody>,
        savePath: String,
        url: String,
        downloadListener: FileWriteCallback
    ) {
        val file = File(savePath)
        // The parent directory must already exist; it is not created here.
        if (!FileUtils2.isDirExist(file.parent)) {
            withContext(Dispatchers.Main) {
                downloadListener.onFailure("Dir not found exception")
            }
            return
        }

        var currentLength: Long = 0
        var os: OutputStream? = null
        val bis = response.body()!!.byteStream()
        val totalLength = response.body()!!.contentLength()
        // Bounds the whole write to 60 seconds; the timer thread only sets the flag, and the loop
        // checks it between chunks.
        val timer = Timer()
        var isTimeout = false
        try {
            withContext(Dispatchers.IO) {
                // Stops the write loop if the download takes longer than 60 seconds
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        isTimeout = true
                        timer.cancel()
                    }
                }, 60000L)

                os = FileOutputStream(file)
                // Reads in 4 KB chunks.
                val data = ByteArray(1024 * 4)
                var len: Int = bis.read(data)
                while (len != -1 && !isTimeout) {
                    os!!.write(data, 0, len)
                    currentLength += len.toLong()
                    // Progress is posted on the main thread after every chunk. For example, 12288
                    // of 49152 bytes gives 12288*100/49152 = 25.
                    withContext(Dispatchers.Main) {
                        downloadListener.onProgress(
                            savePath,
                            ((currentLength * 100) / totalLength).toInt()
                        )
                        // Completion is detected by reaching the content length, not by end of
                        // stream. The callback is skipped if the coroutine was cancelled.
                        if (currentLength >= totalLength) {
                            timer.cancel()
                            if (isActive) {
                                downloadListener.onFinish(savePath)
                            }
                            listeners.remove(savePath)
                        }
                    }
                    len = bis.read(data)
                }
            }
        } catch (e: FileNotFoundException) {
            withContext(Dispatchers.Main) {
                downloadListener.onFailure("File not found exception")
                listeners.remove(savePath)
            }
            e.printStackTrace()
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                downloadListener.onFailure("IO exception")
                listeners.remove(savePath)
            }
            e.printStackTrace()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                downloadListener.onFailure(e.message)
                listeners.remove(savePath)
            }
            e.printStackTrace()
        } finally {
            try {
                os?.apply {
                    flush()
                    close()
                }
                bis.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Any shortfall deletes the file, for example after a timeout, a cancelled scope, an
            // exception or a stream that ended early. A later call then downloads it again instead
            // of treating a partial file as done.
            if (currentLength < totalLength) {
                file.delete()
            }
            // The loop exits quietly on timeout, so the failure is reported here after the streams
            // are closed and the file is removed.
            if (isTimeout) {
                withContext(Dispatchers.Main) {
                    downloadListener.onFailure("timeout")
                    listeners.remove(savePath)
                }
            }
        }
    }
}
