/*
 * Keeps an MV template's waiting screen up while the template's files are checked or downloaded,
 * then runs an auto-effect job over the intent's element list before handing off to the editor.
 * Control starts in bindViews, which calls initData and then checkTemplateExists. A missing
 * template is downloaded through ResourceStateManager, and its success, failure, progress and end
 * signals arrive on LiveEventBus; after that, initMvData binds the preview to
 * ComponentAutoEffectJob. Download and effect progress are merged into one 0–100 value, with the
 * download taking the first half when both phases run, and the result is passed to the host
 * activity capped at 90. Completion waits on the flags isEditComponentFinish and
 * isUpdateProgressUI, an open loading dialog and the pause state, so jumpToEdit runs only after
 * both the job and the progress display have ended.
 */
package com.lanbetec.preload

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.component.TaskInfo
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.manager.AutoEffectNavigator
import com.cydelor.base.other.FontHelper
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.base.view.aitask.DialogType
import com.cydelor.base.view.aitask.TaskStateAlterDialog
import com.cydelor.base.view.PopupDialog
import com.cydelor.base.view.FailDialog
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.base.engine.EngineHelper
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import toast.ToastUtils
import analytics.Analytics
import res.R
import databinding.CombineTaskBinding
import databinding.BackgroundEntryBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * MV mode preload task.
 *
 * Handles the full lifecycle of MV template preloading including:
 * - Resource check and download (via ResourceStateManager)
 * - Event-bus based loading progress
 * - Background entry button management
 * - Loading / Retry / AIGC-exit dialogs
 * - AutoEffectJob integration
 */
class MvPreloadTask(
    activity: FragmentActivity,
    val binding: CombineTaskBinding
) : PreloadTaskBase(activity) {

    // region Host / Lazy State
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the activity's lifecycleScope is read on first use; coroutines launched here are
     * cancelled with the activity's lifecycle.
     */
    private val lifecycleScope: LifecycleCoroutineScope by lazy { activity.lifecycleScope }

    /**
     * Compared in initData against one fixed value to decide isFromHome.
     */
    private val fromValue: String? by lazy { activity.intent.getStringExtra("face_fusion_from") }
    private val resourcePath by lazy { templateItem.localPath }
    private val ratio by lazy { templateItem.calcVideoRatio }
    private val elements: ArrayList<StaticElement>? by lazy {
        activity.intent.getParcelableArrayListExtra("compound_elements_list")
    }
    /**
     * Inflated and attached to binding.container on first access, which happens in initMvData;
     * later reads reuse the same view tree.
     */
    private val inflatedBinding by lazy {
        BackgroundEntryBinding.inflate(LayoutInflater.from(context), binding.container, true)
    }
    /**
     * True only when the intent carried a non-null, non-empty element list; it decides whether an
     * effect phase follows the download and whether download progress is halved.
     */
    private val needMelleZaComponent by lazy {
        elements != null && (elements?.isNotEmpty() == true)
    }
    /**
     * The cast runs at construction, so an activity that does not implement
     * PreloadProgressListener makes the constructor throw ClassCastException.
     */
    private val hostCallback = activity as PreloadProgressListener
    // endregion

    // region Observer State
    private var successObserver: Observer<String>? = null
    private var failedObserver: Observer<String>? = null
    private var progressObserver: Observer<String>? = null
    private var startDownloadObserver: Observer<String>? = null
    /**
     * Set in initData from the intent; when true, initMvData attaches to a job that is already
     * running instead of setting up a new one, and AIGC handling is switched on.
     */
    private var isFromHome = false
    /**
     * Copied from templateItem after the resource check; when false, the effect phase is mapped
     * into 50–100 so the download can own the lower half.
     */
    private var isTemplateExist = false
    /**
     * Guards against handling a repeated success event for the same template; restartPreload
     * resets it.
     */
    private var hasReceivedSuccess = false
    /**
     * Step counter for updateProgressRunnable, reset to 0 in initMvData.
     */
    private var elementIndex = 0
    private var progressMax = 100
    private var progressLabel = "0"
    // endregion

    // region Preview / Dialogs
    private var previewView: View? = null
    private var currentProgress = 0
    /**
     * progressParts and progressRemainder split 99 across the elements in initData; for 4 elements
     * they are 24 and 3.
     */
    private var progressParts = 0
    private var progressRemainder = 0
    /**
     * Last value sent through setProgress; updateProgressAnimated starts animations from it and
     * never animates downward.
     */
    private var progress: Int = 0
    private var loadingDialog: PopupDialog? = null
    private var retryDialog: PopupDialog? = null
    private var aiGcExitDialog: Dialog? = null
    /**
     * Set by the loading dialog's buttons and read by its dismiss listener to tell giving up apart
     * from continuing to wait.
     */
    private var isClickGiveUp = false
    /**
     * Lets the retry dialog's dismiss listener know the dialog closed because Retry was pressed,
     * not because the user backed out.
     */
    private var isRetrying = false
    // endregion

    // region AIGC State
    private var isAiGcType = false
    /**
     * Set when the effect phase is done or not needed; this is one of the two flags completion
     * waits on.
     */
    private var isEditComponentFinish = false
    /**
     * Records whether the job has reported any progress; if it has not, onComplete animates the
     * bar to 100 itself before completing.
     */
    private var hasEffectProgress = false
    /**
     * Set when updateProgressRunnable has shown its last step; this is the second flag completion
     * waits on for non-AIGC material.
     */
    private var isUpdateProgressUI = false
    /**
     * isPaused and shouldJumpOnResume defer the jump to the editor until onResume when completion
     * happens while the activity is paused.
     */
    private var isPaused = false
    private var shouldJumpOnResume = false
    private var progressAnimator: ValueAnimator? = null
    // endregion

    // region Auto Effect Callback
    private var autoEffectCallback = object : ComponentAutoEffectJob.AutoEffectCallback {
        // If the template was already on disk, the job's value is used as is; otherwise it is
        // squeezed into 50–100, so 40 becomes 70.
        override fun onProgress(progress: Int) {
            hasEffectProgress = true
            if (isTemplateExist) {
                setProgress(progress)
            } else {
                setProgress((progress * 0.5f).toInt() + 50)
            }
        }

        override fun onEffectFailed() {
            showFailDialog(R.string.effect_process_failed)
        }

        // From home, the bar is first synced with the job's current progress before the background
        // entry appears.
        override fun onWaitBackground() {
            if (isFromHome) {
                setProgress(ComponentAutoEffectJob.getProgress())
            }
            showBackgroundEntry()
            Analytics.logEventWithParam("template_wait_background_show", "type", "MV")
        }

        override fun onMaterialLoadFailed() {
            showFailDialog(R.string.material_load_fail)
        }

        // For non-AIGC material the bar is driven by updateProgressRunnable instead of job
        // progress; removing the runnable before posting it keeps a single chain running.
        override fun onMaterialTypeChecked(isAIGCMaterial: Boolean) {
            isAiGcType = isAIGCMaterial
            if (!isAIGCMaterial) {
                mainHandler.removeCallbacks(updateProgressRunnable)
                mainHandler.post(updateProgressRunnable)
            }
        }

        override fun onTaskFailed() {
            showFailDialog(R.string.effect_process_failed)
        }

        // For AIGC material, completion happens here after any exit or loading dialog is closed so
        // they cannot hold back the jump. For other material it happens here only if the runnable
        // has reached its last step; otherwise the runnable completes when it gets there.
        override fun onComplete() {
            Logger2.info("tracelog", "onComplete mIsAiGcType：$isAiGcType mIsUpdateProgressUI:$isUpdateProgressUI")
            isEditComponentFinish = true
            if (isAiGcType) {
                aiGcExitDialog?.let { if (it.isShowing) it.dismiss() }
                loadingDialog?.let { if (it.isShowing) it.dismiss() }

                // With no reported progress the bar would leap, so it is animated to 100 over one
                // second and loading completes after the same delay.
                if (hasEffectProgress) {
                    completeLoading()
                } else {
                    updateProgressAnimated(100, 1000)
                    lifecycleScope.launch {
                        delay(1000)
                        setProgress(100)
                        completeLoading()
                    }
                }
            } else if (isUpdateProgressUI) {
                completeLoading()
            }
        }
    }
    // endregion

    // region Progress Runnable
    private val updateProgressRunnable = object : Runnable {
        // Advances the bar one element every 1100 ms. With 3 elements and the template present it
        // shows 0, 33, 66, 99; after a download the values map into 50–99, giving 50, 66, 83, 99.
        // The remainder is added at every step, so 4 elements give 3, 27, 51, 75, 99.
        override fun run() {
            // A null or empty list yields size 0, so the runnable shows one step at
            // progressRemainder and stops at once.
            val size = elements?.let { if (it.size > 0) it.size else 0 } ?: 0
            if (elementIndex <= size) {
                val progress = if (isTemplateExist) {
                    progressParts * elementIndex + progressRemainder
                } else {
                    (50 + (progressParts * elementIndex + progressRemainder) * 0.5).toInt()
                }
                updateProgressAnimated(progress, 1100)
            }
            // The last step stops rescheduling; loading completes here only if the job has already
            // finished, otherwise onComplete does it.
            if (elementIndex == size) {
                isUpdateProgressUI = true
                if (isEditComponentFinish) {
                    completeLoading()
                }
                return
            }
            elementIndex++
            mainHandler.postDelayed(this, 1100)
        }
    }
    // endregion

    // region End Observer
    private val mEndObserver = Observer<Boolean> { isSuccess ->
        if (isSuccess) {
            // Runs once a download has succeeded and processing has ended; false values are
            // ignored.
            Logger2.info("tracelog", "*****mEndObserver*******")
            // With elements present, observers are cleared before the effect phase starts, so late
            // download events cannot move the bar.
            if (needMelleZaComponent) {
                unregisterObservers()
                initMvData()
            } else {
                isEditComponentFinish = true
                isUpdateProgressUI = true
                // An open loading dialog suppresses the jump; its dismiss listener jumps instead,
                // because both completion flags are already set.
                loadingDialog?.let { if (it.isShowing) return@Observer }
                jumpToEdit()
            }
        }
    }
    // endregion

    init {
        // Hide background entry by default
        binding.backgroundEntry.visibility = View.GONE
    }

    // region Template Check
    /**
     * Check resource availability and start preload.
     */
    private fun checkTemplateExists() {
        // The check reports back through the lambda, which then reads templateItem.isTemplateExist
        // to choose the path.
        ResourceStateManager.instance.checkTemplateMaterial(templateItem, context) {
            isTemplateExist = templateItem.isTemplateExist
            if (isTemplateExist) {
                if (needMelleZaComponent) {
                    initMvData()
                } else {
                    // With no effect phase, the bar is animated to 100 in one second, then both
                    // completion flags are set and the editor opens unless the loading dialog is
                    // up.
                    updateProgressAnimated(100, 1000)
                    lifecycleScope.launch {
                        delay(1000)
                        setProgress(100)
                        isUpdateProgressUI = true
                        isEditComponentFinish = true
                        val isLoadingShowing = loadingDialog?.isShowing ?: false
                        if (!isLoadingShowing) {
                            jumpToEdit()
                        }
                    }
                }
            } else {
                // A missing template with no connection shows the retry dialog rather than
                // attempting a download.
                if (!NetworkUtils.isConnected(context)) {
                    showRetryDialog()
                } else {
                    restartPreload()
                }
            }
        }
    }
    // endregion

    // region PreloadTaskBase Overrides
    override fun bindViews() {
        // initData runs here, so preloading starts as soon as the views are bound.
        binding.finishButton.setOnClickListener { onBack() }
        binding.loadingTip.visibility = View.GONE
        binding.loadingHint.visibility = View.GONE
        initData()
    }

    override fun onBack() {
        // Non-AIGC material always asks through the loading dialog; AIGC material offers the
        // background or give-up dialog only while the background entry is visible.
        if (!isAiGcType) {
            showLoadingDialog()
        } else {
            if (binding.backgroundEntry.visibility == View.VISIBLE) {
                showAiGcExitDialog()
            } else {
                showLoadingDialog()
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        isPaused = true
        // Only AIGC effect work is paused here; the handler-driven progress steps keep being
        // posted.
        if (isAiGcType) ComponentAutoEffectJob.pauseEffect()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        isPaused = false
        Analytics.logEventWithParam(
            "template_preprocess_show", "templates",
            templateItem.groupName + "_" + templateItem.resId
        )
        // A completion that arrived while paused is carried out now; the flag is cleared either
        // way.
        if (shouldJumpOnResume) jumpToEdit()
        shouldJumpOnResume = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Marks the shared job as destroyed and drops handler posts and bus observers, so no
        // callback reaches this finished task.
        ComponentAutoEffectJob.markDestroyed(true)
        activity.lifecycle.removeObserver(this)
        progressAnimator?.cancel()
        unregisterObservers()
    }
    // endregion

    // region Private: Data Init
    private fun initData() {
        // Without a local resource path nothing is started and the screen stays as bound.
        if (resourcePath.isNullOrEmpty()) return
        if (!fromValue.isNullOrEmpty()) {
            // Arrivals carrying this marker are treated as AIGC from the start.
            isFromHome = fromValue == "arg_from_home_or_detail_to_pre_edit_mv"
            if (isFromHome) isAiGcType = true
        }
        elements?.let { list ->
            if (list.size > 0) {
                // 99 rather than 100 is split, because the final 100 is set by completeLoading;
                // for 3 elements each part is 33 with remainder 0.
                progressParts = 99 / list.size
                progressRemainder = 99 % list.size
                Log.e("tracelog", "mProgressParts:$progressParts mProgressRemainder:$progressRemainder")
            }
        }
        checkTemplateExists()
    }
    // endregion

    // region initMvData
    override fun initMvData() {
        Logger2.info("tracelog", "initMvData")
        elementIndex = 0
        isUpdateProgressUI = false

        // Reuses the job's existing task info if one is present, otherwise builds one from the
        // template and elements.
        val taskInfo = ComponentAutoEffectJob.getTaskInfo() ?: TaskInfo(templateItem, elements)

        previewView = inflatedBinding.previewView

        previewView?.let { preview ->
            if (isFromHome) {
                showBackgroundEntry()
                ComponentAutoEffectJob.setCallback(autoEffectCallback)
                ComponentAutoEffectJob.attachView(preview)
                preview.visibility = View.INVISIBLE
                if (ComponentAutoEffectJob.isAutoEffectRunning()) {
                    setProgress(ComponentAutoEffectJob.getProgress())
                } else if (ComponentAutoEffectJob.isAutoEffectFinished()) {
                    setProgress(100)
                    isEditComponentFinish = true
                    completeLoading()
                }
            } else {
                // Otherwise a new run is set up in order: task info, callback, then binding the
                // preview view.
                ComponentAutoEffectJob.setTaskInfo(taskInfo)
                ComponentAutoEffectJob.setCallback(autoEffectCallback)
                ComponentAutoEffectJob.bindView(preview)
            }
        }
    }
    // endregion

    // region Navigation
    private fun exitWithResult() {
        // Reached when a fail dialog closes: the effect is released as complete and RESULT_OK is
        // returned with backToDetail set to true.
        if (progressAnimator != null) progressAnimator?.cancel()
        unregisterObservers()
        releaseAutoEffect(true)
        val intent = Intent().apply {
            putExtra("backToDetail", true)
        }
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    private fun jumpToEdit() {
        // Task info is captured before the effect is released, because the editor opened from home
        // receives it.
        val taskInfo = ComponentAutoEffectJob.getTaskInfo()
        releaseAutoEffect(false)
        Logger2.info("tracelog", "jumpToEdit isFromHome:$isFromHome")
        // From home this screen opens the editor itself; otherwise it returns RESULT_OK to its
        // caller.
        if (isFromHome) {
            AutoEffectNavigator.openCombineEdit(activity, taskInfo)
            activity.finish()
        } else {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    /**
     * Giving up: unlike exitWithResult, the job's task is cancelled and no result is set.
     */
    private fun finishWithoutEdit() {
        if (progressAnimator != null) progressAnimator?.cancel()
        unregisterObservers()
        ComponentAutoEffectJob.cancelTask()
        releaseAutoEffect(true)
        activity.finish()
    }

    private fun restartPreload() {
        // Clears the duplicate guard and registers listeners before requesting the download, so
        // early events are not missed.
        hasReceivedSuccess = false
        registerObservers()
        ResourceStateManager.instance.loadTemplateFiles(templateItem, context)
    }

    fun jumpToHome() {
        // Only the callback is detached; unlike the other exits, the effect is not released here.
        // Home is reached with CLEAR_TOP.
        ComponentAutoEffectJob.clearCallback()
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/home/main")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            activity
        )
        activity.finish()
    }
    // endregion

    // region Private: Event Observers
    private fun registerObservers() {
        registerLoadingStateObserver()
        registerStartDownloadObserver()
    }

    private fun registerLoadingStateObserver() {
        // Success and failure observers are created once and reused on retries; the progress
        // observer is rebuilt on each call.
        if (successObserver == null) {
            successObserver = Observer { resId ->
                Logger2.debug(TAG, "receiver Load success observer $resId --- templateId : ${templateItem.resId} -- hasReceived : $hasReceivedSuccess")
                // Events for other templates and repeated successes are ignored; bus payloads are
                // resource ids as strings.
                if (templateItem.resId.toString() == resId && !hasReceivedSuccess) {
                    hasReceivedSuccess = true
                    successObserver?.let {
                        LiveEventBus.get("success_id", String::class.java).removeObserver(it)
                    }
                    // Only after a successful download does this task start listening for the
                    // processing-end event handled by mEndObserver.
                    LiveEventBus.get<Boolean>("PROCESS_END_AFTER_DOWNLOAD_SUCCESS_ID")
                        .observeForever(mEndObserver)
                    FontHelper.loadResDepFonts(templateItem.extraObject?.resDep, "")
                }
            }
            // A failure removes this observer, shows a toast and offers a retry, and the retry
            // path registers the observer again.
            failedObserver = Observer { _ ->
                failedObserver?.let {
                    LiveEventBus.get("failed_id", String::class.java).removeObserver(it)
                }
                ToastUtils.show(context, context.getString(R.string.template_decrypt_failed))
                showRetryDialog()
            }
        }

        progressObserver = Observer { progress ->
            val adjustedProgress = if (needMelleZaComponent) progress.toInt() * 0.5f else progress.toInt().toFloat()
            setProgress(adjustedProgress.toInt())
            if (progress.toInt() == 100) {
                progressObserver?.let {
                    LiveEventBus.get("progress_id", String::class.java).removeObserver(it)
                }
            }
        }

        Logger2.debug(TAG, "register Load success observer")
        // observeForever is not tied to a lifecycle, so each registration must be undone by
        // unregisterObservers, which onDestroy, completion and the exits call.
        LiveEventBus.get("success_id", String::class.java).observeForever(successObserver!!)
        LiveEventBus.get("failed_id", String::class.java).observeForever(failedObserver!!)
        LiveEventBus.get("progress_id", String::class.java).observeForever(progressObserver!!)
        Logger2.print("registerLoadingStateObserver")
    }

    private fun registerStartDownloadObserver() {
        // One-shot: logs the download start, reports the parsed id, then removes itself.
        startDownloadObserver = Observer { resId ->
            Analytics.logEventWithParam(
                "template_start_download", "templates",
                templateItem.groupName + "_" + templateItem.resId
            )
            RecoAlgorithm.report("template_start_download", Integer.parseInt(resId))
            unregisterStartDownloadObserver()
        }
        LiveEventBus.get("template_start_download", String::class.java)
            .observeForever(startDownloadObserver!!)
    }

    private fun unregisterStartDownloadObserver() {
        startDownloadObserver?.let {
            LiveEventBus.get("template_start_download", String::class.java).removeObserver(it)
        }
    }

    private fun unregisterObservers() {
        mainHandler.removeCallbacks(updateProgressRunnable)
        // Clears every pending post on mainHandler, including queued runnable steps.
        mainHandler.removeCallbacksAndMessages(null)
        unregisterStartDownloadObserver()

        successObserver?.let { LiveEventBus.get("success_id", String::class.java).removeObserver(it) }
        failedObserver?.let { LiveEventBus.get("failed_id", String::class.java).removeObserver(it) }
        progressObserver?.let { LiveEventBus.get("progress_id", String::class.java).removeObserver(it) }
        LiveEventBus.get<Boolean>("PROCESS_END_AFTER_DOWNLOAD_SUCCESS_ID").removeObserver(mEndObserver)
        Logger2.info("tracelog", "remove callback")
    }
    // endregion

    // region Private: AutoEffect Helpers
    private fun releaseAutoEffect(isEditComplete: Boolean) {
        ComponentAutoEffectJob.clearCallback()
        ComponentAutoEffectJob.releaseEffect(isEditComplete)
    }
    // endregion

    // region Dialogs
    fun showLoadingDialog() {
        // Built once and reused: pd_confirm is labelled give up and finishes without editing,
        // while pd_cancel only closes the dialog.
        if (loadingDialog == null) {
            loadingDialog = PopupDialog(activity)
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_popup, null, false)
            loadingDialog?.setContentView(view)
            loadingDialog?.findViewById<TextView>(R.id.pd_content)?.text = activity.getString(R.string.template_detail_wait_content)
            val leftBtn = loadingDialog?.findViewById<TextView>(R.id.pd_confirm)!!
            leftBtn.text = activity.getString(R.string.task_center_wait_give_up)
            loadingDialog?.findViewById<TextView>(R.id.pd_cancel)!!.setOnClickListener {
                isClickGiveUp = false
                loadingDialog?.dismiss()
            }
            leftBtn.setOnClickListener {
                isClickGiveUp = true
                loadingDialog?.dismiss()
                progressAnimator?.cancel()
                finishWithoutEdit()
            }
            // Closing the dialog without giving up opens the editor if both completion flags are
            // set; completeLoading and mEndObserver rely on this path when they returned early
            // because the dialog was showing.
            loadingDialog!!.setOnDismissListener {
                Log.e(
                    "tracelog",
                    "mIsClickGiveUp:$isClickGiveUp mProgress:$progress mIsEditComponentFinish:$isEditComponentFinish mIsUpdateProgressUI:$isUpdateProgressUI"
                )
                if (!isClickGiveUp && isEditComponentFinish && isUpdateProgressUI) {
                    jumpToEdit()
                }
            }
        }
        // Reset on every show, so an earlier give-up choice does not carry over.
        isClickGiveUp = false
        loadingDialog?.show()
    }

    fun showRetryDialog() {
        if (retryDialog == null) {
            retryDialog = PopupDialog(activity)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_popup, null, false)
            retryDialog?.setContentView(view)
            retryDialog?.findViewById<TextView>(R.id.pd_content)?.text = activity.getString(R.string.failed_dialog_title)
            retryDialog?.findViewById<TextView>(R.id.pd_title)?.text = activity.getString(R.string.no_network_subtitle)
            val rightBtn = retryDialog?.findViewById<TextView>(R.id.pd_confirm)!!
            rightBtn.text = activity.getString(R.string.task_center_retry)
            val leftBtn = retryDialog?.findViewById<TextView>(R.id.pd_cancel)!!
            leftBtn.setOnClickListener { retryDialog?.dismiss() }
            // With no connection only a toast is shown and the dialog stays open; otherwise
            // listeners and progress are reset and the download is requested again.
            rightBtn.setOnClickListener {
                if (!NetworkUtils.isConnected(context)) {
                    ToastUtils.show(context, context.getString(R.string.internet_check_fail))
                    return@setOnClickListener
                }
                isRetrying = true
                retryDialog?.dismiss()
                unregisterObservers()
                currentProgress = 0
                setProgress(0)
                restartPreload()
            }
            // Any close other than Retry, such as the cancel button or back, ends the task without
            // editing.
            retryDialog!!.setOnDismissListener { if (!isRetrying) finishWithoutEdit() }
        }
        isRetrying = false
        retryDialog?.show()
    }

    fun showAiGcExitDialog() {
        if (aiGcExitDialog == null) {
            // Selections are ignored once editing has finished: 0 cancels the task and gives up,
            // while any other value goes home.
            aiGcExitDialog = TaskStateAlterDialog(activity, DialogType.Retain) { selected ->
                if (!isEditComponentFinish) {
                    if (selected == 0) {
                        ComponentAutoEffectJob.cancelTask()
                        Analytics.logEventWithParam("template_preprocess_popup_click", "cause", "give_up")
                        finishWithoutEdit()
                    } else {
                        Analytics.logEventWithParam("template_preprocess_popup_click", "cause", "wait_in_background")
                        jumpToHome()
                    }
                }
            }
        }
        aiGcExitDialog?.show()
        Analytics.logEvent("template_preprocess_popup_show")
    }

    private fun showFailDialog(messageRes: Int) {
        // No dialog is built for a destroyed activity; the UI work is posted to the main thread,
        // so job callbacks can call this from any thread.
        if (EngineHelper.isActivityDestroyed(activity)) {
            return
        }
        activity.runOnUiThread {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_detect_failed, null, false)
            val failDialog = FailDialog(activity, DensityUtils.dp2px(context, 280f), 0)
            failDialog.setCancelable(false)
            failDialog.setContentView(view)
            failDialog.setCanceledOnTouchOutside(true)
            val confirmView = view.findViewById<TextView>(R.id.tv_confirm)
            confirmView.setText(R.string.fail_dialog_confirm)
            confirmView.setOnClickListener { failDialog.dismiss() }
            // However the dialog is closed, the task ends through exitWithResult.
            failDialog.setOnDismissListener { exitWithResult() }
            (failDialog.findViewById<View>(R.id.tv_message) as? TextView)?.text = activity.getString(messageRes)
            failDialog.show()
        }
    }
    // endregion

    // region Background Entry
    fun showBackgroundEntry() {
        // Each call shows the button and sets its click handler again, and that handler goes home.
        val button = binding.backgroundEntry
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            Analytics.logEvent("template_preprocess_home_click")
            Analytics.logEventWithParam("template_wait_background_click", "type", "MV")
            jumpToHome()
        }
    }
    // endregion

    // region Progress
    private fun setProgress(value: Int) {
        this.progress = value
        updateProgressBar(progress)
    }

    // The host progress bar is capped at 90 until the task finishes.
    override fun updateProgressBar(value: Int) {
        // Even the 100 set by completeLoading reaches the host as 90.
        if (value >= 90) {
            hostCallback.onTaskProgress(90)
        } else {
            hostCallback.onTaskProgress(value)
        }
    }

    private fun updateProgressAnimated(value: Int, duration: Long) {
        // Lower or equal targets and zero durations are applied at once; a target of 40 with the
        // bar at 60 is simply set.
        if (value <= progress || duration == 0L) {
            setProgress(value)
            return
        }
        // Only one animator runs at a time: starting a new one cancels the previous one, and every
        // frame goes through setProgress.
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofInt(progress, value).apply {
            this.duration = duration
            addUpdateListener { anim -> setProgress(anim.animatedValue as Int) }
            start()
        }
    }
    // endregion

    // region Private: MV-Specific Helpers
    private fun completeLoading() {
        // Observers and animation are stopped before 100 is forced, so no late event can pull the
        // bar back.
        unregisterObservers()
        progressAnimator?.cancel()
        setProgress(100)
        if (!isAiGcType) {
            // For non-AIGC material, an open loading dialog leaves the jump to its dismiss
            // listener.
            loadingDialog?.let { if (it.isShowing) return }
        }
        // Set before isPaused is checked, so onResume can carry out the jump if the activity is
        // paused now.
        shouldJumpOnResume = true
        if (!isPaused) jumpToEdit()
    }
    // endregion

    companion object {
        private const val TAG = "ComponentTaskActivity"
    }
}
