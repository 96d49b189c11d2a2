package com.cydelor.ai.photov2

import android.content.Context
import com.cydelor.ai.base.BaseModel.UploadImageResponse
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import okhttp3.MultipartBody

// The AI photo model requests under the names and argument orders the AI photo task calls them by.
/** Creates the model (lora) from [imageUrls]: the request's task id goes as its face image, the template as its gender. */
fun AiPhotoServer.requestAiPhoto(
    context: Context, userid: String?, taskId: String?, imageUrls: List<String>, level: Int,
    templateId: String?, signKey: String, token: String?,
) = createAiPhotoModel(context, userid, signKey, imageUrls, level, token, taskId ?: "", templateId ?: "")

fun AiPhotoServer.queryResult(context: Context, userid: String?, loraId: String, signKey: String?) =
    queryAiPhotoModels(context, userid, loraId, signKey)

// The answers' code, data and message under their getter names.
fun UploadImageResponse.getC() = c
fun UploadImageResponse.getD() = d
fun UploadImageResponse.getM() = m
fun CreateModelResult.getC() = c
fun CreateModelResult.getD() = d
fun CreateModelResult.getM() = m
fun CreateModelResultList.getC() = c
fun CreateModelResultList.getD() = d
fun CreateModelResultList.getM() = m

// The picture check requests under the names the picture detect task calls them by.
fun AiPhotoServer.setListener(callback: AiPhotoCallback?) = registerCallback(callback)

fun AiPhotoServer.uploadImages(context: Context, userid: String?, signKey: String?, files: List<MultipartBody.Part>) =
    uploadFaceImage(context, userid, signKey, files)

fun AiPhotoServer.createAigcTask(context: Context, userid: String?, signKey: String?, imageUrls: List<String>, level: Int) =
    createPictureDetectTask(context, userid, signKey, imageUrls, level)

fun AiPhotoServer.queryPictureDetect(context: Context, userid: String?, jobId: String, signKey: String?) =
    queryPictureDetectTask(context, userid, jobId, signKey)
