/*
 * Wraps calls to a FaceFusionApi service in coroutines and reports each outcome to one registered
 * callback instead of returning it. Each public request method launches a coroutine, calls one
 * service method inside runCatching, logs the outcome, and forwards it to the matching success or
 * failure method of the callback. The callback is held in a single mutable field, so it should be
 * set before a request whose result matters; outcomes that arrive while it is null are only
 * logged. Every call sends the package name and the version constant, and the face swap request
 * also sends the app version code as a client id.
 */
package com.cydelor.ai.facefusion

import android.content.Context
import android.util.Log
import com.cydelor.common.utils.AppVersionUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class FaceFusionServer(mContext: Context, mTencentFusionService: FaceFusionApi) {

    private val context = mContext
    private val fusionService = mTencentFusionService
    /**
     * MainScope uses the main dispatcher, so each callback method runs on the main thread once the
     * service call completes.
     */
    private val scope = MainScope()
    /**
     * Read when a result arrives, not when the request starts, so replacing it while a request is
     * running sends that result to the new callback.
     */
    private var callback: FaceFusionCallback? = null
    /**
     * Computed once at construction and used only by requestFaceSwap.
     */
    private val clientId = AppVersionUtils.getVersionCode(mContext).toString()

    companion object {
        // Protocol version passed to every service call.
        private const val version = 1
    }

    fun setCallback(callback: FaceFusionCallback?) {
        this.callback = callback
    }

    /**
     * 请求 AI 换脸效果
     */
    fun requestFaceFusion(
        context: Context,
        projectId: String,
        modelId: String,
        templateId: String?,
        imageUrls: List<String>,
        level: Int
    ) {
        // The context parameter shadows the field of the same name; only its package name is used.
        scope.launch {
            runCatching {
                // 请求 AI Service 创建换脸任务
                fusionService.startFaceFusion(
                    context.packageName, version, projectId, modelId, templateId, imageUrls, level
                )
            }.onSuccess {
                Log.d("FaceFusionServer", "requestFaceFusion onResponse : $it")
                callback?.onFaceFusionSuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "requestFaceFusion onFailure : $it")
                callback?.onFaceFusionFailure(it)
            }
        }
    }

    /**
     * 请求 AI 换脸效果
     */
    fun requestFaceSwap(
        context: Context,
        projectId: String,
        modelId: String,
        imageUrls: List<FaceData>,
        level: Int
    ) {
        scope.launch {
            runCatching {
                // For example, one face with level 2 gives
                // {"projectId":..,"modelId":..,"faceList":[{"faceId":..,"imageUrl":..}],"level":2};
                // an empty list gives an empty faceList array.
                val param = JSONObject().apply {
                    put("projectId", projectId)
                    put("modelId", modelId)
                    put("faceList", JSONArray().apply {
                        imageUrls.forEach {
                            put(JSONObject().apply {
                                put("faceId", it.faceId)
                                put("imageUrl", it.imageUrl)
                            })
                        }
                    })
                    put("level", level)
                }
                // Built inside runCatching, so a failure while building the JSON body also reaches
                // onFaceSwapFailure.
                val body = param.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // 请求 AI Service 创建换脸任务
                fusionService.faceSwap(clientId, context.packageName, version, body)
            }.onSuccess {
                Log.d("FaceFusionServer", "requestFaceFusion onResponse : $it")
                callback?.onFaceSwapSuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "requestFaceFusion onFailure : $it")
                callback?.onFaceSwapFailure(it)
            }
        }
    }

    /**
     * 重做 AI 换脸效果 (视频)
     */
    fun raisePriority(
        context: Context, jobId: String
    ) {
        scope.launch {
            runCatching {
                // Reports through the same callback methods as requestFaceFusion, so the callback
                // cannot tell the two results apart.
                fusionService.redoFaceFusion(context.packageName, version, jobId)
            }.onSuccess {
                Log.d("FaceFusionServer", "redoVideoFaceFusion onResponse : $it")
                callback?.onFaceFusionSuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "redoVideoFaceFusion onFailure : $it")
                callback?.onFaceFusionFailure(it)
            }
        }
    }

    /**
     * 请求 AI 换脸效果结果
     */
    fun requestFaceFusionResult(
        context: Context,
        jobId: String,
    ) {
        scope.launch {
            runCatching {
                fusionService.queryFaceFusion(context.packageName, version, jobId)
            }.onSuccess {
                Log.d("FaceFusionServer", "requestFaceFusionResult onResponse : $it")
                callback?.onQuerySuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "requestFaceFusionResult onFailure : $it")
                callback?.onQueryFailure(it)
            }
        }
    }

    /**
     * 取消 AI 换脸效果
     */
    fun cancelFaceFusion(
        context: Context,
        jobId: String,
        projectId: String,
        modelId: String,
    ) {
        scope.launch {
            runCatching {
                // The service takes modelId before projectId, the reverse of this method's
                // parameters.
                fusionService.cancelFaceFusion(
                    context.packageName, version, jobId, modelId, projectId
                )
            }.onSuccess {
                Log.d("FaceFusionServer", "cancelFaceFusion onResponse : $it")
                callback?.onCancelSuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "cancelFaceFusion onFailure : $it")
                callback?.onCancelFailure(it)
            }
        }
    }

    /**
     * 请求 AI 上传换脸图片数据
     */
    fun uploadFaceImage(
        context: Context, files: List<MultipartBody.Part?>
    ) {
        scope.launch {
            runCatching {
                // The list, including any null parts, is passed to the service unchanged.
                fusionService.uploadImages(context.packageName, version, files)
            }.onSuccess {
                Log.d("FaceFusionServer", "uploadFaceImages onResponse : $it")
                callback?.onUploadSuccess(it)
            }.onFailure {
                Log.d("FaceFusionServer", "uploadFaceImages onFailure : $it")
                callback?.onUploadFailure(it)
            }
        }
    }

}
