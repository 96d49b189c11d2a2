/*
 * Lazily builds and caches one network client per AI face workload, so every caller of a given
 * property shares the same instance for the app's lifetime. Each getter checks its private backing
 * field, builds the client on first access with a 30-second connect timeout and a 300-second
 * download or read timeout, stores it and returns it. The BaseAiClient getters differ mainly in
 * their maximum concurrency, and all but the cpi one attach a FaceCutInterceptor so input images
 * go through face cropping. The Context shared by all builders comes from AppContextHolder, or
 * from setAppContext when that is called.
 */
package com.cydelor.base.view.aiface

import android.annotation.SuppressLint
import android.content.Context
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.facedriven.FaceDrivenClient
import com.cydelor.ai.facefusion.FaceFusionClient
import com.cydelor.ai.facefusion.photoswap.TencentPhotoFaceSwapClient
import com.cydelor.ai.tencent.TencentFaceDrivenClient
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.AppContextHolder
import java.util.concurrent.TimeUnit

/**
 * FaceFusion 客户端都由此类提供
 */
@SuppressLint("StaticFieldLeak")
object AiFaceClientProvider {
    private var tencentDrivenClient: TencentFaceDrivenClient? = null
    private var photoSwapClient: TencentPhotoFaceSwapClient? = null
    private var drivenClient: FaceDrivenClient? = null
    private var fusionClient: FaceFusionClient? = null
    /**
     * The last five getters use this value as it stands, so a null here throws
     * NullPointerException when they first build a client.
     */
    private var appContext: Context? = AppContextHolder.getApplication()
    private var fastClient: BaseAiClient? = null
    private var batchClient: BaseAiClient? = null
    private var defaultClient: BaseAiClient? = null
    private var interceptorClient: BaseAiClient? = null // 带人脸裁剪编辑的算力
    private var cpiClient: BaseAiClient? = null

    /**
     * Keeps only the application context, so the object never holds an Activity; the first four
     * getters overwrite it from AppContextHolder whenever they build, replacing whatever was set
     * here.
     */
    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * 快速客户端，业务场景使用
     */
    val fastFaceFusionClient: BaseAiClient
        get() {
            // Built once; later calls return the cached instance, so a change to
            // ServerRequestManager.networkHost after the first call is not picked up.
            if (fastClient == null) {
                // Refreshes the shared context from AppContextHolder, which also changes the
                // context seen by any getter that builds afterwards.
                appContext = AppContextHolder.getApplication()
                val factor =
                    BaseAiClient.Builder(appContext!!, ServerRequestManager.networkHost)
                // The chain ends at setMaxConcurrency, whose result is stored as the client; here
                // it allows 7 concurrent requests.
                fastClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .setMaxConcurrency(7)
            }
            return fastClient!!
        }

    /**
     * 通用客户端，首页批量算力使用
     */
    val fastFaceFusionBatchClient: BaseAiClient
        get() {
            if (batchClient == null) {
                appContext = AppContextHolder.getApplication()
                val factor =
                    BaseAiClient.Builder(appContext!!, ServerRequestManager.networkHost)
                // Same setup as fastFaceFusionClient, differing only in allowing 12 concurrent
                // requests.
                batchClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .setMaxConcurrency(12)
            }
            return batchClient!!
        }

    /**
     * 通用客户端Facefusion接口使用，限制2个并发
     */
    val faceFusionClient: BaseAiClient
        get() {
            if (defaultClient == null) {
                appContext = AppContextHolder.getApplication()
                val factor =
                    BaseAiClient.Builder(appContext!!, ServerRequestManager.networkHost)
                // Same setup again, with a cap of 2 concurrent requests.
                defaultClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .setMaxConcurrency(2) // 默认限制2个并发
            }
            return defaultClient!!
        }

    /**
     * 带人脸裁剪拦截器的算力客户端
     */
    val facedInterceptorClient: BaseAiClient
        get() {
            if (interceptorClient == null) {
                appContext = AppContextHolder.getApplication()
                val factor =
                    BaseAiClient.Builder(appContext!!, ServerRequestManager.networkHost)
                // Cap of 8; otherwise identical to the three getters above.
                interceptorClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .setMaxConcurrency(8) // 限制8个并发
            }
            return interceptorClient!!
        }

    /**
     * FaceDriven算力客户端，单独的client
     */
    val faceDrivenClient: FaceDrivenClient
        get() {
            if (drivenClient == null) {
                // Unlike the BaseAiClient getters, this uses the cached appContext without
                // refreshing it, targets faceApiBaseUrl, sets a read timeout rather than a
                // download timeout, adds no interceptor and finishes with build().
                val factor =
                    FaceDrivenClient.Builder(appContext!!, ServerRequestManager.faceApiBaseUrl)
                drivenClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setReadTimeout(300L, TimeUnit.SECONDS).build()
            }
            return drivenClient!!
        }

    /**
     * FaceFusion算力客户端
     */
    val faceFusionV2Client: FaceFusionClient
        get() {
            if (fusionClient == null) {
                // Targets faceApiHost with the cached appContext and crops faces through
                // FaceCutInterceptor like the BaseAiClient getters.
                val factor =
                    FaceFusionClient.Builder(appContext!!, ServerRequestManager.faceApiHost)
                fusionClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .build()
            }
            return fusionClient!!
        }

    /**
     * 腾讯AI换脸场景使用Client
     */
    val tencentSwapClient: TencentPhotoFaceSwapClient
        get() {
            if (photoSwapClient == null) {
                // Shares faceApiHost, the timeouts and the interceptor setup with
                // faceFusionV2Client, but is a separate cached instance.
                val factor = TencentPhotoFaceSwapClient.Builder(
                    appContext!!,
                    ServerRequestManager.faceApiHost
                )
                photoSwapClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .addInterceptor(FaceCutInterceptor(appContext!!))
                    .build()
            }
            return photoSwapClient!!
        }

    /**
     * 腾讯AI面部驱动场景使用Client
     */
    val tencentFaceDrivenClient: TencentFaceDrivenClient
        get() {
            if (tencentDrivenClient == null) {
                // Targets cpiHost with a read timeout and no interceptor, mirroring
                // faceDrivenClient.
                val factor = TencentFaceDrivenClient.Builder(
                    appContext!!,
                    ServerRequestManager.cpiHost
                )
                tencentDrivenClient = factor.setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setReadTimeout(300L, TimeUnit.SECONDS).build()
            }
            return tencentDrivenClient!!
        }

    /**
     * cpi算力客户端
     */
    val cpiFaceFusionClient: BaseAiClient
        get() {
            if(cpiClient == null) {
                // The host is a fixed string resolved through LocalHostConfig instead of being
                // read from ServerRequestManager; this is the only BaseAiClient here without
                // FaceCutInterceptor, so it skips the face-cropping step, and it allows 4
                // concurrent requests.
                cpiClient = BaseAiClient.Builder(
                    appContext!!,
                    LocalHostConfig.resolve("https://cpi.example")
                )
                    .setConnectTimeout(30L, TimeUnit.SECONDS)
                    .setDownloadTimeout(300L, TimeUnit.SECONDS)
                    .setMaxConcurrency(4)
            }
            return cpiClient!!
        }
}
