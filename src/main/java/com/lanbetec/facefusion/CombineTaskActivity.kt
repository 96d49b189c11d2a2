/*
 * Shows a waiting screen while a template job is prepared, reading the template, photo path,
 * source and creation data from the launching intent. onCreate picks one PreloadTask by template
 * category, starts it, and runs a handler-driven progress animation; users who are not VIP also
 * get a banner ad. The task reports back through onTaskProgress, which for category 1414 with a
 * configured wait time starts a countdown that refreshes the banner and, on finishing, runs the
 * task's next-page runnable once its result is ready. finish, onDestroy and a VIP change seen in
 * onResume tear down the ads and stop the progress runnable.
 */
package com.lanbetec.facefusion

import ads.AdEventListener
import ads.AdListener2
import ads.AdManager
import analytics.Analytics
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import immersion.ImmersionCallback
import com.bumptech.glide.Glide
import com.lanbetec.preload.ActionPreloadTask
import com.lanbetec.preload.AiToolPreloadTask
import com.lanbetec.preload.BannerPreloadTask
import com.lanbetec.preload.ConfigPreloadTask
import com.lanbetec.preload.FaceFusionPreloadTask
import com.lanbetec.preload.MvPreloadTask
import com.lanbetec.preload.PhotoPreloadTask
import com.lanbetec.preload.PreloadProgressListener
import com.lanbetec.preload.PreloadTask
import com.lanbetec.preload.StylePreloadTask
import com.lanbetec.preload.Template103PreloadTask
import com.lanbetec.preload.Template112PreloadTask
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AigcCreationData
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.bean.isAiTool
import com.cydelor.base.bean.isAiVideo
import com.cydelor.base.bean.isMv
import com.cydelor.base.executors.threadpool.ThreadPoolHelper
import com.cydelor.base.manager.AppState
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.utils.ViewUtils
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.LayoutUtils
import com.cydelor.common.utils.Logger2
import databinding.CombineTaskBinding
import gallery.R
import toast.ToastUtils
import category.CategoryUtils

/**
 * 模板作图页面
 */
class CombineTaskActivity : BaseEditActivity(), PreloadProgressListener, ImmersionCallback {
    private val logTag: String = "FaceCombineTaskActivity"
    private var preloadTask: PreloadTask? = null

    private var startTime = 0L
    /**
     * Wait time from remote config, defaulting to 0; with 0 the countdown in onTaskProgress is
     * never started.
     */
    private val loadingWaitTime: Long by lazy {
        return@lazy AppConfigCache.getLoadingWaitTime(0L)
    }
    private val loadingWaitMillis: Long get() = loadingWaitTime
    /**
     * Banner refresh interval from remote config, defaulting to 0; anything under 1000 ms disables
     * the periodic refresh in countDownTimer.
     */
    private val refreshAdTime: Long by lazy {
        return@lazy AppConfigCache.getRefreshAdTime(0L)
    }

    private val refreshAdMillis: Long get() = refreshAdTime
    /**
     * Starts true and is set in onCreate to the inverse of the VIP flag, and cleared in onResume
     * if the user becomes VIP on this screen.
     */
    private var adsEnabled = true
    private var initialized = true

    private val mainHandler = Handler(Looper.getMainLooper())
    private val maxProgress = 99
    /**
     * Computed once at construction, so the countdown ticks about 99 times over the wait, e.g.
     * 9900 ms / 99 gives a 100 ms tick.
     */
    private val tickInterval = loadingWaitMillis / maxProgress
    private var progress = 0

    /**
     * Guards against starting countDownTimer more than once, since onTaskProgress is called
     * repeatedly.
     */
    private var timerStarted = false

    /**
     * 是否是1414模板
     */
    private fun isCategory1414Template(): Boolean = templateItem?.category == 1414

    /**
     * 是否是106模板
     */
    private fun isCategory106Template(): Boolean = templateItem?.category == 106

    /**
     * 是否是103和105模板
     */
    private fun isCategory103Or105Template(): Boolean =
        templateItem?.category == 103 || templateItem?.category == 105

    /**
     * 是否是111模板
     */
    private fun isCategory111Template(): Boolean = templateItem?.category == 111

    /**
     * 是否是130模板
     */
    private fun isCategory130Template(): Boolean = templateItem?.category == 130

    /**
     * 是否是112模板
     */
    private fun isCategory112Template(): Boolean = templateItem?.category == 112

    /**
     * 是否是104模板
     */
    private fun isCategory104Template(): Boolean = templateItem?.category == 104

    /**
     * 是否是108和109模板
     */
    private fun isCategory108Or109Template(): Boolean =
        templateItem?.category == 108 || templateItem?.category == 109

    /**
     * 是否是110和1800模板
     */
    private fun isVideoEffectTemplate(): Boolean =
        templateItem?.category == 110 || templateItem?.category == 1800

    /**
     * 是否是AI工具模板
     */
    private fun isAiToolTemplate(): Boolean {
        return templateItem?.isAiTool() == true
    }

    private val binding by lazy { CombineTaskBinding.inflate(layoutInflater) }

    /**
     * The template drives every category check below; when it is missing, onCreate finishes the
     * activity.
     */
    private val templateItem by lazy { intent.getParcelableExtra<TemplateItem>("key_mv_entry_info") }
    /**
     * Only the first path of the passed list is used, and only for the tool_expand and
     * tool_enhance sources.
     */
    private val photoPath by lazy { intent.getStringArrayListExtra("intent_photo_path")?.get(0) }

    private val fromSource by lazy { intent.getStringExtra("face_fusion_from") }

    private val aigcCreationData: AigcCreationData? by lazy {
        intent.getParcelableExtra("intent_key_aigc_creation_data")
    }
    private var paused = false

    override fun fullscreenDefaultShowState() {
        super.fullscreenImplyHideState()
    }

    override fun finish() {
        super.finish()
        // Ads and the progress runnable are released here as well as in onDestroy, so they stop as
        // soon as finishing begins.
        releaseAds()
        ThreadPoolHelper.cancelTask("doFilter")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFinishAnim(false)
        startTime = System.currentTimeMillis()
        // Checked once here; a later VIP change is picked up in onResume.
        adsEnabled = !AppConfigCache.isVip(false)
        // 隐藏广告区域
        if (!adsEnabled) {
            // Without the ad area the preview is given a fixed width and rounded corners instead.
            val imgOriWith = DensityUtils.getDimensionPixel(this, R.dimen.px_266)
            binding.previewContainer.layoutParams.width = imgOriWith
            binding.previewBackground.layoutParams.width = imgOriWith
            binding.adLayout.visibility = View.GONE
            // 图片圆角
            binding.previewCard.setRadius(DensityUtils.dp2px(this, 20f).toFloat())
        }
        val barHeight = getStatusBarHeightNotch()
        // The status bar placeholder is resized only when the notch-aware height differs from the
        // cached value.
        if (barHeight != CategoryUtils.statusBarHeight) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }
        ViewUtils.applyClickEffect(binding.ivLoading, 1.0F)

        // 磁盘空间判断
        if (LayoutUtils.getAvailableStorage() < 50 * 1024 * 1024) {
            ToastUtils.showToast(this, R.string.str_storage_not_enough)
            finish()
            return
        }

        binding.removeAdsButton.setOnClickListener {
            openSubscribePage()
        }

        if (templateItem != null) {
            // The ratio is compared by exact float equality: 0.75 picks the 3:4 image view,
            // 1.7777778 the 16:9 one, and any other value falls back to 3:4.
            val ratio = templateItem!!.calcVideoRatio
            when {
                ratio == 0.75f -> {
                    findViewById<ImageView>(R.id.image_3_4)
                }

                ratio == 1.7777778f -> {
                    findViewById<ImageView>(R.id.image_16_9)
                }

                else -> {
                    findViewById<ImageView>(R.id.image_3_4)
                }
            }.also {
                // Expand and enhance tools preview the user's own photo, while every other source
                // previews the template icon URL.
                if (fromSource == "tool_expand" || fromSource == "tool_enhance") {
                    Glide.with(this)
                        .load(photoPath)
                        .placeholder(R.drawable.template_placeholder)
                        .error(R.drawable.template_placeholder)
                        .into(it)
                } else {
                    Glide.with(this)
                        .load(VibeBitmapServerUtil.buildImageUrl(templateItem!!.iconUrl))
                        .placeholder(R.drawable.template_placeholder)
                        .error(R.drawable.template_placeholder)
                        .into(it)
                }
            }

            if (isCategory1414Template()) {
                binding.queueLayout.setVisibility(View.VISIBLE)
                binding.tvTip.text = "制作队列排队中……"
            }
            // The first matching branch wins, so isMv is only tested for categories not already
            // claimed above; categories 110, 1800 and AI tools share AiToolPreloadTask, and an
            // unmatched category leaves preloadTask null.
            preloadTask = when {
                isCategory106Template() -> {
                    BannerPreloadTask(this, binding)
                }

                isCategory103Or105Template() -> { // 103 or 105
                    Template103PreloadTask(this, binding)
                }

                isCategory111Template() -> {
                    PhotoPreloadTask(this, binding)
                }

                isCategory112Template() -> { // 112
                    Template112PreloadTask(this, binding)
                }

                isCategory1414Template() -> {
                    FaceFusionPreloadTask(this, binding)
                }

                else -> {
                    when {
                        isVideoEffectTemplate() -> {
                            AiToolPreloadTask(this, binding)
                        }

                        isAiToolTemplate() -> {
                            AiToolPreloadTask(this, binding)
                        }

                        isMv(templateItem!!.category) -> MvPreloadTask(this, binding)
                        isCategory104Template() -> ConfigPreloadTask(this, binding)
                        isCategory108Or109Template() -> StylePreloadTask(this, binding)
                        isCategory130Template() -> ActionPreloadTask(this, binding)
                        else -> null
                    }
                }
            }
            // With a null task nothing is preloaded, but the progress animation below still runs.
            preloadTask?.startPreload()
            startProgress()
            if (adsEnabled) {
                showBannerAd()
                // Closing the reserved slots after showing the banner frees any of the four slots
                // that were ready.
                clearAdSlots()
            }
        } else {
            Log.e(logTag, logTag + "::onCreate params error,finish")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from touching views after destruction.
        countDownTimer.cancel()
        releaseAds()
    }

    private var adListener: AdEventListener? = object : AdEventListener {
        override fun onAdClosed() {}
        // Ads may only be shown while the activity is still alive.
        override fun isAdAllowed(): Boolean = !isActivityDestroyed()
        override fun onLoadSuccess() {
            Logger2.debug(logTag, "onLoadSuccess")
            if (!isActivityDestroyed()) {
                Logger2.debug(logTag, "onBannerAdLoaded")
                // On a successful load the remove-ads button is hidden and slots "28" and "106"
                // are destroyed and the container emptied, each only while the activity is alive.
                binding.removeAdsButton.visibility = View.INVISIBLE
                AdManager.destroyAd("28")
                AdManager.destroyAd("106")
                // 销毁广告容器布局
                binding.bannerContainer.removeAllViews()
            }
        }

        override fun onAdShow() {
            Logger2.debug(logTag, "onMrecAdShow")
        }

        override fun onAdClicked() {}
        override fun onAdShowFailed() {
            Logger2.debug(logTag, "onMrecAdShowFailed")
            if (!isActivityDestroyed()) {
                // A failed show makes the remove-ads button visible again.
                binding.removeAdsButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 预加载任务进度回调
     */
    override fun onTaskProgress(progress: Int) {
        // The countdown path applies only when a wait time is configured, ads are enabled and the
        // template is category 1414; in that case the task's own progress number is not displayed.
        if (loadingWaitMillis > 0 && adsEnabled && isCategory1414Template()) {
            Logger2.debug("任务执行状态", "使用firebase下发的任务执行时间: $loadingWaitMillis")
            if (!timerStarted) {
                timerStarted = true
                countDownTimer.start()
            }
        } else {
            // Otherwise category 1414 shows the queue text, and others show the loading text
            // followed by the reported percentage, e.g. 42 gives the loading string plus "42%".
            binding.tvProgress.text =  if (isCategory1414Template()) {
                this.resources.getString(R.string.str_loading_queue)
            } else {
                this.resources.getString(R.string.str_loading_progress) + "$progress%"
            }
        }
    }

    override fun onPageReady() {
    }

    /**
     * Steps progress by one per run: values 1 to 49 are followed by a 1 s delay, 50 to 98 by 2 s,
     * and 99 by 1 s, so 99 is reached after 49 + 98 = 147 s and the final tip appears 1 s later,
     * when the chain stops.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            if (progress < maxProgress) {
                progress++
                updateProgressText(progress)
                val delay = if (progress >= 50 && progress < maxProgress) 2000L else 1000L
                mainHandler.postDelayed(this, delay)
            } else {
                binding.tvTip.text = this@CombineTaskActivity.resources.getString(R.string.str_loading_tip_4)
            }
        }
    }

    private fun updateProgressText(progress: Int) {
        // Maps progress to a tip string, e.g. 25 gives tip 2 and 95 gives tip 4; values outside 0
        // to 99 clear the tip.
        val text: String = when (progress) {
            in 0..10 -> this.resources.getString(R.string.str_loading_tip_1)
            in 11..30 -> this.resources.getString(R.string.str_loading_tip_2)
            in 31..90 -> this.resources.getString(R.string.str_loading_tip_3)
            in 91..99 -> this.resources.getString(R.string.str_loading_tip_4)
            else -> ""
        }
        binding.progressBar.setProgress(progress)
        binding.tvTip.text = text
    }

    override fun onResume() {
        super.onResume()
        // If the user became VIP while away, releaseAds runs while adsEnabled is still true,
        // because it returns early once ads are disabled.
        if (adsEnabled && AppConfigCache.isVip(false)) {
            releaseAds()
            // releaseAds also removed the progress runnable, so it is posted again here to keep
            // the animation going.
            mainHandler.postDelayed(progressRunnable, 1000L)
            binding.adLayout.visibility = View.GONE
            adsEnabled = false
        }
        if (paused && adsEnabled) {
            paused = false
        }
        AdManager.resumeAd("28")
        // The event name depends on the template kind and carries a name of the form group_resId,
        // e.g. group "Old Photo" and resId 12 give "Old_Photo_12", with "none" used for a missing
        // group.
        templateItem?.let {
            val groupName = it.groupName ?: "none"
            val resId = it.resId
            val lazyTemplateName = lazy {
                groupName.replace(" ", "_") + "_" + resId
            }
            if (it.isAiTool()) {
                Analytics.onEvent("tools_preprocess_show", "templates", lazyTemplateName.value)
            } else if (isAiVideo(it.category)) {
                Analytics.onEvent("aivideo_template_preprocess_show", "templates", lazyTemplateName.value)
            } else {
                Analytics.onEvent("template_preprocess_show", "templates", lazyTemplateName.value)
            }
        }
    }

    private fun openSubscribePage() {
        val postcard = RouterHelper.getInstance().build("/other/subscribe").withString("open_from", "AIface_Loading")
        ARouterHelper.navigate(postcard, this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The AppState flags are set only when the activity was opened without AIGC creation data.
        if (aigcCreationData == null) {
            AppState.premium = true
            AppState.templateReady = true
            AppState.localPath = "SpeedUpActivity"
        }
        paused = true
        AdManager.pauseAd("28")
    }

    /**
     * 清除保留的广告位
     */
    private fun clearAdSlots() {
        // Each slot is closed only when AdManager reports it ready.
        if (AdManager.isAdReady("73")) AdManager.closeAd("73", null)
        if (AdManager.isAdReady("47")) AdManager.closeAd("47", null)
        if (AdManager.isAdReady("7")) AdManager.closeAd("7", null)
        if (AdManager.isAdReady("15")) AdManager.closeAd("15", null)
    }

    private fun showBannerAd() {
        // Nothing is shown when slot "28" is not ready; adListener receives the outcome.
        if (AdManager.isAdReady("28")) {
            AdManager.showAd("28", adListener, binding.bannerContainer, "106")
        }
    }

    private val preloadListener: AdListener2 = object : AdListener2 {
        override fun onAdLoaded() {
            preloadTask?.getAdCallback()?.run()
        }

        override fun onAdLoadFailed() {
            preloadTask?.getAdCallback()?.run()
        }

        override fun onAdShow() {

        }

        override fun onAdClosed() {

        }

    }

    private fun startProgress() {
        progress = 0
        // Posting immediately makes the first run show progress 1 without waiting for a delay.
        mainHandler.post(progressRunnable)
    }

    private fun releaseAds() {
        // The progress runnable is removed before the early return, so the animation stops even
        // when ads are disabled.
        mainHandler.removeCallbacks(progressRunnable)
        if (!adsEnabled) return
        // Dropping the listener keeps late ad callbacks from reaching this activity.
        adListener = null
        binding.bannerContainer.removeAllViews()
        AdManager.destroyAd("28")
        AdManager.destroyAd("106")
    }

    override fun getRouterPath(): String = "/gallery/facecombinetask"

    /**
     * Runs for loadingWaitMillis in tickInterval steps, is started only from onTaskProgress and is
     * cancelled in onDestroy.
     */
    private val countDownTimer = object : CountDownTimer(loadingWaitMillis, tickInterval) {
        override fun onTick(millisUntilFinished: Long) {
            if (!isActivityDestroyed()) {
                val countDownTime = loadingWaitMillis - millisUntilFinished
                val countDownTimeSecond = countDownTime / 1000
                // Progress grows as time runs out, e.g. with a 9900 ms wait and 4950 ms left, 4950
                // * 99 / 9900 = 49 gives 51, and a value of 100 near the end is held at 99.
                val process = 100 - (millisUntilFinished * maxProgress / loadingWaitMillis).toInt()
                val progress = if (process == 100) 99 else process
                if (!isCategory1414Template()) binding.tvProgress.text = resources.getString(R.string.str_loading_progress) + "$progress%"
                else binding.tvProgress.text = resources.getString(R.string.str_loading_queue)

                // 每经过一个广告刷新间隔刷新一次广告
                var adRefreshState = refreshAdMillis >= 1000 && countDownTimeSecond % (refreshAdMillis / 1000) == 0L && countDownTimeSecond != 0L
                // With a 30000 ms refresh interval the banner is shown again whenever the elapsed
                // whole seconds are a positive multiple of 30, such as 30 or 60, while second 0 is
                // excluded.
                if (adRefreshState) {
                    Logger2.debug("任务执行状态", "触发MREC刷新间隔")
                    showBannerAd()
                }
            }
        }

        override fun onFinish() {
            if (!isActivityDestroyed()) {
                if (isCategory1414Template()) {
                    binding.tvProgress.text = resources.getString(R.string.str_loading_queue)
                } else binding.tvProgress.text = resources.getString(R.string.str_loading_progress) + "99%"

                // The task is told the countdown is over; if its preload is unfinished or its
                // result is not ready, the flag stays true.
                preloadTask!!.setCountdownFinished(true)
                if (preloadTask!!.isPreloadFinished()) {
                    if (preloadTask!!.isResultReady()) {
                        // Once both are done the progress animation is stopped, the flag is reset
                        // and the task's next-page runnable is run.
                        mainHandler.removeCallbacks(progressRunnable)
                        Logger2.debug("任务执行状态", "任务已经执行完成，等到云端倒计时结束，跳转到下一个页面")
                        preloadTask!!.setCountdownFinished(false)
                        preloadTask?.getNextPageRunnable()?.run()
                    }
                }
            }
        }
    }
}
