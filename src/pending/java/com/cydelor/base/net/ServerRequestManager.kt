package com.cydelor.base.net

import android.util.Log
import callback.FileWriteCallback
import com.google.gson.Gson
import com.cydelor.store.extension.model.DownLoadType
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.bean.ResourceRepo
import com.cydelor.base.bean.Response as BeanResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import com.cydelor.base.bean.Response

class ServerRequestManager {

    class ResourceCallback(
        private val onSuccess: ((List<MusicCateBean>, ResourceRepo.Body) -> Unit)?,
        private val onFailure: ((Throwable) -> Unit)?
    ) : Callback<ResourceRepo> {

        override fun onFailure(call: Call<ResourceRepo>, t: Throwable) {
            onFailure?.invoke(t)
        }

        override fun onResponse(
            call: Call<ResourceRepo>, response: Response<ResourceRepo>
        ) {
            if (response.body() != null && response.body()!!.body != null) {
                val list = response.body()!!.body.list
                // An empty list fires neither callback, so the caller hears nothing for an empty
                // category set.
                if (list.isNotEmpty()) {
                    onSuccess?.invoke(list, response.body()!!.body)
                }
                return
            }
            // A present repo without a body is ignored; only a missing response body is a failure
            if (response.body() == null) {
                // A null error body is concatenated as the text "null", so onFailure always gets a
                // message.
                onFailure?.invoke(Throwable("" + response.errorBody()))
            }
        }
    }

    /**
     * Streams a download body to filePath through the manager and reports progress or failure to
     * the listener.
     */
    class BeatCloudMusicDownloadCallback(
        private val listener: FileWriteCallback?,
        private val manager: ServerRequestManager,
        private val filePath: String,
        private val fileSize: Long,
        private val downloadType: DownLoadType?,
    ) : Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            listener?.also {
                // Listener failures are always delivered on the main thread, with the call's
                // string form as the message.
                CoroutineScope(Dispatchers.Main).launch { it.onFailure(call.toString()) }
            }
            Log.e("ServerRequestManager", "down load failure.")
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            response.body()?.run {
                // Disk writing runs on the IO dispatcher so the body is not read on the thread
                // that delivered the response.
                CoroutineScope(Dispatchers.IO).launch {
                    manager.writeFile2DiskFor(
                        response, filePath, fileSize, listener, downloadType!!
                    )
                }
            } ?: run {
                listener?.also {
                    CoroutineScope(Dispatchers.Main).launch { it.onFailure(call.toString()) }
                }
            }
        }
    }

    /**
     * Parses the json into the given response class and reports the result on the main thread;
     * the raw json is handed over on the IO dispatcher after a successful parse.
     */
    private fun decodeResponse(
        json: String,
        clazz: Class<*>,
        onSuccess: ((BeanResponse) -> Unit)?,
        onRaw: ((String) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A json that does not parse, or a clazz that is not a BeanResponse subtype,
                // throws here and ends as "request error".
                val response = Gson().fromJson(json, clazz) as BeanResponse
                if (response.code == 200) {
                    if (null != onSuccess) {
                        withContext(Dispatchers.Main) {
                            onSuccess.invoke(response)
                        }
                    }
                    // Runs only after onSuccess has returned on the main thread, so the parsed
                    // result is seen before the raw json.
                    if (null != onRaw) {
                        withContext(Dispatchers.IO) {
                            onRaw.invoke(json)
                        }
                    }
                } else {
                    if (onError != null) {
                        withContext(Dispatchers.Main) {
                            onError.invoke("code = ${response.code},  msg = ${response.message}")
                        }
                    }
                }

            } catch (e: Exception) {
                if (onError != null) {
                    withContext(Dispatchers.Main) {
                        onError.invoke("request error")
                    }
                }
            }
        }
    }

}
