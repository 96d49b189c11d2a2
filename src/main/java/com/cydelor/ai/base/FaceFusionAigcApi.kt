/*
 * Declares the suspend HTTP calls a Retrofit client makes to start, poll and cancel AI generation
 * jobs: image-to-video, emotion video, live portrait, baby prediction, face swap, inpainting,
 * sticker (face key) sets, AI photo models, custom video templates, AI style, picture detection,
 * video HD and text-to-video. Most features come as a create call followed by query calls against
 * the same response type, plus a cancel call with its own cancel response. For example,
 * image2video, beatImage2Video, text2Video and video HD all use DanceVideoResponse for create and
 * query and CancelDanceVideoResponse for cancel. Every call takes the same six header strings and
 * the ifWise query flag. All but the pose sequence lookup POST a RequestBody built by the caller.
 */
package com.cydelor.ai.base

import com.cydelor.ai.aigc.AIGCResult
import com.cydelor.ai.babypredictV2.AIGCBabyPredictResult
import com.cydelor.ai.emoVideo.CreateTaskResponse
import com.cydelor.ai.image2video.CancelDanceVideoResponse
import com.cydelor.ai.image2video.DanceVideoResponse
import com.cydelor.ai.image2video.PoseSequenceResultResponse
import com.cydelor.ai.inpaint.AIGCMaskResult
import com.cydelor.ai.inpaintcleaner.InpaintCleanerResult
import com.cydelor.ai.liveportrait.LivePortraitResponse
import com.cydelor.ai.photo.AiPhotoResult
import com.cydelor.ai.photo.CancelResponse
import com.cydelor.ai.photo.CreateModelResult
import com.cydelor.ai.photo.CreateModelResultList
import com.cydelor.ai.photo.CustomModelResponse
import com.cydelor.ai.photo.FaceKeyResultBean
import com.cydelor.ai.photo.FaceKeyTaskBean
import com.cydelor.ai.photo.PictureDetectResponse
import com.cydelor.ai.photo.StringResponse
import com.cydelor.ai.photov2.FaceKeyResultBeanV2
import com.cydelor.ai.swapface.AIGCSwapFaceResult

import okhttp3.RequestBody

import retrofit2.Response

import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.GET
import retrofit2.http.Body

/**
 * Retrofit builds the implementation, so each call suspends until a response or a failure arrives.
 * A non-2xx status does not throw; it returns a Response whose isSuccessful is false, so callers
 * must check it before reading body(). Transport failures throw instead. A null header argument
 * drops that header from the request. Paths starting with "/" resolve from the host root and
 * ignore any path in the base URL; the video HD and text2Video paths have no leading slash and
 * resolve under the base URL's path. With the Content-Type header annotation, that type overrides
 * the RequestBody's own media type; methods without it send the body's type.
 */
interface FaceFusionAigcApi: BaseService {

    /**
     * 图生视频创建任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2video/createTask")
    suspend fun createImage2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>


    /**
     * 图生视频查询任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2video/queryTask")
    suspend fun queryImage2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 取消图生视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCancel")
    suspend fun cancelImage2Video(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CancelDanceVideoResponse>

    /**
     * 图生视频检测图片
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoDetect")
    suspend fun detectImage2VideoPicture(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.image2video.PictureDetectResponse>


    /**
     * 创建图生视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCreate")
    suspend fun createImage2Video(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 创建图生视频任务 V2
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCreateV2")
    suspend fun createImage2VideoV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 创建图生视频任务 V3
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCreateV3")
    suspend fun createImage2VideoV3(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 查询图生视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoQuery")
    suspend fun queryImage2Video(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 创建 Emo 视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/emoVideoCreate")
    suspend fun createEmoVideo(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CreateTaskResponse>

    /**
     * 查询 Emo 视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/emoVideoQuery")
    suspend fun queryEmoVideo(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CreateTaskResponse>

    /**
     * 取消 Emo 视频任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/emoVideoCancel")
    suspend fun cancelEmoVideo(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.emoVideo.CancelDanceVideoResponse>

    /**
     * emo 视频检测图片
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/emoImageDetect")
    suspend fun detectEmoImage(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.emoVideo.PictureDetectResponse>


    /**
     * 创建Live Portrait任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/livePortraitCreate")
    suspend fun createLivePortrait(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<LivePortraitResponse>

    /**
     * 查询Live Portrait任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/livePortraitQuery")
    suspend fun queryLivePortrait(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<LivePortraitResponse>

    /**
     * 创建宝宝预测
     */
    @POST("/algo/v1/faceFusion/aigc/babyPredictCreate")
    suspend fun createBabyPredict(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.babypredict.AIGCBabyPredictResult>

    /**
     * 创建宝宝预测V2
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/babyPredictCreateV2")
    suspend fun createBabyPredictV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCBabyPredictResult>

    /**
     * 查询宝宝预测结果
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/babyPredictQuery")
    suspend fun queryBabyPredict(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.babypredict.AIGCBabyPredictResult>

    /**
     * 查询宝宝预测V2结果
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/babyPredictQueryV2")
    suspend fun queryBabyPredictV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCBabyPredictResult>

    /**
     * 创建ai customize 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createAiCustomizeTask")
    suspend fun createAiCustomizeTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCResult>

    /**
     * 查询ai customize 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryAiCustomizeTask")
    suspend fun queryAiCustomizeTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCResult>

    /**
     * 取消ai customize 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/cancelAiCustomizeTask")
    suspend fun cancelAiCustomizeTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.aigc.CancelResponse>

    /**
     * 创建Beat Image To Video任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/beatImage2Video/createNormalTask")
    suspend fun createBeatImage2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 查询Beat Image To Video任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/beatImage2Video/queryTask")
    suspend fun queryBeatImage2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 取消Beat Image To Video任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/beatImage2Video/cancelTask")
    suspend fun cancelBeatImage2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CancelDanceVideoResponse>

    /**
     * 创建换脸任务
     */
    @POST("/algo/v1/faceFusion/aigc/createSwapFace")
    suspend fun createSwapFace(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCSwapFaceResult>

    /**
     * 创建 Inpaint Anything 任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createInpaintAnything")
    suspend fun createInpaintAnything(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCMaskResult>

    /**
     * 创建 Inpaint Cleaner 任务
     */
    @POST("/algo/v1/faceFusion/aigc/createInpaintCleaner")
    suspend fun createInpaintCleaner(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<InpaintCleanerResult>

    /**
     * 创建表情包的任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createFaceKeyTask")
    suspend fun createFaceKeyTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<FaceKeyTaskBean>

    /**
     * 创建表情包的任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createFaceKeyTaskV2")
    suspend fun createFaceKeyTaskV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<FaceKeyTaskBean>


    /**
     * 查询表情包的结果
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryFaceKeyTask")
    suspend fun queryFaceKeyTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<FaceKeyResultBean?>

    /**
     * 查询表情包V2的结果
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryFaceKeyTaskV2")
    suspend fun queryFaceKeyTaskV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<FaceKeyResultBeanV2>


    /**
     * 创建ai photo 模型
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createAiPhotoModel")
    suspend fun createAiPhotoModel(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CreateModelResult>

    /**
     * 创建ai photo 模型 V2
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createAiPhotoModelV2")
    suspend fun createAiPhotoModelV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CreateModelResult>

    /**
     * 创建ai photo 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createAiPhotoTask")
    suspend fun createAiPhotoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AiPhotoResult>
    /**
     * 创建ai photo 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createAiPhotoTaskV2")
    suspend fun createAiPhotoTaskV2(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AiPhotoResult>
    /**
     * 查询ai photo 模型
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryAiPhotoModels")
    suspend fun queryAiPhotoModels(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CreateModelResultList>
    /**
     * 查询ai photo 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryAiPhotoTask")
    suspend fun queryAiPhotoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AiPhotoResult>


    /**
     * 自定义图生视频模板创建
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCustomer/createTemplate")
    suspend fun createCustomModelTemplate(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CustomModelResponse>

    /**
     * 自定义图生视频模板查询
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCustomer/queryTemplate")
    suspend fun queryCustomModelTemplate(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CustomModelResponse>

    /**
     * 自定义图生视频模板取消
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2VideoCustomer/cancelTemplate")
    suspend fun cancelCustomModelTemplate(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CancelResponse>


    /**
     * 创建ai style 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/createAiStyleTask")
    suspend fun createAiStyleTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCResult>

    /**
     * 创建 image2image ai style 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/image2image/createAiStyleTask")
    suspend fun createAiStyleImageTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCResult>


    /**
     * 查询ai style 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/queryAiStyleTask")
    suspend fun queryAiStyleTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<AIGCResult>


    /**
     * 取消ai style 合成任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/cancelAiStyleTask")
    suspend fun cancelAiStyleTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.aigc.CancelResponse>

    /**
     * 图片检测任务
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/createPictureDetectTask")
    suspend fun createPictureDetectTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<StringResponse>

    /**
     * 查询图片检测结果
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/queryPictureDetectTask")
    suspend fun queryPictureDetectTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<PictureDetectResponse>
    /**
     * 获取人脸信息
     */
    @Headers("Content-Type: application/json")
    @POST("/algo/v1/faceFusion/aigc/getFaceInfo")
    suspend fun getFaceInfo(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<com.cydelor.ai.makeupTask.PictureDetectResponse>


    /**
     * 给url 重新创建任务
     */
    @POST("/algo/v1/faceFusion/aigc/createVideoHdTaskVidu")
    suspend fun createViduVideoHdTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 给url 重新创建任务
     */
    @POST("algo/v1/faceFusion/aigc/createVideoHdTask")
    suspend fun createVideoHdTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 给url 查询任务结果
     */
    @POST("algo/v1/faceFusion/aigc/queryVideoHdTask")
    suspend fun queryVideoHdTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 取消ai video hd 合成任务
     */
    @POST("algo/v1/faceFusion/aigc/cancelVideoHdTask")
    suspend fun cancelVideoHdTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CancelDanceVideoResponse>

    /**
     * 查询 text To Video 任务
     */
    @POST("algo/v1/faceFusion/aigc/text2Video/queryTask")
    suspend fun queryText2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 创建 text To Video 任务
     */
    @POST("algo/v1/faceFusion/aigc/text2Video/createTask")
    suspend fun createText2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<DanceVideoResponse>

    /**
     * 取消 text To Video 任务
     */
    @POST("algo/v1/faceFusion/aigc/text2Video/cancelTask")
    suspend fun cancelText2VideoTask(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
        @Body params: RequestBody
    ): Response<CancelDanceVideoResponse>


    /**
     * 获取所有 pose sequence id
     */
    @GET("/algo/v1/faceFusion/aigc/getAllPoseSequenceId")
    @Headers("Content-Type: application/json")
    suspend fun getAllPoseSequenceIds(
        @Header("userid") userid: String?,
        @Header("timeStamp") timeStamp: String?,
        @Header("cp") cp: String?,
        @Header("version") version: String?,
        @Header("platform") platform: String?,
        @Header("sign") sign: String?,
        @Query("ifWise") ifWise: Boolean,
    ): Response<PoseSequenceResultResponse>

}
