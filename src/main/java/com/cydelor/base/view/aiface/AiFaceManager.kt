package com.cydelor.base.view.aiface

import android.content.Context
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.base.KeyValueStore
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.common.utils.AppContextHolder
import java.io.File
import java.util.concurrent.TimeUnit
import listener.TaskListener

/**
 * Runs the AI portrait styles of one magic template on one face photo: each batch draws style ids
 * from the template, makes one AIGC task per id on the cpi host, starts them together and keeps
 * each task's downloaded picture for the result page.
 */
object AiFaceManager {
    /** One style's task and, once downloaded, its picture. */
    class StyleTask(private val styleId: Int, val task: BaseTask) {
        var resultPath: String? = null
        var failed = false
        var started = false

        fun styleId(): String = styleId.toString()
    }

    /** The task whose progress the loading screen shows. */
    class TaskHolder(private val current: StyleTask) {
        fun task(): StyleTask = current
    }

    private var template: MagicAiTemplate? = null
    private var imagePath: String? = null
    private val remaining = ArrayList<Int>()
    private val selected = ArrayList<Int>()
    private val batch = ArrayList<StyleTask>()
    private val results = ArrayList<StyleTask>()
    private var client: BaseAiClient? = null

    private fun context(): Context = AppContextHolder.getAppContext()

    private var clientKey: Pair<Context, String>? = null

    /**
     * The cpi client, built once for the app and its host setting: 30 s to connect, 5 minutes to
     * download, 4 requests at a time.
     */
    private fun client(): BaseAiClient {
        val key = context() to LocalHostConfig.host
        client?.takeIf { clientKey == key }?.let { return it }
        return BaseAiClient.Builder(key.first, key.second)
            .setConnectTimeout(30L, TimeUnit.SECONDS)
            .setDownloadTimeout(300L, TimeUnit.SECONDS)
            .setMaxConcurrency(4)
            .also { client = it; clientKey = key }
    }

    /** A new generation of [template] on the photo at [imagePath]; any earlier batch is stopped. */
    fun setup(template: MagicAiTemplate?, imagePath: String) {
        release()
        this.template = template
        this.imagePath = imagePath
    }

    /** Another batch of the current template and photo; any earlier batch is stopped. */
    fun setup() {
        release()
    }

    fun currentTemplate(): MagicAiTemplate? = template

    fun remainingStyleIds(): MutableList<Int> = remaining

    fun selectedStyleIds(): MutableList<Int> = selected

    fun currentTaskHolder(): TaskHolder? = batch.firstOrNull()?.let { TaskHolder(it) }

    /** The styles of the last batch that answered, with their pictures once downloaded. */
    fun results(): List<StyleTask> = results

    /**
     * Makes the task of style [id] with the request [params]; [listener] hears it, and its
     * downloaded picture is kept. The task starts with [startLoading].
     */
    fun createTask(id: Int, params: HashMap<String, Any>, listener: TaskListener) {
        val userId = KeyValueStore.getInstance().currentUserId ?: ""
        val init = AiFaceInitParam().apply {
            taskId = "magic_${id}_" + System.nanoTime()
            templateId = id.toString()
            this.userId = userId
            signKey = SignKeyDecoder().decode("NrQjyU")
            token = userId
            saveDir = File(context().filesDir, "magic_ai").path
            params.forEach { (key, value) -> this.params[key] = value.toString() }
        }
        val task = client().createTask(init)
        val styleTask = StyleTask(id, task)
        task.taskListener = object : TaskListener by listener {
            override fun onDownloadComplete(path: String?) {
                styleTask.resultPath = path
                listener.onDownloadComplete(path)
            }

            override fun onFailure(code: Int, msg: String?) {
                styleTask.failed = true
                listener.onFailure(code, msg)
            }
        }
        batch.add(styleTask)
    }

    /** Starts every task of the batch that has not started yet, each on the face photo. */
    fun startLoading() {
        val photo = imagePath ?: return
        for (styleTask in batch.filter { !it.started }) {
            styleTask.started = true
            styleTask.task.start(AiFaceRequestParam().apply {
                imagePaths = listOf(photo)
                params = HashMap(styleTask.task.params)
            })
        }
    }

    /** The batch now answering becomes the result list; the previous batch's results are dropped. */
    fun updateTemplateList() {
        results.clear()
        results.addAll(batch)
    }

    /** Stops the running tasks and forgets the batch; the results shown stay. */
    fun release() {
        for (styleTask in batch) {
            styleTask.task.cancel()
            styleTask.task.release()
        }
        batch.clear()
    }
}
