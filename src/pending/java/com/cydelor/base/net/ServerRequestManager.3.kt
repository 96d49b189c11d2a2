package com.cydelor.base.net

import android.content.Context
import callback.SocialMediaCallback
import com.google.gson.Gson
import com.lanrovo.trafficsource.net.NetWorkResult
import com.cydelor.base.bean.AiToolData
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.bean.ToolsResponse
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import app.json.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class ServerRequestManager private constructor() {

    // Ai 工具数据缓存文件名, 位于 filesDir 下.
    private val toolsCacheFileName = "ai_tools_cache"

    /**
     * 缓存服务器返回的 Ai 工具数据.
     */
    fun cacheJson(context: Context, json: String) {
        File(context.filesDir, toolsCacheFileName).writeText(json)
    }

    /**
     * 读取本地缓存的 Ai 工具数据, 结果在主线程回调.
     */
    fun getCachedToolsData(
        path: String?,
        context: Context,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // Launched in GlobalScope, so the read is not cancelled with any screen and the callbacks
        // can still arrive after it is gone.
        GlobalScope.launch { readCachedTools(path, context, this@ServerRequestManager, onSuccess, onError) }
    }

    private class SaveHomeBannerSource constructor(
        private val context: Context,
        private val url: String
    ) : (String) -> Unit {
        /**
         * The string argument is ignored; each call saves the banner source for the url captured
         * at construction.
         */
        override fun invoke(it: String) {
            TemplateSourceManager.getInstance().saveHomeBannerSource(context, url)
        }
    }

    class ToolsResponseCallback constructor(
        private val onError: ((String) -> Unit)?,
        private val onSuccess: ((AiToolData) -> Unit)?,
        private val manager: ServerRequestManager,
        private val context: Context
    ) : Callback<ToolsResponse?> {
        override fun onFailure(call: Call<ToolsResponse?>, t: Throwable) {
            onError?.invoke(t.toString())
        }

        override fun onResponse(call: Call<ToolsResponse?>, response: Response<ToolsResponse?>) {
            // isSuccessful accepts any 2xx, but only exactly 200 counts here; a 204, for example,
            // goes to the else branch as "code = 204".
            if (response.isSuccessful && response.code() == 200) {
                val respInfo = response.body()
                if (respInfo != null) {
                    try {
                        val json = JsonUtils.toJson(respInfo)
                        // The cache is written before onSuccess, so a later
                        // getCachedToolsData(null, ...) returns this same response; each write
                        // replaces the whole file.
                        manager.cacheJson(context, json)
                        onSuccess?.invoke(respInfo.getData())
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                onError?.invoke("Parse failed!")
            } else {
                val code = response.code()
                val msg = response.message()
                onError?.invoke("code = $code,  msg = $msg")
            }
        }
    }

    /**
     * 读取服务器返回的 Ai 工具缓存.
     */
    private suspend fun readCachedTools(
        json: String?,
        context: Context,
        manager: ServerRequestManager,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        withContext(Dispatchers.IO) { readCachedToolsFromFile(json, context, manager, onSuccess, onError) }
    }

    private suspend fun readCachedToolsFromFile(
        json: String?,
        context: Context,
        manager: ServerRequestManager,
        onSuccess: ((AiToolData) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // 未指定路径时读取默认缓存文件
        val path = json ?: context.filesDir.toString() + "/" + manager.toolsCacheFileName
        val content = FileUtils2.readFileContent(context, path)

        var toolsResponse: ToolsResponse? = null
        // If parsing throws, or yields null (as Gson does for empty input), toolsResponse stays
        // null and onError receives "cache data is null".
        try {
            toolsResponse = Gson().fromJson(content, ToolsResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The file is read and parsed on the IO dispatcher, but both callbacks are switched to
        // Main, so callers may touch UI directly.
        if (toolsResponse != null) {
            withContext(Dispatchers.Main) { deliverCachedTools(onSuccess, toolsResponse) }
        } else {
            withContext(Dispatchers.Main) { deliverCachedError(onError) }
        }
    }

    private fun deliverCachedTools(onSuccess: ((AiToolData) -> Unit)?, toolsResponse: ToolsResponse) {
        onSuccess?.invoke(toolsResponse.getData())
    }

    private fun deliverCachedError(onError: ((String) -> Unit)?) {
        onError?.invoke("cache data is null")
    }

    private fun reportEmptyBody(onError: ((String) -> Unit)?) {
        onError?.invoke("responseBody is null")
    }

    private fun reportBannerError(onError: ((String) -> Unit)?, t: Throwable) {
        // A Throwable without a message is reported as an empty string.
        onError?.invoke(t.message ?: "")
    }

    class StitchingCallback2 constructor(private val onResult: (StitchingData?) -> Unit) : Callback<NetWorkResult<StitchingData?>?> {
        override fun onFailure(call: Call<NetWorkResult<StitchingData?>?>, t: Throwable) {
            Logger2.debug("startStitching", "startStitching failure. msg=$t ")
            onResult.invoke(null)
        }

        override fun onResponse(
            call: Call<NetWorkResult<StitchingData?>?>,
            response: Response<NetWorkResult<StitchingData?>?>
        ) {
            // Success needs both HTTP 200 and a body code of 200; every other case passes null to
            // onResult.
            if (response.isSuccessful && response.code() == 200) {
                Logger2.debug("startStitching", "startStitching body: " + response.body())
                val resultInfo = response.body()
                if (resultInfo != null) {
                    if (resultInfo.getCode() == 200) {
                        Logger2.debug("startStitching", "startStitching success.")
                        onResult.invoke(resultInfo.getData())
                        return
                    }
                }
            }

            // These are the HTTP code and message, so a body code other than 200 is logged here as
            // code=200.
            val code = response.code()
            val msg = response.message()
            ("startStitching failure. code=" + code + ", msg=" + msg + " ").also {
                Logger2.debug("startStitching", it)
            }
            onResult.invoke(null)
        }
    }

    class SyncUserInfoCallback : SocialMediaCallback<Any>() {
        override fun onFail(code: Int, msg: String?, t: Throwable?) {
            Logger2.i("syncUserInfo", "onResponse: ${t?.message}")
        }

        override fun onSuccess(resp: Any) {
            Logger2.i("syncUserInfo", "onResponse: $resp")
        }
    }

    class AdShowReportCallback : Callback<NetWorkResult<Any?>?> {
        override fun onFailure(call: Call<NetWorkResult<Any?>?>, t: Throwable) {
            Logger2.i("adShowReport", "onResponse: ${t.message}")
        }

        override fun onResponse(call: Call<NetWorkResult<Any?>?>, response: Response<NetWorkResult<Any?>?>) {
            Logger2.i("adShowReport", "onResponse: ${response.body()}")
        }
    }
}
