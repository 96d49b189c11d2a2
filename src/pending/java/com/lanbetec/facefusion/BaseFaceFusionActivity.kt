/*
 * Abstract base screen that shows a face fusion loading page and leaves the fusion work to
 * subclasses through startFusion, onHomeRequested and onExitRequested. onCreate sets the inflated
 * binding as content, wires the header buttons and guidance animation in setupViews, records the
 * start time, reads the template item from the intent and then starts fusion. A main-looper
 * handler shows a countdown in mFusionState when a subclass posts tickMessageWhat. Back and cancel
 * both open one cached exit dialog, and the ad listener runs pendingAction once when an ad closes.
 */
package com.lanbetec.facefusion

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.FullscreenHelper
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.view.FailDialog
import com.cydelor.common.utils.DensityUtils
import listener.TaskListener
import ads.AdListener2
import category.CategoryUtils
import analytics.Analytics
import gallery.R
import databinding.ActivityFaceFusionBinding

/**
 * 换脸页面 Activity，必须要有传入的模版数据
 */
abstract class BaseFaceFusionActivity : BaseEditActivity(), TaskListener {

    private val fromSource: String? by lazy {
        intent.getStringExtra("face_fusion_from")
    }

    /**
     * Set in onCreate; it is lateinit, so reading it before onCreate throws.
     */
    protected lateinit var appContext: Context

    private var exitDialog: FailDialog? = null
    /**
     * Decides what the dialog's confirm button does: while false it also calls onHomeRequested,
     * while true it only dismisses.
     */
    private var resultReady = false
    /**
     * While true, onAdClosed keeps pendingAction instead of running it; the quit button resets it
     * to false.
     */
    protected var callbackPaused = false
        private set
    /**
     * Epoch milliseconds from onCreate, used for the whole seconds logged by the exit dialog and
     * finish.
     */
    private var startTime = 0L

    private val savePath: String? by lazy {
        intent.getStringExtra("face_driven_save_path")
    }

    /**
     * Reading this the first time also sets waitTextLength to the third line's length and
     * placeholderIndex to where "%d" sits in the joined text (-1 if absent), so both stay 0 until
     * then.
     */
    private val fusionWaitMessage: String by lazy {
        val placeholderText = resources.getString(R.string.str_face_fusion_wait_1)
        val tipsText = resources.getString(R.string.str_face_fusion_wait_2)
        val counterText = resources.getString(R.string.str_face_fusion_wait_3)
        waitTextLength = counterText.length
        "$placeholderText\n$tipsText\n$counterText".also {
            placeholderIndex = it.indexOf("%d")
        }
    }

    protected val waitHint: String by lazy {
        resources.getString(R.string.str_wait_a_second)
    }

    private val busyMessage: String by lazy {
        resources.getString(R.string.str_face_fusion_busy)
    }

    protected val binding: ActivityFaceFusionBinding by lazy {
        ActivityFaceFusionBinding.inflate(layoutInflater)
    }

    protected lateinit var mFusionState: TextView
    protected var pendingAction: Runnable? = null
    private var isDebugMode = false
    protected var placeholderIndex = 0
    protected var waitTextLength = 0
    /**
     * Ticks left to show; the handler decrements it once per tick.
     */
    protected var countdown = 0

    /**
     * Only messages with this id are handled, so each subclass picks its own.
     */
    protected abstract val tickMessageWhat: Int

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == tickMessageWhat) {
                // With countdown 3, ticks 500 ms apart show 3, 2, 1 and then waitHint, after which
                // no further message is posted.
                val stateText = if (countdown > 0) {
                    String.format(
                        resources.configuration.locale,
                        busyMessage,
                        countdown
                    )
                } else {
                    waitHint
                }
                mFusionState.text = stateText
                if (countdown > 0) {
                    countdown--
                    sendEmptyMessageDelayed(tickMessageWhat, 500)
                }
            }
        }
    }

    /**
     * 回调时执行待处理的操作
     */
    private val listener: AdListener2 = object : AdListener2 {
        override fun onAdLoaded() {

        }

        override fun onAdClosed() {
            // Reads the action before the pause check, so a paused callback leaves it in place for
            // a later close.
            val action = pendingAction ?: return
            if (callbackPaused) {
                return
            }
            // Cleared only after running; if run throws, the action stays pending.
            action.run()
            pendingAction = null
        }

        override fun onAdShown() {
            Analytics.logAdShown()
        }

        override fun onAdLoadFailed() {

        }
    }

    /**
     * 新增用户动效引导
     */
    private fun addGuidanceView() {
        val layout = findViewById<ConstraintLayout>(R.id.root_layout)
        val view = LottieAnimationView(this)
        val id = R.id.lottie_guidance
        view.id = id
        view.setImageAssetsFolder("lottie/guidance/finger/images")
        view.setAnimation("lottie/guidance/finger/data.json")
        view.q(true)
        // Full width, height and side margins come from dimension resources.
        val param = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            resources.getDimension(R.dimen.guidance_height).toInt()
        ).apply {
            i = R.id.guide_anchor
            marginStart = resources.getDimension(R.dimen.guidance_margin_start).toInt()
            marginEnd = resources.getDimension(R.dimen.guidance_margin_end).toInt()
        }
        view.layoutParams = param
        view.s()
        layout.addView(view)
    }

    /**
     * 关闭用户动效引导
     */
    private fun hideGuidanceView() {
        // Null when the guidance was never added, so the hide does nothing.
        val view = findViewById<LottieAnimationView>(R.id.lottie_guidance)
        if (view != null) {
            AppConfigCache.updateGuidanceState()
            view.visibility = View.GONE
            view.r()
        }
    }

    /**
     * 显示退出确认的 Dialog
     */
    private fun showExitDialog() {
        // The dialog is built on first use and reused, so listeners are attached once and later
        // calls only relabel confirm.
        var dialog = exitDialog

        if (dialog == null) {
            val maxWidth = DensityUtils.dp2px(this, 280f)
            dialog = FailDialog(this, maxWidth, 0).also {
                exitDialog = it
            }
            val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_face_fusion_exit, null, false).also {
                    dialog.setContentView(it)
                }

            dialogView.findViewById<TextView>(R.id.tv_confirm)
                .also { btn ->
                    btn.setText(R.string.str_face_fusion_dialog_ok)
                    btn.setOnClickListener {
                        exitDialog?.dismiss()
                        // Once the result is ready, confirming just closes the dialog and stays on
                        // the page.
                        if (!resultReady) {
                            onHomeRequested()
                        }
                    }
                }
            dialogView.findViewById<TextView>(R.id.tv_cancel)
                .also { btn ->
                    if (FullscreenHelper.isEnabled()) {
                        val nightColor = resources.getColor(R.color.dialog_cancel_text)
                        btn.setTextColor(nightColor)
                    }
                    btn.setText(R.string.str_face_fusion_dialog_quit)
                    btn.setOnClickListener {
                        exitDialog?.dismiss()
                        // Subclass cleanup runs before finish, which then logs the stay time.
                        onExitRequested()
                        callbackPaused = false
                        finish()
                    }
                }
        }

        // Integer division: 12,900 ms since start logs 12.
        val duration = (System.currentTimeMillis() - startTime) / 1000
        Analytics.logEventWithParams(
            "AIface_loadingPage_stayDia_show",
            mapOf(
                "time" to duration.toString(),
                "from" to templateItem!!.category.toString()
            )
        )

        // Relabeled on every show, since resultReady can differ from when the dialog was built.
        dialog.findViewById<TextView>(R.id.tv_confirm).apply {
            when {
                resultReady -> setText(R.string.str_face_fusion_dialog_ok)
                else -> setText(R.string.str_face_fusion_dialog_home)
            }
        }
        dialog.show()
    }

    /**
     * 设置事件回调
     */
    fun setupViews() {
        // The guidance appears only outside fullscreen mode and while the config cache asks for
        // it.
        if (!FullscreenHelper.isEnabled() && AppConfigCache.needShowGuidance()) {
            addGuidanceView()
        }
        // 点击首页按钮
        binding.header.tvHome.setOnClickListener {
            Analytics.logEvent("AIface_loadingPage_home_click")
            // Same condition as when adding, so the hide is only tried when the view could exist.
            if (!FullscreenHelper.isEnabled() && AppConfigCache.needShowGuidance()) {
                hideGuidanceView()
            }
            onHomeRequested()
        }
        // 点击退出按钮
        binding.header.tvCancel.setOnClickListener {
            Analytics.logEvent("AIface_loadingPage_cancel_click")
            showExitDialog()
        }
        // 点击返回按钮
        binding.back.setOnClickListener {
            onBackPressed()
        }

        // Assigned last; a tick handled before setupViews would hit an uninitialized lateinit.
        mFusionState = findViewById(R.id.tv_state)
    }

    /**
     * Calls super first, then logs the category type name and the elapsed seconds on every finish.
     */
    override fun finish() {
        super.finish()
        val duration = (System.currentTimeMillis() - startTime) / 1000
        Analytics.logEventWithParams(
            "AIface_loadingPage_time",
            mapOf(
                "type" to CategoryUtils.getTypeName(templateItem!!.category),
                "time" to duration.toString()
            )
        )
    }

    protected abstract fun onHomeRequested()

    protected abstract fun onExitRequested()

    /**
     * Back never finishes directly; it always goes through the exit dialog.
     */
    override fun onBackPressed() {
        Analytics.logEventWithParam("AIface_loadingPage_back_click", "from", templateItem!!.category.toString())
        showExitDialog()
    }

    protected abstract fun startFusion()

    private var loadingDialog: LoadingDialog? = null
    private var templateItem: TemplateItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appContext = applicationContext

        // The content must be set before setupViews, whose findViewById calls need the inflated
        // layout.
        setContentView(binding.root)

        setupViews()
        startTime = System.currentTimeMillis()

        isDebugMode = AppConfigCache.isVip(false)

        // Back, exit dialog and finish all read this with !!, so the intent must carry the
        // template item.
        templateItem = intent.getParcelableExtra("key_mv_entry_info")
        Analytics.logEventWithParam("AIface_loadingPage_show", "from", templateItem?.category.toString())
        // Runs last, once views, start time and template item are ready.
        startFusion()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is released only when it was still showing.
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                loadingDialog = null
            }
        }
    }
}
