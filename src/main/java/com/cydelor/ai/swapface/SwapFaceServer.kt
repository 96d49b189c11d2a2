/*
 * Sends swap-face requests on the inherited coroutine scope and reports each outcome through the
 * base server's callback. requestSwapFace builds a JSON body from the image URLs and template ids,
 * signs the sign key plus the current time in seconds, and calls createSwapFace on the service. An
 * exception thrown while building or sending goes to onFailure, and any Response the service
 * returns goes to onResponse.
 */
package com.cydelor.ai.swapface

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

class SwapFaceServer(mContext: Context, mService: FaceFusionAigcApi) :
    AiFaceServer(mContext, mService) {
    private val context = mContext
    private val service = mService

    /**
     * Returns the launched Job at once. The result arrives later through mCallback cast to
     * SwapFaceCallback, and nothing is reported if that callback is null.
     */
    fun requestSwapFace(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        templateIds: List<String>,
        userLevel: Int
    ): Job {
        return scope.launch {
            val currentTime = System.currentTimeMillis()
            // Integer division drops the milliseconds, so 12345678 ms becomes 12345. That same
            // value is both signed and passed as the timestamp argument.
            val second = currentTime / 1000
            runCatching {
                // Sign the request with the sign key and the timestamp in seconds
                val sign: String = CacheUtils.sign(signkey + second)
                val paramsObject = JSONObject()
                val imageUrlsArray = JSONArray()
                try {
                    for (imageUrl in imageUrls) {
                        imageUrlsArray.put(imageUrl)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace();
                }

                val templateIdsArray = JSONArray()
                for (templateId in templateIds) {
                    templateIdsArray.put(templateId)
                }

                // The body has the shape {"imageUrls":[...],"templateIds":[...]}, with each array
                // in list order; an empty list gives an empty array.
                paramsObject.put("imageUrls", imageUrlsArray)
                paramsObject.put("templateIds", templateIdsArray)
                Log.d(TAG, "requestSwapFace paramsObject :$paramsObject")
                val body =
                    RequestBody.create("application/json".toMediaTypeOrNull(), paramsObject.toString());

                val requestBody = body

                // The return value becomes the runCatching result handed to onSuccess.
                service.createSwapFace(
                    userid,
                    second.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    true,
                    requestBody
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAIGC onResponse : $response,body:${response.body()}")

                (mCallback as SwapFaceCallback?)?.onResponse(response)
            }.onFailure { e ->
                Log.d(TAG, "requestAIGC onFailure : $e")

                (mCallback as SwapFaceCallback?)?.onFailure(e)
            }
        }
    }

    companion object {
        private const val TAG = "AIGCServer"
    }
}
