package com.cydelor.ai.inpaintcleaner

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import ib.CacheUtils
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MultipartBody
import org.json.JSONObject

/**
 * The inpaint cleaner calls of the AI cloud: the upload of the image and its mask, and the job
 * that removes what the mask covers. Answers go to the task set as callback.
 */
class InpaintCleanerServer(context: Context, private val service: FaceFusionAigcApi) : AiFaceServer(context, service) {

    fun uploadImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
        uploadFaceImage(context, userid, signKey, files)

    /** Asks for the image at [imageUrl] cleaned where [maskUrl] (empty: none) covers it. */
    fun requestInpaintCleaner(context: Context, userid: String?, signKey: String?, imageUrl: String, maskUrl: String, templateId: String?) {
        scope.launch {
            runCatching {
                val t = System.currentTimeMillis() / 1000L
                val params = JSONObject().put("imageUrl", imageUrl).put("maskUrl", maskUrl).put("templateId", templateId ?: "")
                Log.d(TAG, "requestInpaintCleaner paramsObject :$params")
                service.createInpaintCleaner(
                    userid, t.toString(), context.packageName, FaceFusionVersion, id.toString(), CacheUtils.sign(signKey + t), true,
                    params.toString().toRequestBody("application/json".toMediaTypeOrNull()),
                )
            }.onSuccess {
                (mCallback as AiTaskCallback?)?.onAigcResult(it)
            }.onFailure {
                (mCallback as AiTaskCallback?)?.onAigcResultFailure(it)
            }
        }
    }

    companion object {
        private const val TAG = "InpaintCleanerServer"
    }
}
