package com.cydelor.ai.photo

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.AiPhotoCommonService
import ib.CacheUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps AiPhotoCommonService calls. Each call signs the request, sends a JSON body, passes the
 * outcome to the listener, and also returns it as a Result.
 */
class AiPhotoServer(
    private val service: AiPhotoCommonService,
    private val appVersion: String,
    private val appId: String
) : AiFaceServer() {

    suspend fun getFaceInfo(
        token: String,
        imageUrls: List<String>,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        // The signature covers signKey plus the same seconds value sent as the timestamp argument,
        // so both must come from this one reading. A null signKey is hashed as the text "null"
        // followed by the timestamp.
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        val imageUrlsArray = JSONArray()
        // An empty imageUrls list is still sent, as an empty "imageUrls" array.
        imageUrls.forEach {
            imageUrlsArray.put(it)
        }
        try {
            paramsObject.put("imageUrls", imageUrlsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "getFaceInfo paramsObject :${paramsObject}")
        val body =
            RequestBody.create(
                MediaType.parse("application/json"),
                paramsObject.toString()
            )

        service.getFaceInfo(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        // The listener must be an AiPhotoCallback or null. Any other type throws
        // ClassCastException here, outside runCatching. A null listener skips the callback.
        Log.d(TAG, "requestAiPhotoResult onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onPictureDetectTask(it)
    }.onFailure {
        Log.d(TAG, "requestAiPhotoResult onFailure : $it")
        (listener as AiPhotoCallback?)?.onAiPhotoResultFailure(it)
    }

    suspend fun queryAiPhotoModels(
        token: String,
        loraId: String,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        try {
            paramsObject.put("loraId", loraId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "requestAiPhotoResult paramsObject :${paramsObject}")
        val body =
            RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())

        service.queryAiPhotoModels(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "requestAiPhotoResult onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onGetAiPhotoResultSuccess(it)
    }.onFailure {
        Log.d(TAG, "requestAiPhotoResult onFailure : $it")
        (listener as AiPhotoCallback?)?.onPollRetry(it)
    }

    suspend fun createCustomModel(
        token: String,
        level: Int, videoUrl: String,
        deviceToken: String?,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        try {
            paramsObject.put("level", level)
            paramsObject.put("videoUrl", videoUrl)
            // org.json drops the key when the value is null, so a null deviceToken leaves
            // "deviceToken" out of the body.
            paramsObject.put("deviceToken", deviceToken)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "createCustomModel paramsObject :${paramsObject}")

        val body =
            RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())

        service.createCustomModelTemplate(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "createCustomModel onResponse : $it,body:${it.body()}")
        (listener as AiPhotoCallback?)?.onCustomModelSuccess(it)
    }.onFailure {
        Log.d(TAG, "createCustomModel onFailure : $it")
        (listener as AiPhotoCallback?)?.onFaceKeyFailure(it)
    }

    suspend fun createPictureDetectTask(
        token: String,
        imageUrls: List<String>,
        signKey: String?, context: Context
    ) = runCatching {
        // 获取当前时间戳（单位：秒）
        val timestamp: Long = System.currentTimeMillis() / 1000
        val sign: String = CacheUtils.hash(signKey + timestamp)

        val paramsObject = JSONObject()
        val imageUrlsArray = JSONArray()
        imageUrls.forEach {
            imageUrlsArray.put(it)
        }
        try {
            paramsObject.put("imageUrls", imageUrlsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "createPictureDetectTask paramsObject :${paramsObject}")
        val body =
            RequestBody.create(
                MediaType.parse("application/json"),
                paramsObject.toString()
            )

        service.createPictureDetectTask(
            token,
            timestamp.toString(),
            context.packageName,
            appVersion.toString(),
            appId,
            sign,
            true,
            body
        )
    }.onSuccess {
        Log.d(TAG, "createPictureDetectTask onResponse : $it,body:${it.body()}")
        ((listener as AiPhotoCallback?)?.onStringResponse(it))

    }.onFailure {
        Log.d(TAG, "createPictureDetectTask onFailure : $it")
        (listener as AiPhotoCallback?)?.onCustomModelFailure(it)
    }

    companion object {
        private const val TAG = "AiPhotoServer"
    }

}
