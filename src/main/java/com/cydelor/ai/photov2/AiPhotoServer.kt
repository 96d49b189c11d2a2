/*
 * Sends signed AI photo and face requests through a FaceFusionAigcApi and hands each outcome to a
 * registered AiPhotoCallback. Every request method follows the same path. It launches a coroutine
 * on scope, takes the current time in whole seconds and signs the key joined with that time. It
 * then builds a JSON body from its arguments and passes the body, with user, package, timestamp
 * and signature, to one service method. The build-and-call steps run inside runCatching, so a
 * thrown exception reaches that method's failure callback and a returned response its success
 * callback, and nothing is delivered while mCallback is null.
 */
package com.cydelor.ai.photov2

import android.content.Context
import android.util.Log
import com.cydelor.ai.base.AiFaceServer
import com.cydelor.ai.base.FaceFusionAigcApi
import ib.CacheUtils
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The mContext and mService values are also handed to AiFaceServer; each request reads the package
 * name from its own context argument, not from mContext.
 */
class AiPhotoServer(private val mContext: Context, private val mService: FaceFusionAigcApi) :
    AiFaceServer(mContext, mService) {

    /**
     * Starts model creation from image URLs plus a level, a roopImage, a device token and a
     * gender, then returns at once; the outcome arrives later at onCreateModelResponse or
     * onCreateModelFailure.
     */
    fun createAiPhotoModel(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        level: Int,
        token: String?,
        roopImage: String,
        gender: String
    ) {
        // Every handler casts mCallback to AiPhotoCallback?, so it must hold null or that type;
        // registerCallback only ever stores that type.
        scope.launch {
            runCatching {
                System.currentTimeMillis()
                // Integer division drops the milliseconds, so 1234999 ms becomes 1234 s. The same
                // value is signed and sent as the timestamp string, so the two always agree.
                val timestampSeconds = System.currentTimeMillis() / 1000
                // The signed text is the key followed directly by the seconds, so key "k" at 1234
                // gives "k1234". A null key becomes the text "null" through Kotlin's nullable
                // String plus.
                val sign = CacheUtils.sign(signkey + timestampSeconds)
                val paramsObject = JSONObject()
                val imageArray = JSONArray()
                // A JSONException is only printed, so the request still goes out with whatever
                // keys were set before it.
                try {
                    // An empty imageUrls list still produces an empty JSON array, which is sent
                    // under imageUrls.
                    for (url in imageUrls) {
                        imageArray.put(url)
                    }
                    paramsObject.put("level", level)
                    paramsObject.put("imageUrls", imageArray)
                    paramsObject.put("roopImage", roopImage)
                    // org.json removes a key when put is given a null value, so a null token
                    // leaves deviceToken out of the body rather than sending JSON null.
                    paramsObject.put("deviceToken", token)
                    paramsObject.put("gender", gender)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :${paramsObject}")
                // The serialized JSON text becomes the request body, tagged with the
                // application/json media type.
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                // onSuccess logs whatever this call returns, along with its body(), and passes it
                // on unchanged, so checking status and content is left to the callback.
                mService.createAiPhotoModelV2(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhoto onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onCreateModelResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "requestAiPhoto onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onCreateModelFailure(error)
            }
        }
    }

    /**
     * Starts a generation task for a loraId using image URLs and a free-form params map; the
     * response goes to onAiPhotoResult and a thrown error to onAiPhotoFailure.
     */
    fun createAiPhotoTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        level: Int,
        loraId: String,
        params: java.util.HashMap<String, String>,
        token: String?
    ) {
        scope.launch {
            runCatching {
                System.currentTimeMillis()
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + timestampSeconds)
                val paramsObject = JSONObject()
                val imageArray = JSONArray()
                for (url in imageUrls) {
                    imageArray.put(url)
                }
                // Caller entries are copied first and the fixed keys afterwards, so the fixed
                // values win. For example, params holding loraId "a" with a loraId argument of "b"
                // sends "b".
                if (params.size > 0) {
                    try {
                        for ((key, value) in params) {
                            paramsObject.put(key, value)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // As with put on any null value, a null token leaves the token key out of the
                // body.
                try {
                    paramsObject.put("token", token)
                    paramsObject.put("loraId", loraId)
                    paramsObject.put("imageUrls", imageArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhoto paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.createAiPhotoTaskV2(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhoto onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onAiPhotoResult(response)
            }.onFailure { error ->
                Log.d(TAG, "requestAiPhoto onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onAiPhotoFailure(error)
            }
        }
    }

    /**
     * Starts a picture detection task whose body carries the imageUrls array; the response goes to
     * onStringResponse and a thrown error to onFaceKeyTaskFailure.
     */
    fun createPictureDetectTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        detecType: Int
    ) {
        scope.launch {
            runCatching {
                System.currentTimeMillis()
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + timestampSeconds)
                val paramsObject = JSONObject()
                val imageArray = JSONArray()
                for (url in imageUrls) {
                    imageArray.put(url)
                }
                try {
                    paramsObject.put("imageUrls", imageArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "createPictureDetectTask paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.createPictureDetectTask(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "createPictureDetectTask onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onStringResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "createPictureDetectTask onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onFaceKeyTaskFailure(error)
            }
        }
    }

    /**
     * Requests face information for the image URLs; here signKey is the last parameter, unlike the
     * create methods. The response goes to onPictureDetectResponse and a failure to
     * onAiPhotoResultFailure.
     */
    fun getFaceInfo(
        context: Context,
        userid: String?,
        imageUrls: List<String>,
        signKey: String?
    ) {
        scope.launch {
            runCatching {
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestampSeconds)
                val paramsObject = JSONObject()
                val imageArray = JSONArray()
                // The URL loop sits inside the try, so if it throws, imageUrls is never put and
                // the body is sent as an empty object.
                try {
                    for (url in imageUrls) {
                        imageArray.put(url)
                    }
                    paramsObject.put("imageUrls", imageArray)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "getFaceInfo paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.getFaceInfo(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhotoResult onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onPictureDetectResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "requestAiPhotoResult onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onAiPhotoResultFailure(error)
            }
        }
    }

    /**
     * Queries models for one identifier, sent under the key loraId even though the parameter is
     * called jobId; the result goes to onQueryResult and a failure to onQueryFailure.
     */
    fun queryAiPhotoModels(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            runCatching {
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestampSeconds)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("loraId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhotoResult paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.queryAiPhotoModels(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhotoResult onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onQueryResult(response)
            }.onFailure { error ->
                Log.d(TAG, "requestAiPhotoResult onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onQueryFailure(error)
            }
        }
    }

    /**
     * Polls a generation task with the identifier under the key jobId. Results reach
     * onAiPhotoResultFetched and failures onAiPhotoResultFailure, a failure callback shared with
     * getFaceInfo.
     */
    fun queryAiPhotoTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            runCatching {
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestampSeconds)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("jobId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestAiPhotoResult paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.queryAiPhotoTask(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestAiPhotoResult onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onAiPhotoResultFetched(response)
            }.onFailure { error ->
                Log.d(TAG, "requestAiPhotoResult onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onAiPhotoResultFailure(error)
            }
        }
    }

    /**
     * Polls a face key task, sending the jobId argument as taskId; the response goes to
     * onFaceKeyResultResponse and a failure to onPhotoDetectFailure.
     */
    fun queryFaceKeyTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            runCatching {
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestampSeconds)
                val paramsObject = JSONObject()
                try {
                    paramsObject.put("taskId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestFaceKeyResult paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.queryFaceKeyTaskV2(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestFaceKeyResult onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onFaceKeyResultResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "requestFaceKeyResult onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onPhotoDetectFailure(error)
            }
        }
    }

    /**
     * The result is delivered to onPhotoDetectResponse, and a failure goes to onQueryFailure (a poll failure).
     */
    fun queryPictureDetectTask(
        context: Context,
        userid: String?,
        jobId: String,
        signKey: String?
    ) {
        scope.launch {
            runCatching {
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signKey + timestampSeconds)
                val paramsObject = JSONObject()
                try {
                    // As in queryFaceKeyTask, the identifier travels under taskId; only the
                    // service method and callbacks differ.
                    paramsObject.put("taskId", jobId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "queryPictureDetectTask paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.queryPictureDetectTask(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "queryPictureDetectTask onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onPhotoDetectResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "queryPictureDetectTask onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onQueryFailure(error)
            }
        }
    }

    /**
     * Starts a face key task; the URLs go under the key images, not imageUrls, and the optional
     * data map adds extra top-level fields. The response goes to onFaceKeyTaskResponse and a
     * failure to onFaceKeyResultFailure.
     */
    fun requestFaceKeyTask(
        context: Context,
        userid: String?,
        signkey: String?,
        imageUrls: List<String>,
        data: java.util.HashMap<String, String>?
    ) {
        scope.launch {
            runCatching {
                System.currentTimeMillis()
                val timestampSeconds = System.currentTimeMillis() / 1000
                val sign = CacheUtils.sign(signkey + timestampSeconds)
                val paramsObject = JSONObject()
                val imageArray = JSONArray()
                try {
                    for (url in imageUrls) {
                        imageArray.put(url)
                    }
                    paramsObject.put("images", imageArray)
                    // Null or empty data adds nothing. Entries are put after images, so a data key
                    // named images replaces the URL array with its string value. The inner catch
                    // keeps images in the body if copying an entry fails.
                    if (data != null && data.size > 0) {
                        try {
                            for ((key, value) in data) {
                                paramsObject.put(key, value)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d(TAG, "requestFaceKeyTask paramsObject :${paramsObject}")
                val body =
                    paramsObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                mService.createFaceKeyTaskV2(
                    userid,
                    timestampSeconds.toString(),
                    context.packageName,
                    id.toString(),
                    FaceFusionVersion,
                    sign,
                    ifWise = true,
                    params = body
                )
            }.onSuccess { response ->
                Log.d(TAG, "requestFaceKeyTask onResponse : ${response},body:${response.body()}")
                (mCallback as AiPhotoCallback?)?.onFaceKeyTaskResponse(response)
            }.onFailure { error ->
                Log.d(TAG, "requestFaceKeyTask onFailure : ${error}")
                (mCallback as AiPhotoCallback?)?.onFaceKeyResultFailure(error)
            }
        }
    }

    /**
     * Replaces any earlier callback, and passing null stops delivery. mCallback is read only when
     * a request completes, so a request still in flight reports to whichever callback is set at
     * that moment.
     */
    fun registerCallback(callback: AiPhotoCallback?) {
        mCallback = callback
    }

    /**
     * TAG prefixes every debug log here, and those logs include each full request body and
     * response.
     */
    companion object {
        private const val TAG = "AiPhotoServer"
    }
}
