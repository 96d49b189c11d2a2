package com.calnonex.component.melleza.maneger

import android.content.Context
import com.calnonex.component.base.ComponentBaseConfig
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.base.TaskParam
import com.cydelor.ai.downloader.Downloader
import com.cydelor.ai.facefusion.FaceFusionClient
import com.cydelor.ai.liveportrait.LivePortraitClient
import com.cydelor.ai.tencent.TencentFaceDrivenClient
import com.cydelor.base.view.aiface.FaceCutInterceptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import listener.TaskListener

/**
 * The AI tasks a static template's layers run on the AI cloud: one client per kind of job (AIGC
 * style, live portrait, AI video, Tencent face fusion and driving), each at the host the component
 * was given, and every running task by its key, so a layer finds its task again to follow or
 * cancel it.
 */
object AiTaskManager {
    private var appContext: Context? = null
    private val tasks = ConcurrentHashMap<String, BaseTask>()
    private var aigcClient: AiTaskClient? = null
    private var livePortraitClient: AiTaskClient? = null
    private var aiVideoClient: AiTaskClient? = null
    private var faceFusionClient: FaceFusionClient? = null
    private var faceDrivenClient: TencentFaceDrivenClient? = null
    private var faceDrivenHost: String? = null

    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    fun setup(context: Context) = init(context)

    fun initialize(context: Context) = init(context)

    internal fun context(): Context = appContext ?: throw IllegalStateException("AiTaskManager.init first")

    /** The AIGC (style picture) tasks. */
    val client: AiTaskClient
        get() = aigcClient?.takeIf { it.host == ComponentBaseConfig.aigcHost } ?: AiTaskClient(BaseAiClient(context(), ComponentBaseConfig.aigcHost)).also { aigcClient = it }

    /** The live portrait tasks. */
    val taskCenter: AiTaskClient
        get() = livePortraitClient?.takeIf { it.host == ComponentBaseConfig.livePortraitHost } ?: AiTaskClient(LivePortraitClient(context(), ComponentBaseConfig.livePortraitHost)).also { livePortraitClient = it }

    /** The AI video (LTX) tasks. */
    fun taskManager(): AiTaskClient =
        aiVideoClient?.takeIf { it.host == ComponentBaseConfig.aiVideoLtxHost } ?: AiTaskClient(BaseAiClient(context(), ComponentBaseConfig.aiVideoLtxHost)).also { aiVideoClient = it }

    /** The Tencent face fusion tasks; each photo passes the face cut before it is sent. */
    fun getClient(): FaceFusionClient =
        faceFusionClient ?: FaceFusionClient.Builder(context(), ComponentBaseConfig.aigcHost)
            .addInterceptor(FaceCutInterceptor(context())).build().also { faceFusionClient = it }

    /** The Tencent face driving tasks, at the host the component was given last. */
    fun getTencentFaceDrivenClient(): TencentFaceDrivenClient {
        val host = ComponentBaseConfig.tencentFaceDriverHost
        if (faceDrivenClient == null || faceDrivenHost != host) {
            faceDrivenClient = TencentFaceDrivenClient.Builder(context(), host).build()
            faceDrivenHost = host
        }
        return faceDrivenClient!!
    }

    fun register(task: BaseTask?) {
        task ?: return
        tasks[task.taskUid] = task
    }

    fun registerTask(task: BaseTask?) = register(task)

    fun addTask(task: BaseTask?) = register(task)

    fun getTask(taskUid: String): BaseTask? = tasks[taskUid]
}

/** The tasks of one kind, by the key their layer gives them. */
class AiTaskClient(private val aiClient: BaseAiClient) {
    val host: String get() = aiClient.getHost()

    fun find(key: String): BaseTask? = aiClient.getTask(key)

    fun findTask(key: String): BaseTask? = find(key)

    /** A task that keeps its result where the param says, or in the app's cache. */
    fun create(param: TaskParam): BaseTask = aiClient.createTask(param.toInitParam().also {
        if (it.saveDir.isNullOrEmpty()) it.saveDir = File(AiTaskManager.context().cacheDir, "aitask").path
    }).also { it.async = param.async }

    fun createTask(param: TaskParam): BaseTask = create(param)

    fun remove(key: String) {
        aiClient.getTaskMap().remove(key)
    }
}

/** The task's listener, under the names the template's AI edits set it by. */
fun BaseTask.setListener(listener: TaskListener?) {
    taskListener = listener
}

fun BaseTask.registerListener(listener: TaskListener?) = setListener(listener)

fun BaseTask.startTask(param: AiFaceRequestParam) = start(param)

/** Follows a job the cloud already runs, from its progress so far. */
fun BaseTask.resume(jobId: String, startProgress: Float) = resumeJob(jobId, startProgress)
