package com.cydelor.ai.photo

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.getCallback
import com.cydelor.ai.compressor.Compressor
import ib.CacheUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// The AI photo server's requests under the names its launching calls use: each runs the query or
// request of the same kind with the user id as the request's user header.
internal suspend fun queryAiPhotoTaskAsync(signKey: String, jobId: String, server: AiPhotoServer, userid: String, context: Context) =
    queryAiPhotoResult(signKey, jobId, server, userid, context)

internal suspend fun queryCustomModelsAsync(signKey: String, jobId: String, server: AiPhotoServer, userid: String, context: Context) =
    queryCustomModelResult(signKey, jobId, server, userid, context)

internal suspend fun queryFaceKeyTaskAsync(signKey: String, jobId: String, server: AiPhotoServer, userid: String?, context: Context) =
    queryFaceKeyResult(signKey, jobId, server, userid, context)

internal suspend fun queryPictureDetectTaskAsync(signKey: String, jobId: String, server: AiPhotoServer, userid: String, context: Context) =
    queryPictureDetectResult(signKey, jobId, server, userid, context)

internal suspend fun queryAiPhotoModelsAsync(signKey: String, loraId: String, server: AiPhotoServer, userid: String, context: Context) =
    server.queryAiPhotoModels(userid, loraId, signKey, context)

internal suspend fun getFaceInfoAsync(signKey: String, imageUrls: List<String>, server: AiPhotoServer, userid: String, context: Context) =
    server.getFaceInfo(userid, imageUrls, signKey, context)

internal suspend fun createPictureDetectTaskAsync(signKey: String, imageUrls: List<String>, server: AiPhotoServer, userid: String, context: Context) =
    server.createPictureDetectTask(userid, imageUrls, signKey, context)

/** Creates a face key job from [imageUrls] and the caller's [params]; the answer goes to onFaceKeyTaskSuccess, a failure to onCreateModelFailure. */
internal suspend fun requestFaceKeyTaskAsync(
    signKey: String?, imageUrls: List<String>, params: HashMap<String, String>?, server: AiPhotoServer, userid: String?, context: Context,
) {
    runCatching {
        val timestamp = System.currentTimeMillis() / 1000
        val paramsObject = JSONObject()
        params?.forEach { (key, value) -> paramsObject.put(key, value) }
        paramsObject.put("imageUrls", JSONArray(imageUrls))
        server.service.createFaceKeyTask(
            userid, timestamp.toString(), context.packageName, server.getAppVersion(), server.getAppId(),
            CacheUtils.sign(signKey + timestamp), true, paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        )
    }.onSuccess { response ->
        (server.getCallback() as AiPhotoCallback?)?.onFaceKeyTaskSuccess(response)
    }.onFailure { e ->
        Log.d("AiPhotoServer", "requestFaceKeyTask onFailure : $e")
        (server.getCallback() as AiPhotoCallback?)?.onCreateModelFailure(e)
    }
}

fun AiPhotoServer.getAppVersion(): String = appVersion

fun AiPhotoServer.getAppId(): String = appId

/** Uploads the task's pictures; the answer goes to the task's upload callbacks. */
fun AiPhotoServer.uploadImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
    uploadFaceImage(context, userid, signKey, files)

fun AiPhotoServer.uploadFaceImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
    uploadFaceImage(context, userid, signKey, files)

fun AiPhotoServer.setAiPhotoCallback(callback: AiPhotoCallback?) = setListener(callback)

/** The compression quality under the setter name the picture check task sets it by. */
fun Compressor.Compression.setQuality(quality: Int) = quality(quality)

/** The face info request under the name the face key task calls it by. */
fun AiPhotoServer.requestFaceInfo(context: Context, userid: String?, imageUrls: List<String>, signKey: String?) =
    getFaceInfo(context, userid ?: "", imageUrls, signKey ?: "")
