/*
 * Creates an HD video job for a local video: reads the file's MD5 and size, signs the current time
 * in seconds, builds the JSON body and posts it with the signing headers. The Retrofit Response,
 * whatever its HTTP code, goes to requestHdTaskSuccess; any exception thrown on the way goes to
 * requestHdTaskFailure.
 */
package com.cydelor.ai.image2video

import android.content.Context
import android.util.Log
import com.cydelor.ai.util.FileUtils
import ib.CacheUtils
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

suspend fun Image2VideoServer.requestVideoHdTask(
    videoLocalPath: String,
    secretKey: String?,
    videoUrl: String,
    fileTime: Int,
    width: Int,
    height: Int,
    level: Int,
    deviceToken: String?,
    ifTest: Boolean,
    paramMap: HashMap<String, String>?,
    host: String?,
    context: Context
) {
    runCatching {
        // These reads run inside runCatching, so anything they throw ends in requestHdTaskFailure
        // and no request is sent.
        val fileMd5 = CacheUtils.getFileMD5s(File(videoLocalPath))
        val fileSize = FileUtils.getFileSize(videoLocalPath)
        // The request is signed with the secret key followed by the current time in seconds.
        val timestamp = System.currentTimeMillis() / 1000
        // String?.plus writes a null secretKey as the text null, so a sign is still computed and
        // sent.
        var sign = secretKey + timestamp
        sign = CacheUtils.getMD5String(sign)
        val json = JSONObject()
        try {
            json.put("videoUrl", videoUrl)
            json.put("fileMd5", fileMd5)
            json.put("fileSize", fileSize)
            json.put("fileTime", fileTime)
            json.put("width", width)
            json.put("height", height)
            json.put("level", level)
            json.put("deviceToken", deviceToken)
            if (ifTest) {
                json.put("ifTest", true)
            }
            // Extra fields are put last and replace fixed ones of the same key: a "level" of "3"
            // turns the number level into the string "3".
            paramMap?.forEach { (key, value) ->
                json.put(key, value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("Image2VideoServer", "createVideoHdTask paramsObject :$json")
        service.createVideoHdTask(
            host,
            timestamp.toString(),
            context.packageName,
            appId.toString(),
            appKey,
            sign,
            true,
            json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        )
    }.onSuccess { response ->
        Log.d(
            "Image2VideoServer",
            "createVideoHdTask onResponse : $response,body:${response.body()}"
        )
        (mCallback as AiTaskListener?)?.requestHdTaskSuccess(response)
    }.onFailure { t ->
        Log.d("Image2VideoServer", "createVideoHdTask onFailure : $t")
        (mCallback as AiTaskListener?)?.requestHdTaskFailure(t)
    }
}
