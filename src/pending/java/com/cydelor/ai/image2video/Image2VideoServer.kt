package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.AiService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import ib.CacheUtils

class Image2VideoServer(
    private val service: AiService,
    private val appId: Int,
    private val appKey: String
) : AiFaceServer() {
    private suspend fun requestCancelText2VideoTask(
        origin: String,
        taskId: String,
        accessToken: String,
        baseContext: Context
    ) {
        // Any exception thrown in this block, including one from the service call, reaches
        // onFailure rather than the caller.
        runCatching {
            // Seconds, not milliseconds: the same value is signed and sent as the timestamp
            // header, so both must come from this one read, e.g. 1234567 ms gives "1234".
            val currentTIme = System.currentTimeMillis() / 1000
            // The signed text is origin followed by the seconds value, e.g. origin "abc" at 1234 s
            // signs "abc1234".
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            // A JSONException here only logs, so the request is still sent with whatever fields
            // were added before it.
            try {
                paramsObject.put("taskId", taskId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "cancelText2VideoTask paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.cancelText2VideoTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelText2VideoTask onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onCancelText2VideoTaskSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelText2VideoTask onFailure : $t")
            (c() as AiTaskListener?)?.onCancelText2VideoTaskFailure(t)
        }
    }

    private suspend fun requestCancelVideoHdTask(
        origin: String,
        taskId: String,
        accessToken: String,
        baseContext: Context
    ) {
        // Same flow as the text-to-video cancel, but against the HD cancel endpoint and callbacks.
        runCatching {
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            try {
                paramsObject.put("taskId", taskId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "cancelVideoHdTask paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.cancelVideoHdTask(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "cancelVideoHdTask onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onCancelVideoHdTaskSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "cancelVideoHdTask onFailure : $t")
            (c() as AiTaskListener?)?.onCancelVideoHdTaskFailure(t)
        }
    }

    /**
     * Builds the image-to-video create request; the result or error goes only to the listener
     * callbacks, never returned.
     */
    private suspend fun requestAiPhoto(
        origin: String,
        poseSequenceId: String,
        imageKey: String,
        level: Int,
        deviceToken: String,
        videoRatio: String,
        specialPic: Boolean,
        audioKey: String?,
        ifTest: Boolean,
        accessToken: String,
        baseContext: Context
    ) {
        runCatching {
            val startStamp = System.currentTimeMillis()
            val currentTIme = System.currentTimeMillis() / 1000
            val sign = CacheUtils.generateSign(origin + currentTIme)

            val paramsObject = JSONObject()
            // A failing put stops the remaining puts, so fields after it are left out of the body.
            try {
                paramsObject.put("poseSequenceId", poseSequenceId)
                paramsObject.put("imageKey", imageKey)
                paramsObject.put("level", level)
                paramsObject.put("deviceToken", deviceToken)
                paramsObject.put("videoRatio", videoRatio)
                paramsObject.put("specialPic", specialPic)
                // audioKey is omitted entirely when null or empty, never sent as an empty value.
                if (!audioKey.isNullOrEmpty())
                  paramsObject.put("audioKey", audioKey)
                // ifTest is only ever sent as true; false is expressed by leaving the key out.
                if (ifTest)
                  paramsObject.put("ifTest", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Log.d(TAG, "requestAiPhoto paramsObject :$paramsObject")

            val body =
                RequestBody.create(MediaType.parse("application/json"), paramsObject.toString())
            service.createImage2Video(
                accessToken,
                currentTIme.toString(), baseContext.packageName, appId.toString(), appKey,
                sign,
                true,
                body
            )
        }.onSuccess { body1 ->
            Log.d(TAG, "requestAiPhoto onResponse : $body1,body:${body1.body()}")
            (c() as AiTaskListener?)?.onRequestAiPhotoSuccess(body1)
        }.onFailure { t ->
            Log.d(TAG, "requestAiPhoto onFailure : $t")
            (c() as AiTaskListener?)?.onRequestAiPhotoFailure(t)
        }
    }

    companion object {
        private const val TAG = "Image2VideoServer"
    }
}
