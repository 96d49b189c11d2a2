package com.calnonex.component.melleza.maneger

import android.content.Context
import com.calnonex.component.base.ComponentBaseConfig
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.tencent.FaceDrivenService
import com.cydelor.ai.tencent.TencentFaceDrivenTask
import java.util.concurrent.ConcurrentHashMap

// Waits with TencentFaceDriverEditInterface for part 8's TencentFaceDrivenTask.
private var faceDrivenClient: TencentFaceDrivenClient? = null

fun AiTaskManager.getTencentFaceDrivenClient(): TencentFaceDrivenClient =
    faceDrivenClient ?: TencentFaceDrivenClient(context(), ComponentBaseConfig.tencentFaceDriverHost).also { faceDrivenClient = it }

/** The Tencent face driving tasks, by project, model and template. */
class TencentFaceDrivenClient(private val context: Context, private val host: String) {
    private val tasks = ConcurrentHashMap<String, TencentFaceDrivenTask>()
    private val service by lazy { FaceDrivenService.create(host) }

    fun findTask(projectId: String, modId: String, templateId: String): TencentFaceDrivenTask? = tasks["${projectId}_${modId}_$templateId"]

    fun createTask(
        projectId: String, modId: String, templateId: String, autoDownload: Boolean,
        signKey: String?, saveDir: String?, needZip: Boolean, userId: String?
    ): TencentFaceDrivenTask = TencentFaceDrivenTask(context).also {
        it.signKey = signKey
        it.userId = userId
        it.setup(service, projectId, modId, templateId, autoDownload, Downloader(60_000L, 300_000L), saveDir, !needZip)
        tasks["${projectId}_${modId}_$templateId"] = it
    }
}

