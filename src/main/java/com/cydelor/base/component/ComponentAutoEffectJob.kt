package com.cydelor.base.component

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.melleza.bean.MelleZaConfig
import com.cydelor.base.KeyValueStore
import com.cydelor.base.net.LocalHostConfig
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.common.utils.Logger2
import java.io.File
import java.io.FileOutputStream

/**
 * The automatic effect job of a template (the component engine's actions on the picked photos):
 * the template is loaded into the shared static-edit component inside the preview view the task
 * screen gives, each photo goes into its layer, the layers' actions run, and each layer's result is
 * saved as its element's effect picture. The job outlives its screen (the user may wait on the home
 * screen); the task stays pending until its result screen has been opened.
 */
object ComponentAutoEffectJob {
    /** What the job reports to the screen that shows it. */
    interface Callback {
        fun onProgress(progress: Int)
        /** The job runs in the cloud and may be left running in the background. */
        fun onPrepared()
        fun onComplete()
        fun onError()
        fun onFail()
        fun onDownloadFailed()
        fun onAiGcStateChanged(isAiGc: Boolean)
    }

    /** The same reports under the MV preload task's names. */
    interface AutoEffectCallback : Callback {
        fun onEffectFailed()
        fun onWaitBackground()
        fun onMaterialLoadFailed()
        fun onMaterialTypeChecked(isAIGCMaterial: Boolean)
        fun onTaskFailed()
        override fun onPrepared() = onWaitBackground()
        override fun onError() = onEffectFailed()
        override fun onFail() = onTaskFailed()
        override fun onDownloadFailed() = onMaterialLoadFailed()
        override fun onAiGcStateChanged(isAiGc: Boolean) = onMaterialTypeChecked(isAiGc)
    }

    private const val IDLE = 0
    private const val RUNNING = 1
    private const val FINISHED = 2
    private const val FAILED = 3

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var taskInfo: TaskInfo? = null

    @Volatile
    private var taskPending = false

    @Volatile
    private var state = IDLE
    private var progress = 0
    private var callback: Callback? = null
    private var component: IMelleZaComponent? = null
    private var hostGone = false
    private var paused = false

    /** Reads the layers' action states while the job runs and reports them as progress. */
    private val progressPoll = object : Runnable {
        override fun run() {
            val c = component ?: return
            if (state != RUNNING) return
            val ids = c.getEditableMediaId()
            if (ids.isNotEmpty()) {
                val done = ids.count { c.getLayerActionsState(it) }
                setProgress(done * 99 / ids.size)
            }
            mainHandler.postDelayed(this, 300)
        }
    }

    /** The task set last, or null when there is none or its result already went to the editor. */
    @JvmStatic
    fun getTaskInfo(): TaskInfo? = taskInfo?.takeIf { taskPending }

    @JvmStatic
    fun setTaskInfo(info: TaskInfo?) {
        taskInfo = info
        taskPending = info != null
        state = IDLE
        progress = 0
    }

    @JvmStatic
    fun setTaskPending(pending: Boolean) {
        taskPending = pending
    }

    @JvmStatic
    fun startTask(info: TaskInfo?) = setTaskInfo(info)

    @JvmStatic
    fun setCallback(callback: Callback?) {
        this.callback = callback
        hostGone = false
        paused = false
    }

    @JvmStatic
    fun clearCallback() {
        callback = null
    }

    @JvmStatic
    fun clear() = clearCallback()

    @JvmStatic
    fun getProgress(): Int = progress

    @JvmStatic
    fun isAutoEffectRunning(): Boolean = state == RUNNING

    @JvmStatic
    fun isProcessing(): Boolean = isAutoEffectRunning()

    @JvmStatic
    fun isAutoEffectFinished(): Boolean = state == FINISHED

    @JvmStatic
    fun isFinished(): Boolean = isAutoEffectFinished()

    /** A job is still working while no screen shows it (its screen was left or paused). */
    @JvmStatic
    fun isTaskRunning(): Boolean = state == RUNNING && (hostGone || paused || callback == null)

    /** True when [component] holds the effects this job made. */
    @JvmStatic
    fun hasAutoEffectJob(component: IMelleZaComponent): Boolean =
        component === this.component && state == FINISHED

    @JvmStatic
    fun pause() {
        paused = true
    }

    @JvmStatic
    fun pauseEffect() = pause()

    /** The screen showing the job is gone: the job goes on without a view and a listener. */
    @JvmStatic
    fun destroy(destroyed: Boolean) {
        hostGone = destroyed
        if (destroyed) {
            callback = null
            detachView()
        }
    }

    @JvmStatic
    fun markDestroyed(destroyed: Boolean) = destroy(destroyed)

    /** Starts the task set last, showing the template in [view]. */
    @JvmStatic
    fun bindView(view: View) {
        val info = taskInfo ?: return
        val template = info.templateItem
        val root = template?.localPath
        if (template == null || root.isNullOrEmpty() || !File(root).exists()) {
            state = FAILED
            callback?.onDownloadFailed()
            return
        }
        state = RUNNING
        progress = 0
        val c = ComponentFactory.instance.melleZaComponent!!
        component = c
        // each cloud action on its host: the AI hosts of the program's settings
        val aiHost = LocalHostConfig.host
        c.setAIGCHost(aiHost)
        c.setSuperResolutionHost(aiHost)
        c.setLivePortraitHost(aiHost)
        c.setTencentFaceDriverHost(ServerRequestManager.cpiHost)
        c.setAiVideoLtxHost(aiHost)
        c.setCallback(object : IMelleZaCallback {
            override fun startHandleEffect() {}
            override fun finishHandleEffect() {}
            override fun deleteCellImg(tag: String?) {}
            override fun editAbleMediaLayerClicked(tag: String?) {}
            override fun clickEmptyCellToAddImg(tag: String?) {}
            override fun finisSwapLayers(tag1: String, tag2: String) {}
            override fun conditionReady() {
                mainHandler.post { if (component === c && state == RUNNING) runEffects(c, view, info) }
            }
        })
        val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
        val height = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels
        c.setConfig(MelleZaConfig(view.context, root, false, template.resId.toString(), width.toFloat(), height.toFloat()).apply {
            // who asks, as the preload tasks' cloud jobs say it
            userid = KeyValueStore.getInstance().currentUserId ?: ""
            signKey = SignKeyDecoder().decode("NrQjyU")
        })
    }

    @JvmStatic
    fun attachViewFromDetail(view: View) = bindView(view)

    /** Shows the running (or finished) job in [view] of a screen that comes back to it. */
    @JvmStatic
    fun attachView(view: View) {
        val melleZaView = component?.getMelleZaView() ?: return
        (melleZaView.parent as? ViewGroup)?.removeView(melleZaView)
        (view as? ViewGroup)?.addView(melleZaView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Cancels the cloud actions of a running job; it ends as failed. */
    @JvmStatic
    fun cancelTask() {
        val c = component
        if (state == RUNNING && c != null) {
            for (layerId in c.getEditableMediaId()) {
                val cell = c.getCellViewViaLayerId(layerId) ?: continue
                cell.layer?.actions?.filter { c.isAIGCAction(it) }?.forEach { c.cancelAIGC(cell, it) }
            }
        }
        state = FAILED
        mainHandler.removeCallbacks(progressPoll)
    }

    /**
     * The screen is done with the job: [cancelled] when the user left without its result (the task
     * and the component's pictures go), else the result goes on to the editor.
     */
    @JvmStatic
    fun stopTask(cancelled: Boolean) {
        mainHandler.removeCallbacks(progressPoll)
        detachView()
        if (cancelled) {
            if (state == RUNNING) cancelTask()
            component?.setCallback(null)
            component?.clearSource()
            component = null
            taskInfo = null
            taskPending = false
            state = IDLE
        }
    }

    @JvmStatic
    fun releaseEffect(isEditComplete: Boolean) = stopTask(isEditComplete)

    private fun detachView() {
        val melleZaView = component?.getMelleZaView() ?: return
        (melleZaView.parent as? ViewGroup)?.removeView(melleZaView)
    }

    private fun setProgress(value: Int) {
        if (value <= progress) return
        progress = value
        callback?.onProgress(value)
    }

    private fun runEffects(c: IMelleZaComponent, view: View, info: TaskInfo) {
        attachView(view)
        val elements = info.elements.orEmpty()
        val ids = c.getEditableMediaId()
        // element i goes into the editor's slot i (CombineEditActivity.initLayerData lists them so)
        val slots = c.getLayerData().filter { it.type != CellTypeEnum.BG.viewType && it.canReplace() }.map { it.id }
        elements.forEachIndexed { i, element ->
            val layerId = element.layerId.ifEmpty { slots.getOrNull(i) ?: return@forEachIndexed }
            element.layerId = layerId
            val path = element.localImageTargetPath ?: element.localImageSrcPath
            if (path.isNullOrEmpty() || !File(path).exists()) {
                state = FAILED
                callback?.onDownloadFailed()
                return
            }
            c.setBitmapToLayer(path, layerId)
        }
        val isAiGc = ids.any { id -> c.getCellViewViaLayerId(id)?.layer?.actions?.any { c.isAIGCAction(it) } == true }
        callback?.onAiGcStateChanged(isAiGc)
        if (isAiGc) callback?.onPrepared()
        startWhenLoaded(c, info, 0)
    }

    /** The actions start once every photo is in its layer (the layers load them in the background; a video slot has no picture). */
    private fun startWhenLoaded(c: IMelleZaComponent, info: TaskInfo, tries: Int) {
        if (component !== c || state != RUNNING) return
        val loading = info.elements.orEmpty().any { it.duration <= 0 && c.getLayerBitmap(it.layerId) == null }
        if (loading && tries < 200) {
            mainHandler.postDelayed({ startWhenLoaded(c, info, tries + 1) }, 100)
            return
        }
        mainHandler.post(progressPoll)
        c.autoProcessEffect { success ->
            mainHandler.post { if (component === c && state == RUNNING) finish(c, info, success) }
        }
    }

    private fun finish(c: IMelleZaComponent, info: TaskInfo, success: Boolean) {
        mainHandler.removeCallbacks(progressPoll)
        val failed = !success || c.getEditableMediaId().any { id -> c.getLayerActionsResultList(id).any { !it.success } }
        if (failed) {
            state = FAILED
            callback?.onFail()
            return
        }
        try {
            val dir = File(c.getConfig()?.context?.cacheDir, "auto_effect").apply { mkdirs() }
            for (element in info.elements.orEmpty()) {
                // a video slot keeps its video: the editor plays and crops it
                if (element.duration > 0) { element.localImageEffectPath = element.localImageTargetPath; continue }
                val bitmap = c.getLayerBitmap(element.layerId) ?: continue
                val file = File(dir, "${element.layerId}_${System.currentTimeMillis()}.png")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                element.localImageEffectPath = file.absolutePath
            }
        } catch (e: Exception) {
            Logger2.error("ComponentAutoEffectJob", "saving the effects failed: $e")
            state = FAILED
            callback?.onError()
            return
        }
        state = FINISHED
        setProgress(100)
        callback?.onComplete()
    }
}
