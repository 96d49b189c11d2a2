package com.cydelor.base.net

import android.content.Context
import android.text.TextUtils
import android.util.Log
import analytics.Analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.lanrovo.trafficsource.net.NetWorkResult
import com.cydelor.base.AppConfigCache
import com.cydelor.base.bean.AbTestData
import com.cydelor.base.bean.AiToolData
import com.cydelor.base.bean.MagicAiResponse
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.bean.ToolsResponse
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.netshine.NetShine
import com.cydelor.base.other.ResourceState
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServerRequestManager {
    companion object {
        private const val TAG: String = "ServerRequestManager"
        @Volatile
        private var cachedToolList: MutableSet<String>? = null

        val cachedToolsSet: MutableSet<String>
            get() {
                // Double-checked lazy creation: the unlocked check skips the lock once the set
                // exists, and @Volatile lets other threads see the set written inside the lock.
                if (cachedToolList == null) {
                    synchronized(ServerRequestManager::class.java) {
                        if (cachedToolList == null) {
                            cachedToolList = HashSet()
                        }
                    }
                }
                return cachedToolList!!
            }

        suspend fun getAbTestFlag(
            context: Context,
            onError: ((String) -> Unit)?,
            onResult: ((String?, String?) -> Unit)?
        ) {

            // The request runs on the caller's dispatcher. Only the callbacks below are switched
            // to the main thread.
            val result = NetShine.get<AbTestData>(
                "common/common/info/getAbTestFlag",
                mutableMapOf("cp" to context.packageName, "platform" to "1")
            )

            withContext(Dispatchers.Main) {
                Log.e(TAG, "getAbTestFlag result: $result")
                // A null result reports through onError alone, and onResult is not called.
                if (result == null) {
                    onError?.invoke("result is null")
                    Log.e(TAG, "getAbTestFlag failure, body is null")
                    return@withContext
                }
                onResult?.invoke(result.abTest, result.abTestName)
                Log.e(TAG, "getAbTestFlag success: $result")
            }
        }

        private fun notifyToolsData(
            toolsRef: Ref.ObjectRef<ToolsResponse>,
            onResult: ((AiToolData) -> Unit)
        ) {
            onResult(toolsRef.element.d)
        }

        private fun notifyToolsDataNull(
            onError: ((String) -> Unit)?,
        ) {
            onError?.invoke("Tools Data is null!")
        }
    }


    class StitchingCallback(
        private val successCallback: (StitchingData?) -> Unit
    ) : Callback<NetWorkResult<StitchingData>> {
        override fun onFailure(call: Call<NetWorkResult<StitchingData>>, t: Throwable) {
            Logger2.log("queryStitching", "queryStitching failure. msg=$t ")
            // Null is the only failure signal this callback gives, for transport errors and
            // rejected responses alike.
            successCallback(null)
        }

        override fun onResponse(
            call: Call<NetWorkResult<StitchingData>>,
            response: Response<NetWorkResult<StitchingData>>
        ) {
            // Success needs both HTTP 200 and a code of 200 inside the body. Anything else,
            // including a missing body, falls through to successCallback(null).
            if (response.isSuccessful && response.code() == 200) {
                Logger2.log("queryStitching", "queryStitching body: ${response.body()}")
                val body = response.body()
                if (body != null && body.code == 200) {
                    Logger2.log("queryStitching", "queryStitching success.")
                    successCallback(body.data)
                    return
                }
            }

            // 请求失败
            val code = response.code()
            val msg = response.message()
            Logger2.log("queryStitching", "queryStitching failure. code=$code, msg=$msg ")
            successCallback(null)
        }
    }

    class AigcStyleCallback(
        private val failureCallback: ((String) -> Unit)?,
        private val context: Context,
        private val requestType: Int,
        private val successCallback: ((MagicAiResponse) -> Unit)?
    ) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            failureCallback?.invoke(t.toString())
            return
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            if (response.isSuccessful && response.code() == 200) {
                // A successful response with a null body calls neither callback.
                response.body()?.let {
                    val body = String(it.bytes())
                    Logger2.log("loadAigcStyleDataViaServer", "responseBody:$body")
                    // If the body does not parse, Gson throws here, so a body that cannot be
                    // parsed is never saved.
                    val magicAiResponse =
                        Gson().fromJson(body, MagicAiResponse::class.java) as MagicAiResponse
                    TemplateSourceManager.getInstance().saveAigcStyleData(context, body, requestType)
                    successCallback?.invoke(magicAiResponse)
                    return
                }
            } else {
                val code = response.code()
                val errorBody = response.message()
                failureCallback?.invoke("code = $code,  msg = $errorBody")
            }
        }
    }

    class ResourceDownloadCallback(
        private val fileName: String,
        private val newZipUrl: String,
        private val stateCallback: (String, ResourceState, String) -> Unit,
        private val successCallback: (Response<ResponseBody>) -> Unit
    ) : Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // Reporting runs inside try blocks so that an analytics or crash-report error cannot
            // skip the state update and set cleanup below.
            try {
                val map: MutableMap<String, String> = mutableMapOf("cause" to t.toString())
                // Blank fields are left out of the event map. The cause and country code are
                // always added.
                if (!TextUtils.isEmpty(t.message)) {
                    map["message"] = t.message!!
                }
                if (!TextUtils.isEmpty(fileName)) {
                    map["fileName"] = fileName
                }
                if (!TextUtils.isEmpty(newZipUrl)) {
                    map["newZipUrl"] = newZipUrl
                }
                val countryCode = AppConfigCache.getCountryCode(AppContextHolder.getContext())
                map["countryCode"] = countryCode
                Analytics.logEvent("package_load_failed", map)
            } catch (_: Exception) {
            }

            if (AppConfigCache.isCrashReportEnabled()) {
                try {
                    val runtimeException =
                        RuntimeException("Download resource : $fileName use path : $newZipUrl with exception ---> ${t.message}")
                    FirebaseCrashlytics.getInstance().recordException(runtimeException)
                } catch (_: Exception) {
                }
            }
            val failedState = ResourceState.LOAD_FAILED
            // Listeners are told before the state is stored. Both use the same LOAD_FAILED value.
            stateCallback(fileName, failedState, t.toString())
            ResourceStateManager.getInstance().setResourceState(fileName, failedState)
            // The URL leaves cachedToolsSet on failure as well as on success.
            cachedToolsSet.remove(newZipUrl)
            Logger2.log(TAG, "Load Fail $fileName")
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Every delivered response is marked LOAD_SUCCESS, whatever its HTTP status, before
            // successCallback runs.
            ResourceStateManager.getInstance()
                .setResourceState(fileName, ResourceState.LOAD_SUCCESS)
            successCallback(response)
            // The URL is removed only after successCallback returns, so a throw from the callback
            // leaves it in the set.
            cachedToolsSet.remove(newZipUrl)
            Logger2.log(TAG, "Load Success $fileName")
        }


    }
}
