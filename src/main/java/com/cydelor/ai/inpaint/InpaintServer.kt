/*
 * Each call launches on the server's scope and returns at once; inside, it signs the current time
 * in seconds, sends the request and passes the Retrofit Response, whatever its HTTP code, to the
 * success method, or a thrown exception to the failure method.
 */
package com.cydelor.ai.inpaint

import android.content.Context
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import ib.CacheUtils
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the inpaint calls: uploads the images, then asks for their masks; each answer goes to
 * the [InpaintCallback] set with setCallback, on the main thread.
 */
class InpaintServer(context: Context, private val mService: FaceFusionAigcApi) : AiFaceServer(context, mService) {

    /**
     * A caller that needs the uploaded urls for requestAIGC must wait for uploadFaceImageSuccess,
     * as this returns before the upload is done.
     */
    fun uploadImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) {
        scope.launch {
            runCatching {
                val t = System.currentTimeMillis() / 1000L
                // Arguments are positional, so their order must match the service method; a null
                // userid is sent as an empty string.
                mService.uploadImages(context.packageName, FaceFusionVersion, id.toString(),
                    CacheUtils.sign(signKey + t), t.toString(), userid ?: "", true, files)
            }.onSuccess { (mCallback as InpaintCallback?)?.uploadFaceImageSuccess(it) }
                .onFailure { (mCallback as InpaintCallback?)?.requestAIGCFailure(it) }
        }
    }

    fun requestAIGC(context: Context, userid: String?, signKey: String?, imageUrls: List<String>, level: Int) {
        scope.launch {
            runCatching {
                val t = System.currentTimeMillis() / 1000L
                // E.g. urls a and b with level 2 give {"imageUrls":["a","b"],"level":2}.
                val params = JSONObject().put("imageUrls", JSONArray(imageUrls)).put("level", level)
                mService.createInpaintAnything(userid, t.toString(), context.packageName, id.toString(),
                    FaceFusionVersion, CacheUtils.sign(signKey + t), true,
                    params.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            }.onSuccess { (mCallback as InpaintCallback?)?.getAIGCResultSuccess(it) }
                .onFailure { (mCallback as InpaintCallback?)?.getAIGCResultFailure(it) }
        }
    }
}
