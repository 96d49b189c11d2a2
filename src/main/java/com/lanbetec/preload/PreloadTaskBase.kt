package com.lanbetec.preload

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cydelor.ai.base.AiFaceInitParam
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseAiClient
import com.cydelor.ai.base.BaseTask
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.base.view.aiface.AiFaceClientProvider
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.common.utils.Logger2
import com.cydelor.store.extension.model.TemplateItem
import gallery.R
import toast.ToastUtils
import java.io.File

/**
 * What the preload tasks share: the screen's template and photos, its lifecycle, the progress
 * shown on it, and for the cloud AI templates the run of one AI task on the photos whose saved
 * result opens the result page (/gallery/fusionpreview).
 */
abstract class PreloadTaskBase(val activity: FragmentActivity) : PreloadTask, DefaultLifecycleObserver {
    val context: Context = activity

    val templateItem: TemplateItem by lazy { activity.intent.getParcelableExtra<TemplateItem>("key_mv_entry_info")!! }

    protected val photoPaths: List<String> by lazy {
        activity.intent.getStringArrayListExtra("intent_photo_path")
            ?: listOfNotNull(activity.intent.getStringExtra("intent_photo_path"))
    }

    private var preloadFinished = false
    private var resultReady = false
    private var countdownFinished = false
    private var nextPage: Runnable? = null
    private var aiTask: BaseTask? = null

    /** A screen that shows a timed wait opens the result only once the wait is over. */
    protected open val waitsForCountdown = false

    protected abstract fun bindViews()

    open fun initMvData() {}

    open fun onBack() {
        activity.finish()
    }

    open fun updateProgressBar(value: Int) {
        (activity as? PreloadProgressListener)?.onTaskProgress(value)
    }

    override fun startPreload() {
        activity.lifecycle.addObserver(this)
        // the face task of this template that still runs (its screen was left) is followed again
        val running = AiFaceState.currentTask?.takeIf { AiFaceState.isTaskInProgress() && AiFaceState.template?.resId == templateItem.resId }
        if (running != null) follow(running) else bindViews()
    }

    override fun getAdCallback(): Runnable? = null

    override fun getNextPageRunnable(): Runnable? = nextPage

    override fun isPreloadFinished(): Boolean = preloadFinished

    override fun isResultReady(): Boolean = resultReady

    override fun setCountdownFinished(finished: Boolean) {
        countdownFinished = finished
    }

    /** The screen is left: its face task goes on, and home offers its result (AiFaceState). */
    override fun onDestroy(owner: LifecycleOwner) {
        activity.lifecycle.removeObserver(this)
        if (aiTask != null && AiFaceState.currentTask === aiTask) AiFaceState.setListener(null)
    }

    /** The result page opens now, or when the screen's wait ends. */
    protected fun onResult(next: Runnable) {
        preloadFinished = true
        resultReady = true
        nextPage = next
        updateProgressBar(100)
        if (!waitsForCountdown || countdownFinished) {
            countdownFinished = false
            next.run()
        }
    }

    protected fun onPreloadFailed(message: String?) {
        preloadFinished = true
        Logger2.error("PreloadTask", "the preload of template ${templateItem.resId} failed: $message")
        ToastUtils.show(context, R.string.str_ai_task_failed)
        activity.finish()
    }

    /** The result page of a cloud AI template, with the saved picture or video. */
    protected fun openFusionPreview(path: String) = Runnable {
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/gallery/fusionpreview")
                .withParcelable("key_mv_entry_info", templateItem)
                .withString("fusion_resource_path", path),
            activity
        )
        activity.finish()
    }

    /**
     * Follows [task] as the app's face task (AiFaceState, which keeps what home's pending-result
     * dialog reopens): its progress is shown, and its saved result, no longer pending, opens the
     * result page.
     */
    private fun follow(task: BaseTask) {
        aiTask = task
        AiFaceState.template = templateItem
        AiFaceState.setTask(task)
        AiFaceState.setListener(object : AiFaceState.ProgressListener {
            override fun onWaitTimeChanged(waitTime: Long) {}

            override fun onProgress(progress: Float) = updateProgressBar(progress.toInt().coerceAtMost(99))

            override fun onComplete() {
                if (!AiFaceState.isSuccess()) return onPreloadFailed(null)
                val saved = AiFaceState.savedPath
                AiFaceState.onShare(saved)
                onTaskResult(saved)
            }
        })
    }

    /** Runs [task] on the screen's photos (through [start]); its downloaded result opens the result page. */
    protected fun runAiTask(task: BaseTask, start: (BaseTask) -> Unit) {
        follow(task)
        if (photoPaths.isEmpty()) {
            onPreloadFailed(null)
            return
        }
        start(task)
    }

    /** The task's saved result opens the result page. */
    protected open fun onTaskResult(path: String?) {
        if (path.isNullOrEmpty()) onPreloadFailed(null) else onResult(openFusionPreview(path))
    }

    /**
     * The template's AI generation job (the cloud's aigc task) on [images] (the photos), with
     * [params], by [client] (the program's AI client unless the category names another task); the
     * template's id is the effect it asks for.
     */
    protected fun runAigcTask(
        params: Map<String, String> = emptyMap(), images: List<String> = photoPaths,
        client: BaseAiClient = AiFaceClientProvider.cpiFaceFusionClient,
    ) {
        val userId = KeyValueStore.getInstance().currentUserId ?: ""
        val init = AiFaceInitParam().apply {
            taskId = "preload_${templateItem.resId}_" + System.nanoTime()
            templateId = templateItem.templateId ?: templateItem.resId.toString()
            taskKey = "${templateId}_$userId"
            modelId = templateItem.modelId
            extra["loraId"] = templateItem.modelId
            this.userId = userId
            signKey = SignKeyDecoder().decode("NrQjyU")
            token = userId
            isAutoDownload = true
            saveDir = File(context.filesDir, "ai_result").path
            templateItem.templateId?.let { this.params["effectType"] = it }
            this.params.putAll(params)
        }
        runAiTask(client.createTask(init)) {
            it.start(AiFaceRequestParam().apply {
                imagePaths = images
                this.params = HashMap(init.params)
            })
        }
    }
}
