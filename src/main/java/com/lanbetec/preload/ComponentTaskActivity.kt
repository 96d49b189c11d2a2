/*
 * Shows a progress screen while a template's materials are checked or downloaded and its elements
 * are then processed by ComponentAutoEffectJob, and finally opens the editor or returns a result.
 * The path is initFromIntent, then checkTemplateExists, then either initMvData directly or
 * startLoading; startLoading listens on LiveEventBus keys until a matching success event registers
 * endObserver, and onEndObserved starts the job. Job callbacks and progressRunnable both drive the
 * bar and converge on handleCompletion. With no local template, download progress fills 0–50 and
 * processing fills 50–100. While the exit dialog is showing, a finished run waits and jumps to the
 * editor from that dialog's dismiss listener.
 */
package com.lanbetec.preload

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import category.CategoryUtils
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.StaticElement
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.component.TaskInfo
import com.cydelor.base.manager.AutoEffectNavigator
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.other.FontHelper
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.view.FailDialog
import com.cydelor.base.view.PopupDialog
import com.cydelor.base.view.aitask.DialogType
import com.cydelor.base.view.aitask.TaskStateAlterDialog
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.WindowUtils
import analytics.Analytics
import route.RouteBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import immersion.ImmersionCallback
import toast.ToastUtils
import resource.R
import databinding.ActivityComponentTaskBinding

class ComponentTaskActivity : BaseEditActivity(), ImmersionCallback {

    /**
     * Index of the runnable's current simulated step, running from 0 up to the element count
     * inclusive; initMvData resets it to 0.
     */
    private var stepIndex = 0
    /**
     * Read from the intent with the same default of 100; nothing else in this class reads it.
     */
    private var compoundCategory = 100
    private var compoundRatio = CategoryUtils.DEFAULT_RATIO
    private var compoundResource: String? = null
    private var compoundTemplateId: String = "0"
    private var mvView: View? = null
    /**
     * Elements to be processed; null or empty means there is no processing phase, and the flow
     * jumps to the editor once materials are present.
     */
    protected var elementList: ArrayList<StaticElement>? = null
        private set

    private var retryProgress = 0

    /**
     * progressParts is 99 divided by the element count and progressRemainder is what is left over,
     * so the last step lands on exactly 99. With 4 elements, parts 24 and remainder 3 give steps
     * 3, 27, 51, 75, 99.
     */
    private var progressParts = 0
    private var progressRemainder = 0
    /**
     * Mirrors the value last written to the progress bar; updateProgress compares against it to
     * skip repeated writes, and animators start from it.
     */
    private var progress = 0

    private var loadingDialog: PopupDialog? = null
    private var retryDialog: PopupDialog? = null
    private var aiGcExitDialog: Dialog? = null

    /**
     * Set by the exit dialog's give-up button so that its dismiss listener does not also jump to
     * the editor.
     */
    private var isClickGiveUp = false
    private var isRetryClicked = false
    /**
     * True once the work is done. Outside AI-GC mode, the jump to the editor also needs
     * isUpdateProgressUI, so both the job and the stepped animation must have finished.
     */
    private var isEditComponentFinish = false

    /**
     * AI-GC mode completes as soon as the job reports, pauses the job in onPause, and offers the
     * background-wait dialog. Entry from home sets it, and onAiGcStateChanged can change it.
     */
    private var isAiGcType = false
    /**
     * Set when progressRunnable reaches its last step, or at once when nothing needs processing.
     */
    private var isUpdateProgressUI = false
    /** 是否从Home或详情页进入MV */
    private var isFromHome = false
    
    private val binding: ActivityComponentTaskBinding by lazy {
        ActivityComponentTaskBinding.inflate(layoutInflater)
    }
    private var progressAnimator: ValueAnimator? = null

    private var templateItem: TemplateItem? = null
    private var successObserver: Observer<String>? = null
    private var failedObserver: Observer<String>? = null
    private var progressObserver: Observer<String>? = null
    private var startDownloadObserver: Observer<String>? = null
    
    private var isTemplateExist = false
    /**
     * Guards the success observer so that only the first matching success event per loading
     * attempt starts the end-of-processing listener; startLoading clears it.
     */
    private var hasReceived = false // 防止重复注册观察者

    /**
     * Kept as one instance so releaseObservers can remove exactly what the success observer
     * registered.
     */
    private val endObserver = Observer<Boolean> { onEndObserved(it) }

    /**
     * Moves the bar one element per 1100 ms until it reaches the element count, then marks the
     * animation done and completes if the job has already finished; otherwise onComplete finishes
     * later.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            // Element count, or 0 when the list is null or empty, in which case only one pass
            // runs.
            val len = if (elementList?.size ?: 0 > 0) elementList!!.size else 0
            // Steps 0 to len inclusive each post a target, so the final target is 99 and
            // handleCompletion adds the last point.
            if (stepIndex <= len) {
                if (isTemplateExist) {
                    val progress = (stepIndex * progressParts + progressRemainder)
                    animateProgress(progress, 1100L)
                } else {
                    // Without a local template, the download used the first half, so steps map
                    // into 50–99. With 4 elements, step 0 gives (3*0.5).toInt()+50 = 51 and step 4
                    // gives 99.
                    val progress = ((stepIndex * progressParts + progressRemainder) * 0.5).toInt() + 50
                    animateProgress(progress, 1100L)
                }
            }
            if (stepIndex == len) {
                isUpdateProgressUI = true
                if (isEditComponentFinish) {
                    handleCompletion()
                }
                return
            }
            // Reposts itself on mHandler; releaseObservers removes the pending post.
            stepIndex++
            mHandler!!.postDelayed(this, 1100L)
        }
    }

    /**
     * Receives the job's events; these move the bar and decide when completion or an error dialog
     * happens.
     */
    private val effectJobCallback = object : ComponentAutoEffectJob.Callback {
        // Job progress is shown as is when materials were already local; otherwise it is halved
        // and moved up by 50, so 40 becomes 70.
        override fun onProgress(progress: Int) {
            Logger2.d("preedit", "process---$progress")
            if (isTemplateExist) {
                updateProgress(progress)
            } else {
                updateProgress((progress * 0.5f).toInt() + 50)
            }
        }

        // On entry from home, the job may already be partway through, so the bar is synced to its
        // current progress.
        override fun onPrepared() {
            if (isFromHome) {
                updateProgress(ComponentAutoEffectJob.getProgress())
            }
            showHomeButton()
        }

        override fun onComplete() {
            Logger2.d("preedit", "onComplete mIsAiGcType：$isAiGcType")
            isEditComponentFinish = true
            // In AI-GC mode, open dialogs are closed and the flow completes at once; otherwise it
            // waits until progressRunnable has finished stepping.
            if (isAiGcType) {
                if (aiGcExitDialog?.isShowing == true) {
                    aiGcExitDialog?.dismiss()
                }
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }
                handleCompletion()
            } else {
                if (isUpdateProgressUI) {
                    handleCompletion()
                }
            }
        }

        // onError, onFail and onDownloadFailed all end in the non-cancelable failure dialog, whose
        // confirm button finishes with a back-to-detail result.
        override fun onError() {
            postProgressToUi(R.string.component_error_unknown)
        }

        override fun onFail() {
            postProgressToUi(R.string.component_error_unknown)
        }

        override fun onDownloadFailed() {
            postProgressToUi(R.string.material_resource_download_failed)

        }

        // Leaving AI-GC mode restarts the stepped animation; removing first keeps a single copy of
        // the runnable queued.
        override fun onAiGcStateChanged(isAiGc: Boolean) {
            isAiGcType = isAiGc
            if (!isAiGc) {
                mHandler?.removeCallbacks(progressRunnable)
                mHandler?.post(progressRunnable)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val screenWidth: Int = DensityUtils.getScreenWidth(applicationContext)
        // On screens at least 720 px wide, the background is decoded at half the screen width with
        // a fixed aspect ratio. For 1080 px that is 540 by 960.
        if (screenWidth >= 720) {
            val windowWidth: Float = screenWidth * 1.0f / 2
            val windowHeight = windowWidth / 0.5622189f

            Glide.with(this)
                .load(R.drawable.we_bg_component_task_img)
                .override(windowWidth.toInt(), windowHeight.toInt())
                .centerCrop()
                .into(binding.backgroundImage)
        } else {
            Glide.with(this)
                .load(R.drawable.we_bg_component_task_img)
                .centerCrop()
                .into(binding.backgroundImage)
        }

        // 设置刘海屏高度
        if (WindowUtils.hasNotch(this)) {
            binding.topContainer.layoutParams.height =
                DensityUtils.getDimenPx(this@ComponentTaskActivity, R.dimen.we_notch_height)
        }

        binding.closeButton.setOnClickListener{
            showExitDialog()
        }

        // Reads the intent last, after the layout and close button are ready, because it may
        // finish the activity or start loading.
        initFromIntent()
    }

    override fun onDestroy() {
        // Observers and the pending runnable are removed before the job is destroyed, so that no
        // late event reaches a destroyed activity.
        releaseObservers()
        ComponentAutoEffectJob.destroy(true)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Only AI-GC processing is paused when the screen leaves the foreground.
        if (isAiGcType) {
            ComponentAutoEffectJob.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        templateItem?.let {
            Analytics.trackEvent("template_preprocess_show", "templates", "${it.groupName}_${it.resId}")
        }
    }

    override fun getPagePath(): String = "/gallery/preedit"


    /**
     * Finishes at once when the template item or the resource string is missing; the element list
     * may be null.
     */
    private fun initFromIntent() {
        templateItem = intent.getParcelableExtra("key_mv_entry_info")
        if (templateItem == null) {
            finish()
            return
        }
        compoundRatio = intent.getFloatExtra("compound_ratio", CategoryUtils.DEFAULT_RATIO)
        compoundCategory = intent.getIntExtra("compound_category", 100)
        compoundResource = intent.getStringExtra("compound_resource")
        compoundTemplateId = intent.getStringExtra("compound_template_id") ?: "0"
        elementList = intent.getParcelableArrayListExtra<StaticElement>("compound_elements_list")

        if (compoundResource.isNullOrEmpty()) {
            finish()
            return
        }
        val type = intent.getStringExtra("arg_to_pre_edit")
        // Entry from home or detail turns on both the from-home path and AI-GC mode.
        if (!type.isNullOrEmpty() && type == "arg_from_home_or_detail_to_pre_edit_mv") {
            isFromHome = true
            isAiGcType = true
        }

        // Per-step increments are computed only when there are elements, which avoids dividing by
        // zero.
        if ((elementList?.size ?: 0) > 0) {
            val size = elementList!!.size
            progressParts = 99 / size
            progressRemainder = 99 % size
            Log.e("preedit", "mProgressParts:$progressParts mProgressRemainder:$progressRemainder")
        }
        templateItem?.let {
            // Exact float matching picks the preview frame: 0.75 and 1.7777778 select their own
            // image views, and any other ratio falls back to the square view.
            val imageView: ImageView = when (compoundRatio) {
                0.75f -> findViewById(R.id.image_3_4)
                1.7777778f -> findViewById(R.id.image_16_9)
                else -> findViewById(R.id.image_1_1)
            }
            Glide.with(this)
                .load(VibeBitmapServerUtil.buildImageUrl(it.iconUrl))
                .placeholder(R.drawable.we_pic_placeholder)
                .error(R.drawable.we_pic_placeholder)
                .into(imageView)
        }
        checkTemplateExists()
    }

    /**
     * 检查模板是否存在
     */
    private fun checkTemplateExists() {
        // The callback decides between three paths: local template with elements, local template
        // without elements, or a download.
        ResourceStateManager.instance.checkTemplateMaterial(templateItem!!, applicationContext) {
            isTemplateExist = templateItem?.isTemplateExist == true
            if (isTemplateExist) {
                // With nothing to process, the bar animates to 100 over one second and the
                // coroutine then marks everything finished.
                if (elementList?.size ?: 0 > 0) {
                    initMvData()
                } else {
                    animateProgress(100, 1000L)
                    lifecycleScope.launch {
                        delay(1000L)
                        updateProgress(100)
                        isUpdateProgressUI = true
                        isEditComponentFinish = true
                        // If the exit dialog is open, the jump is left to its dismiss listener,
                        // which sees both flags set.
                        if (loadingDialog?.isShowing == true) {
                            return@launch
                        }
                        jumpToEdit()
                    }
                }
            } else {
                // 检查网络是否可用
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    // Without a network, the retry dialog opens instead of starting a download.
                    showRetryDialog()
                    return@checkTemplateMaterial
                }
                // 开始加载资源
                startLoading()
            }
        }
    }

    /**
     * 注册加载状态观察者
     */
    private fun registerLoadingStateObservers() {
        // The success and failure observers are created once and the same instances are registered
        // again on retry; the progress observer is rebuilt on every call.
        if (successObserver == null) {
            successObserver = Observer { templateId ->
                Logger2.i(
                    "ComponentTaskActivity",
                    "receiver Load success observer $templateId --- templateId : ${templateItem?.resId} -- hasReceived : $hasReceived"
                )
                // The event payload is compared with the template's resId as text; events for
                // other templates are ignored.
                if (templateItem?.resId.toString() == templateId && !hasReceived) {
                    hasReceived = true
                    successObserver?.let {
                        LiveEventBus.get("success_id", String::class.java)
                            .removeObserver(it)
                    }
                    // Only after a matching success does the activity start listening for the
                    // end-of-processing signal handled by onEndObserved.
                    LiveEventBus.get<Boolean>("PROCESS_END_AFTER_DOWNLOAD_SUCCESS_ID")
                        .observeForever(endObserver)
                    FontHelper.loadFontDependencies(templateItem?.extraObject?.resDep, "")
                }
            }

            // Unregisters itself before showing the toast and the retry dialog; a retry registers
            // it again.
            failedObserver = Observer {
                failedObserver?.let {
                    LiveEventBus.get("failed_id", String::class.java)
                        .removeObserver(it)
                }
                ToastUtils.show(applicationContext, getString(R.string.we_load_failed))
                showRetryDialog()
            }
        }

        progressObserver = Observer {
            // With elements, the download fills only half the bar, so a payload of 80 shows as 40;
            // without elements it uses the full range.
            val progressScale = if ((elementList?.size ?: 0) > 0) 0.5f else 1f
            updateProgress((it.toInt() * progressScale).toInt())
            // The observer removes itself at 100 so that later progress events cannot move the
            // bar.
            if (it.toInt() == 100) {
                progressObserver?.let { observer ->
                    LiveEventBus.get("progress_id", String::class.java)
                        .removeObserver(observer)
                }
            }
        }
        Logger2.i("ComponentTaskActivity", "register Load success observer")
        // success_id, failed_id and progress_id carry String payloads; releaseObservers removes
        // all three.
        LiveEventBus.get("success_id", String::class.java)
            .observeForever(successObserver!!)
        LiveEventBus.get("failed_id", String::class.java)
            .observeForever(failedObserver!!)
        LiveEventBus.get("progress_id", String::class.java)
            .observeForever(progressObserver!!)
        Logger2.log("registerLoadingStateObserver")
    }

    /**
     * 注册开始下载观察者
     */
    private fun registerStartDownloadObserver() {
        // A one-shot observer: it records the start-of-download event once, using the payload as
        // an integer, then unregisters itself.
        startDownloadObserver = Observer {
            // 添加埋点：template_start_download
            templateItem?.let {
                Analytics.trackEvent(
                    "template_start_download",
                    "templates",
                    "${it.groupName}_${it.resId}"
                )
            }
            // 记录template_start_download事件到RecoAlgorithm
            RecoAlgorithm.recordEvent(
                "template_start_download",
                it.toInt()
            )
            // 解绑
            unregisterStartDownloadObserver()
        }
        LiveEventBus.get("template_start_download", String::class.java)
            .observeForever(startDownloadObserver!!)
    }

    /**
     * 设置进度条
     */
    private fun updateProgress(value: Int) {
        // 如果进度相同则不更新
        if (progress == value) return
        // 更新进度
        progress = value
        // Callers include animator ticks, job callbacks and bus events; the equality check above
        // drops repeats.
        binding.progressBar.progress = value
    }

    /**
     * 动画更新进度值
     */
    fun animateProgress(targetProgress: Int, duration: Long) {
        // Only forward moves with a nonzero duration are animated, starting from the current
        // value. Target 51 from 40 animates, while 30 or a zero duration sets the value at once.
        if (targetProgress > progress && duration != 0L) {
            // Cancelling first keeps a single animator driving the bar, so two animators never
            // write the bar at once.
            progressAnimator?.cancel() // 取消之前的动画
            progressAnimator = ValueAnimator.ofInt(progress, targetProgress).apply {
                this.duration = duration
                addUpdateListener { animation ->
                    updateProgress(animation.animatedValue as Int)
                }
                start()
            }
        } else {
            updateProgress(targetProgress)
        }
    }

    /**
     * 初始化MV数据
     */
    protected fun initMvData() {
        // ViewStub.inflate replaces the stub in the hierarchy, so the lookup of mv_stub succeeds
        // only on the first call.
        Logger2.d("preedit", "initMvData")
        (findViewById<View>(R.id.mv_stub) as ViewStub).inflate()
        stepIndex = 0
        isUpdateProgressUI = false

        // Reuses the job's current task when it has one, so a task started before this screen
        // opened continues.
        val taskInfo = ComponentAutoEffectJob.getTaskInfo() ?: TaskInfo(templateItem, elementList)
        mvView = findViewById(R.id.component_preedit_pre_view)
        mvView?.let { mv ->
            if (isFromHome) {
                // Entry from home attaches to an existing job and keeps the preview invisible,
                // then syncs progress or completes at once if the job is already finished.
                showHomeButton()
                ComponentAutoEffectJob.setCallback(effectJobCallback)
                ComponentAutoEffectJob.attachView(mv)
                mv.visibility = View.INVISIBLE
                if (ComponentAutoEffectJob.isProcessing()) {
                    updateProgress(ComponentAutoEffectJob.getProgress())
                } else if (ComponentAutoEffectJob.isFinished()) {
                    updateProgress(100)
                    isEditComponentFinish = true
                    handleCompletion()
                }
            } else {
                // From detail, a new task is started before the callback and view are attached.
                ComponentAutoEffectJob.startTask(taskInfo)
                ComponentAutoEffectJob.setCallback(effectJobCallback)
                ComponentAutoEffectJob.attachViewFromDetail(mv)
            }
        }
    }

    /**
     * The button is wired each time it is shown; a tap clears the job and goes home.
     */
    fun showHomeButton() {
        binding.homeButton.visibility = View.VISIBLE
        binding.homeButton.setOnClickListener {
            Analytics.trackEvent("template_preprocess_home_click")
            navigateHome()
        }
    }

    fun navigateHome() {
        // Clears the job before navigating; FLAG_ACTIVITY_CLEAR_TOP brings the existing home
        // screen forward.
        ComponentAutoEffectJob.clear()
        val homePath = "/home/main"
        val builder: RouteBuilder = RouterHelper.getInstance().build(homePath)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ARouterHelper.navigateOptional(builder, this, true)
    }

    fun showAiGcExitDialog() {
        // The dialog is built once and reused on each show.
        if (aiGcExitDialog == null) {
            aiGcExitDialog = TaskStateAlterDialog(this, DialogType.Retain) {
                // Choices are ignored once processing has finished. Choice 0 cancels the task and
                // finishes; any other choice leaves the job running and goes home.
                if (!isEditComponentFinish) {
                    if (it == 0) {
                        ComponentAutoEffectJob.cancelTask()
                        Analytics.trackEvent("template_preprocess_popup_click", "cause" , "give_up")
                        cancelAndFinish()
                    } else {
                        Analytics.trackEvent("template_preprocess_popup_click", "cause" , "wait_in_background")
                        navigateHome()
                    }
                }
            }
        }
        aiGcExitDialog?.show()
        Analytics.trackEvent("template_preprocess_popup_show")
    }

    fun showExitDialog() {
        // Built once. Continue only dismisses; give up cancels the animator and finishes without a
        // result.
        if (loadingDialog == null) {
            loadingDialog = PopupDialog(this)
            val inflater = LayoutInflater.from(this)
            val dialogView = inflater.inflate(R.layout.we_dialog_component_auto_exit, null, false)
            loadingDialog?.setContentView(dialogView)

            dialogView.findViewById<TextView>(R.id.tv_pop_up_title)?.text = getString(R.string.component_loading_exit_title)
            val giveUpTv = dialogView.findViewById<TextView>(R.id.tv_give_up)
            giveUpTv.text = getString(R.string.component_btn_give_up)
            dialogView.findViewById<TextView>(R.id.tv_continue).setOnClickListener {
                isClickGiveUp = false
                loadingDialog?.dismiss()
            }

            giveUpTv.setOnClickListener {
                isClickGiveUp = true
                loadingDialog?.dismiss()
                progressAnimator?.cancel()
                cancelAndFinish()
            }
            loadingDialog?.setOnDismissListener {
                Log.e("preedit", "mIsClickGiveUp:$isClickGiveUp mProgress:$progress mIsEditComponentFinish:$isEditComponentFinish mIsUpdateProgressUI:$isUpdateProgressUI")
                // A dismiss without giving up resumes any completion that was held back while the
                // dialog was open, but only when both completion flags are set.
                if (!isClickGiveUp) {
                    if (isEditComponentFinish && isUpdateProgressUI) {
                        jumpToEdit()
                    }
                }
            }
        }
        // Reset before every show, so that a give-up from an earlier showing does not block the
        // jump.
        isClickGiveUp = false
        loadingDialog?.show()
    }

    private fun postProgressToUi(stringId: Int) {
        // runOnUiThread builds the dialog on the UI thread whatever thread the job callback ran
        // on; a destroyed activity gets no dialog.
        if (isActivityDestroyed()) return
        runOnUiThread {
            val inflater = LayoutInflater.from(this@ComponentTaskActivity)
            // 初始化 Dialog
            val failDialog = FailDialog(
                this@ComponentTaskActivity,
                DensityUtils.dpToPx(this@ComponentTaskActivity, 280f),
                0
            )
            // Not cancelable, so the only way out is the confirm button, which returns a
            // back-to-detail result.
            failDialog.setCancelable(false)

            // 设置布局视图
            val view = inflater.inflate(R.layout.layout_dialog_retry, null, false)
            failDialog.setContentView(view)

            // 设置按钮点击事件
            val mTvSure = view.findViewById<TextView>(R.id.tv_sure)
            mTvSure.text = getString(R.string.ads_confirm)
            mTvSure.setOnClickListener {
                failDialog.dismiss()
                finishAndCancel()
            }
            // 设置文本内容
            val messageView = failDialog.findViewById<View>(R.id.tv_msg)
            // The message is set only when the layout's tv_msg is a TextView.
            if (messageView is TextView) failDialog.findViewById<TextView>(R.id.tv_msg).text =
                this@ComponentTaskActivity.getResources().getString(stringId)

            // 显示对话框
            failDialog.show()
        }
    }

    fun showRetryDialog() {
        // Reuses the exit-dialog layout, with the give-up button relabelled as retry.
        if (retryDialog == null) {
            retryDialog = PopupDialog(this)
            val inflater = LayoutInflater.from(this)
            val dialogView = inflater.inflate(R.layout.we_dialog_component_auto_exit, null, false)
            retryDialog?.setContentView(dialogView)

            dialogView.findViewById<TextView>(R.id.tv_pop_up_title)?.text = getString(R.string.component_retry_title)
            dialogView.findViewById<TextView>(R.id.tv_pop_up_des)?.text = getString(R.string.component_retry_message)
            dialogView.findViewById<TextView>(R.id.tv_give_up).apply {
                text = getString(R.string.component_btn_retry)
            }
            dialogView.findViewById<TextView>(R.id.tv_continue).setOnClickListener {
                retryDialog?.dismiss()
            }

            // Retry requires a network; otherwise a toast appears and the dialog stays open.
            dialogView.findViewById<TextView>(R.id.tv_give_up).setOnClickListener {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, this.getString(R.string.component_toast_no_network))
                    return@setOnClickListener
                }
                // Marked before dismissing so that the dismiss listener does not finish the
                // activity.
                isRetryClicked = true
                retryDialog?.dismiss()
                // Old observers and queued posts are dropped before loading restarts, and the bar
                // returns to 0.
                releaseObservers()
                retryProgress = 0
                updateProgress(0)
                startLoading()
            }
            // Any dismiss other than retry, including the continue button or a back press, ends
            // the activity.
            retryDialog?.setOnDismissListener {
                if (!isRetryClicked) {
                    cancelAndFinish()
                }
            }
        }
        // Cleared before each show, so only a retry during this showing prevents finishing.
        isRetryClicked = false
        retryDialog?.show()
    }

    /**
     * 结束回调
     */
    private fun onEndObserved(flag: Boolean) {
        // False signals are ignored.
        if (flag) {
            Logger2.d("preedit", "*****mEndObserver*******")
            // With elements, the download observers are dropped and processing starts; without
            // elements the flow is done and jumps to the editor unless the exit dialog holds it
            // back.
            if ((elementList?.size ?: 0) > 0) {
                releaseObservers()
                initMvData()
            } else {
                isEditComponentFinish = true
                isUpdateProgressUI = true
                if (loadingDialog?.isShowing == true) {
                    return
                }
                jumpToEdit()
            }
        }
    }

    private fun handleCompletion() {
        // Also removes the pending runnable, so stepping stops once the bar is forced to 100.
        releaseObservers()
        progressAnimator?.cancel()
        updateProgress(100)
        // AI-GC mode jumps even if the exit dialog is open. Otherwise the exit dialog's dismiss
        // listener performs the jump.
        if (isAiGcType || loadingDialog?.isShowing != true) {
            jumpToEdit()
        }
    }

    private fun startLoading() {
        // Cleared so the success observer accepts the next matching event after a retry.
        hasReceived = false
        // Observers go in before loadTemplateFiles, so that events sent during loading are caught.
        registerObservers()
        if (templateItem != null) {
            // 开始加载de资源
            ResourceStateManager.instance.loadTemplateFiles(templateItem!!, this)
        }
    }

    /**
     * 取消初始化
     */
    private fun finishAndCancel() {
        // Unlike cancelAndFinish, this returns RESULT_OK with backToDetail set to true.
        progressAnimator?.cancel()
        releaseObservers()
        releaseEffectJob(true)
        val resultIntent = Intent().apply {
            putExtra("backToDetail", true)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * 回退直接调整编辑页
     */
    private fun jumpToEdit() {
        // Read before releaseEffectJob clears and stops the job, so the editor still gets the
        // task.
        val taskInfo = ComponentAutoEffectJob.getTaskInfo()
        releaseEffectJob(false)
        Logger2.d("preedit", "jumpToEdit isFromHome:$isFromHome")
        // From home, the combine editor opens directly; from detail, a plain RESULT_OK goes back
        // to the caller.
        if (isFromHome) {
            AutoEffectNavigator.openCombineEdit(this, taskInfo)
        } else {
            setResult(Activity.RESULT_OK)
        }
        finish()
    }

    private fun registerObservers() {
        registerLoadingStateObservers()
        registerStartDownloadObserver()
    }

    private fun releaseEffectJob(isCallback: Boolean) {
        // Clears the job, then stops its task; isCallback is passed to stopTask as given, true on
        // cancel paths and false when jumping to the editor.
        ComponentAutoEffectJob.clear()
        ComponentAutoEffectJob.stopTask(isCallback)
    }

    private fun unregisterStartDownloadObserver() {
        startDownloadObserver?.let {
            LiveEventBus.get("template_start_download", String::class.java)
                .removeObserver(it)
        }
    }

    /**
     * 释放观察
     */
    private fun releaseObservers() {
        // removeCallbacksAndMessages(null) also drops any other posts on this handler.
        if (mHandler != null) {
            mHandler?.removeCallbacks(progressRunnable)
            mHandler?.removeCallbacksAndMessages(null)
        }
        // Called on retry, on completion, when processing starts and in onDestroy, so every bus
        // observer this class may have registered is removed, whether or not it is still
        // registered.
        unregisterStartDownloadObserver()
        successObserver?.let {
            LiveEventBus.get("success_id", String::class.java)
                .removeObserver(it)
        }
        failedObserver?.let {
            LiveEventBus.get("failed_id", String::class.java)
                .removeObserver(it)
        }
        progressObserver?.let {
            LiveEventBus.get("progress_id", String::class.java)
                .removeObserver(it)
        }
        LiveEventBus.get<Boolean>("PROCESS_END_AFTER_DOWNLOAD_SUCCESS_ID")
            .removeObserver(endObserver)
        Logger2.d("preedit", "remove callback")
    }

    override fun onBackPressed() {
        // In AI-GC mode, once the home button is visible, back offers the background-wait dialog;
        // in every other case it opens the plain exit dialog.
        if (isAiGcType) {
            if (binding.homeButton.visibility == View.VISIBLE) {
                showAiGcExitDialog()
            } else {
                showExitDialog()
            }
        } else {
            showExitDialog()
        }
    }

    /**
     * Cancels the animation, observers and job, then finishes without setting a result.
     */
    private fun cancelAndFinish() {
        progressAnimator?.cancel()
        releaseObservers()
        releaseEffectJob(true)
        finish()
    }
}
