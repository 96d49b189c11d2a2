/*
 * Shows a full-screen, vertically swiping preview of template videos and lets the user start
 * making one, share its preview video, or leave. The list comes from TemplateListManager or, when
 * only a saved group name is left, is reloaded from TemplateSourceManager or cached tool data.
 * initPageData and onLayoutReady then build a DetailVerticalAdapter on a ViewPager2 and drive a
 * DetailVideoPresenter, which plays through getPlayerView and reports back via onBindVideo and
 * onLoadingChanged. currentPosition is the shared index that the pager callback, presenter,
 * tracking and make button all read. Interstitials from AdManager, shown only to users who are not
 * VIP, wrap the make button and returns from later screens, with lifecycle flags coordinating
 * them.
 */
package com.cydelor.home.detail

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppRouter
import com.cydelor.base.AppConfigCache
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.KeyValueStore
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.bean.DesignerBean.Designer
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.bean.isAiTool
import com.cydelor.base.bean.isAiVideo
import com.cydelor.base.bean.transform
import com.cydelor.base.engine.WaterMarkTask
import com.cydelor.base.engine.WaterMarkUtils
import com.cydelor.base.engine.attachPressEffect
import com.cydelor.base.getTemplateTitle
import com.cydelor.base.manager.DownloadManager
import com.cydelor.base.manager.ExitPendingManager
import com.cydelor.base.manager.PageBackManager
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.PerfTracer
import com.cydelor.base.recommend.RecommendManager
import com.cydelor.base.util.IntentUtils
import com.cydelor.base.util.MediaStoreUtils
import com.cydelor.base.util.PreviewStateHelper
import com.cydelor.base.util.navigateTo
import com.cydelor.base.view.DetailReport
import com.cydelor.base.view.DownloadProgressDialog
import com.cydelor.base.view.LoadingDialog
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.SavePathUtils
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.home.R
import com.cydelor.iaa.sdk.IaaEventHelper
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.scene.AdScene
import ads.AdManager
import ads.AdShowListener
import app.ads.GlobalBiddingRecorder
import app.ads.ShadowAdDialog
import config.DetailConfig
import databinding.ActivityDetailVertivalBinding
import dialog.VideoShareDialog
import download.FileWriteCallback
import history.RecentTemplateManager
import launcher.TemplateLauncher
import listener.ShareDialogListener
import video.VideoUrlHelper
import analytics.Analytics
import toast.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Hosts the preview page: it is the DetailVideoPage the presenter draws into and also the listener
 * of its own share dialog.
 */
class DetailVerticalAct :
    BaseEditActivity(),
    DetailVideoPage,
    ShareDialogListener {

    companion object {
        /**
         * Held in the companion, so one value is shared by every instance; initIntentData sets it
         * from the screen shape and currentItemWidth reads it.
         */
        private var itemWidth = 0f

        /**
         * 屏幕显示区域
         */
        fun getDisplayRect(context: Context): RectF {
            // The rectangle covers the whole screen from the origin, with no inset for the status
            // or navigation bars.
            val screenHeight = ScreenUtils.getScreenHeight().toFloat()
            val screenWidth = ScreenUtils.getScreenWidth().toFloat()
            return RectF(0f, 0f, screenWidth, screenHeight)
        }

        /**
         * 计算视频比例：高 / 宽
         */
        fun parseVideoRatio(videoRatio: Any?): Float {
            // Keeps the configured default unless the value splits on ':' into two parseable
            // numbers, and returns height over width: "9:16" gives 16 / 9 ≈ 1.78 and "3:4" gives 4
            // / 3 ≈ 1.33. "16" or "a:b" keeps the default, and a non-String value throws
            // ClassCastException at the cast.
            var ratio = DetailConfig.defaultVideoRatio
            if (videoRatio != null) {
                val split = (videoRatio as String).split(":")
                if (split.size >= 2) {
                    val widthRatio = split[0].toFloatOrNull()
                    if (widthRatio != null) {
                        val heightRatio = split[1].toFloatOrNull()
                        if (heightRatio != null) {
                            ratio = heightRatio / widthRatio
                        }
                    }
                }
            }
            return ratio
        }

        fun currentItemWidth() = itemWidth

        /** Key of a template's preview video in the player cache: its id and version. */
        fun getCacheKey(template: TemplateItem) = "${template.resId}_${template.version}"

        /** Distance from the top of the video area to its centre (the area is 0.776 screen widths tall). */
        fun getPreviewOffset() = ScreenUtils.getScreenWidth() * 0.776f / 2

        /**
         * Returns false for every template, so getH265VideoUrl takes its null branch.
         */
        fun isSupportH265(template: TemplateItem) = false

        /**
         * A null template counts as allowed and returns true; otherwise the recorder decides.
         */
        fun checkGlobalBidding(
            globalBiddingTemplateRecord: GlobalBiddingRecorder,
            template: TemplateItem?
        ): Boolean {
            if (template == null) {
                return true
            }
            return globalBiddingTemplateRecord.applyGlobalBidding(template)
        }

        /**
         * 构建视频预览url
         */
        fun getVideoUrl(template: TemplateItem, useH264: Boolean): String {
            val context = AppContextHolder.getApplication()
            // The https upgrade is written back to the template object, so every later reader sees
            // the upgraded URL. A null preview URL throws at the !!. The suffix from
            // VideoUrlHelper, which is given the application context, is appended to the result.
            if (template.videoPreviewUrl!!.startsWith("http://")) {
                template.videoPreviewUrl = template.videoPreviewUrl!!.replace("http://", "https://")
            }
            val videoPath = template.videoPreviewUrl + VideoUrlHelper.getUrlSuffix(context)
            LogUtils.d("DetailVerticalActPage", "videoPath: $videoPath")
            return videoPath
        }

        fun getH265VideoUrl(template: TemplateItem): String? {
            // Builds a URL only when isSupportH265 allows it, using the same https upgrade and
            // suffix as the preview URL; otherwise it logs and returns null.
            val context = AppContextHolder.getApplication()
            var videoPath: String? = null
            if (isSupportH265(template)) {
                if (template.h265VideoUrl!!.startsWith("http://")) {
                    template.h265VideoUrl = template.h265VideoUrl!!.replace("http://", "https://")
                }
                videoPath = template.h265VideoUrl + VideoUrlHelper.getUrlSuffix(context)
            }
            LogUtils.d("DetailVerticalActPage", "videoPath: $videoPath")
            return videoPath
        }

        /**
         * 构建视频预览url
         */
        fun getPreviewVideoUrl(template: TemplateItem): String {
            // Builds the same string as getVideoUrl. shareTemplateVideo uses it both as the
            // download source and, through its last path segment, as the local file name.
            val context = AppContextHolder.getApplication()
            if (template.videoPreviewUrl!!.startsWith("http://")) {
                template.videoPreviewUrl = template.videoPreviewUrl!!.replace("http://", "https://")
            }
            val videoPath = template.videoPreviewUrl + VideoUrlHelper.getUrlSuffix(context)
            LogUtils.d("DetailVerticalActPage", "videoPath: $videoPath")
            return videoPath
        }

        fun adjustButtonMargin(view: View) {
            // The view's parent must be a ConstraintLayout or the cast throws. On notched and
            // plain screens alike, the margin is read from detail_btn_bottom_margin and cut to
            // whole pixels by toInt.
            val headParams = view.layoutParams as ConstraintLayout.LayoutParams
            headParams.bottomMargin = (if (FullscreenHelper.isNotchScreen()) {
                view.context.resources.getDimension(R.dimen.detail_btn_bottom_margin)
            } else {
                view.context.resources.getDimension(R.dimen.detail_btn_bottom_margin)
            }).toInt()
            view.layoutParams = headParams
        }

        fun layoutVideoContainer(view: View, playerView: View, relativeView: View, videoRatio: String?) {
            // A missing or empty ratio is treated as "16:9", so every template takes one of the
            // two layouts below.
            var mVideoRatio = videoRatio
            if (mVideoRatio.isNullOrEmpty()) {
                mVideoRatio = "16:9"
            }
            val mVideoLayoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            // For "16:9" the container fills the parent's height and its bottom constraint is
            // cleared (-1 is ConstraintLayout's UNSET). For any other ratio, a height of 0 lets
            // the constraints size it so that it ends at the top of relativeView.
            if (TextUtils.equals(mVideoRatio, "16:9")) {
                mVideoLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                mVideoLayoutParams.bottomToTop = -1
            } else {
                mVideoLayoutParams.height = 0
                mVideoLayoutParams.bottomToTop = relativeView.id
            }
            view.layoutParams = mVideoLayoutParams
            // In the 16:9 case a PlayerView is sized from its width with an "h,9:16" ratio, which
            // makes its height 16/9 of its width; otherwise it fills the container. An ImageView
            // gets the same 16:9 rule, or else a 3:4 rule pinned to the parent's bottom (0 is
            // PARENT_ID). Views of any other type keep their params.
            if (playerView is PlayerView) {
                val mediaParams = playerView.layoutParams as ConstraintLayout.LayoutParams
                if (TextUtils.equals(mVideoRatio, "16:9")) {
                    mediaParams.height = 0
                    mediaParams.dimensionRatio = "h,9:16"
                } else {
                    mediaParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                }
                playerView.layoutParams = mediaParams
            } else if (playerView is ImageView) {
                val mediaParams = playerView.layoutParams as ConstraintLayout.LayoutParams
                if (TextUtils.equals(mVideoRatio, "16:9")) {
                    mediaParams.height = 0
                    mediaParams.dimensionRatio = "h,9:16"
                    mediaParams.bottomToBottom = -1
                } else {
                    mediaParams.height = 0
                    mediaParams.dimensionRatio = "h,3:4"
                    mediaParams.bottomToBottom = 0
                }
                playerView.layoutParams = mediaParams
            }
        }

        /**
         * 设置视图的尺寸，使其宽高比符合指定的比例
         */
        fun fitViewToRatio(view: View, limitRect: RectF, ratio: Float) {
            // Here ratio is width over height. When fitting the full width would need more height
            // than limitRect has, height wins: for 1080×1800 and 0.5625, 1080 / 0.5625 = 1920 >
            // 1800, so the view becomes 1013 × 1800 (1800 × 0.5625 + 0.5, truncated). Otherwise
            // width wins, and 1080×1920 gives 1080 × 1920. Adding 0.5 before toInt rounds to the
            // nearest pixel.
            if (limitRect.width() / ratio > limitRect.height()) {
                //以高为基准
                val params = view.layoutParams as ConstraintLayout.LayoutParams
                params.width = (limitRect.height() * ratio + 0.5).toInt()
                params.height = (limitRect.height() + 0.5).toInt()
                view.layoutParams = params
            } else {
                //以宽为基准
                val params = view.layoutParams as ConstraintLayout.LayoutParams
                params.width = (limitRect.width() + 0.5).toInt()
                params.height = (limitRect.width() / ratio + 0.5).toInt()
                view.layoutParams = params
            }
        }
    }

    override fun getPagePath() = "/home/detail"

    private var loadingDialog: LoadingDialog? = null
    private var coroutineJob: Job? = null
    /**
     * Set when a make flow launches and cleared in onResume, so repeated clicks before the next
     * screen appears launch it only once.
     */
    private var isNavigating = false
    /**
     * Set by resetState when the page is left or closed. onPause then schedules a video release,
     * and onResume restores the video and clears the flag.
     */
    private var isBackFromActivity = false
    /**
     * Lets onResume skip show tracking on the first resume, because setupAdapter has already
     * reported that show.
     */
    private var isFirstResume = true
    private var isAutoPlayPending = false
    private var interstitialAdListener: AdShowListener? = null
    private var previewAdListener: AdShowListener? = null
    private var pendingShow = false
    private var backAdListener: AdShowListener? = null
    /**
     * True after the return interstitial hides and false once it displays; read only through
     * isBackAdClosed.
     */
    private var backAdClosed = false
    private var presenter: DetailVideoPresenter? = null
    private var isPreviewClicking = false
    private var currentPosition = 0
    /**
     * The template the make button was last pressed on, which the ad callbacks and adCheckRunnable
     * launch. shareItem instead follows the page on screen and is what share, report and finish
     * use. The two differ once the user swipes after clicking.
     */
    private var currentItem: TemplateItem? = null
    private var shareItem: TemplateItem? = null
    private var previewSource = ""
    private var fromSource: String? = ""
    private var adapter: DetailVerticalAdapter? = null
    private var isPaused = false
    /**
     * Set when an interstitial displays, so the resume it causes does not count the page as shown
     * again; onResume clears it at the end.
     */
    private var isAdReturning = false
    /**
     * The make action held back until the preview interstitial hides or fails to show; it runs
     * once and is then cleared.
     */
    private var pendingAction: Runnable? = null
    /**
     * VIP state as last seen. onResume compares it with the current state to notice an upgrade,
     * and it gates ad setup and the make-button interstitial.
     */
    private var isSubscribed = false
    /**
     * Greatest bottom the content view may reach before the pager is built. Without an intent
     * value it is Int.MAX_VALUE, so the first layout pass qualifies.
     */
    private var detailHeight = 0
    private var detailReport: DetailReport? = null
    private var groupName: String? = null
    /**
     * Return-ad scene picked in onResume from the screen the user came back from; while it is
     * null, no return ad is shown.
     */
    private var adSceneCode: String? = null
    private var downloadDialog: DownloadProgressDialog? = null
    private var isDownloadCancelled = false
    /**
     * Scope returned by the cancelable share download; the dialog's cancel callback and onDestroy
     * cancel it.
     */
    private var downloadJob: CoroutineScope? = null
    /**
     * The running watermark task, kept so that cancel, pause, resume and destroy can reach it; it
     * is reset to null when the task ends.
     */
    private var mediaEngine: WaterMarkTask? = null
    private var shareDialog: VideoShareDialog? = null
    private var globalBiddingRecord = GlobalBiddingRecorder()
    /**
     * Listener handed to AdManager.load for scene "88". It is stored through setAdSceneListener
     * and dropped by resetState.
     */
    private var sceneAd: AdScene.Listener? = null
    private var aiFaceDialog: ShadowAdDialog? = null
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    private lateinit var binding: ActivityDetailVertivalBinding
    /**
     * Positions whose loading has already started or finished, so the loading animation appears at
     * most once for each position.
     */
    private var shownPages = HashSet<Int>()
    /**
     * True from the preview ad's display callback until its hide callback or resetState;
     * adCheckRunnable watches it.
     */
    private var isAdDisplaying = false
    private var adUnit: AdUnit? = null
    /**
     * Set when a result with code 5 arrives and cleared in the first idle pass after the next
     * resume.
     */
    private var isReturningFromResult = false

    /**
     * 广告回调丢失检测
     */
    private val adCheckRunnable: Runnable = object : Runnable {
        // Posted 2 s after the preview interstitial displays. If isAdDisplaying is still true
        // while this activity is the top task and the clicked item is still the one on screen, the
        // hide callback is taken as lost: it reports the showing unit and starts the make flow
        // itself. Otherwise, while the flag stays true, it checks again every 2 s, and it stops
        // once the flag is false.
        override fun run() {
            if (isAdDisplaying) {
                if (isTopActivity(this@DetailVerticalAct) && currentItem == shareItem) {
                    isAdDisplaying = false
                    // Missing unit details go out as empty strings, so every event carries all
                    // five keys.
                    val adChannelType = HashMap<String, String>()
                    adChannelType["adunit_id"] = adUnit?.getAdUnitId() ?: ""
                    adChannelType["subChlName"] = adUnit?.subChannelName ?: ""
                    adChannelType["chlType"] = adUnit?.channelType?.name ?: ""
                    adChannelType["adType"] = adUnit?.adType?.name ?: ""
                    adChannelType["realAdType"] = adUnit?.realAdType?.name ?: ""
                    Analytics.onEventWithMap("ad_callback_missing", adChannelType)
                    if (hasClickedItem()) {
                        startPreviewItem(currentItem!!)
                    }
                } else {
                    mHandler?.postDelayed(this, 2000L)
                }
            }
        }
    }

    private var shareVideoPath = ""
    private var shareFilePath = ""

    private fun hasClickedItem(): Boolean {
        // currentItem is only ever assigned a non-null template, in onMakeClick, so this becomes
        // true after the first make click and stays true.
        return currentItem != null
    }

    /**
     * 下载模板视频并分享
     */
    private fun shareTemplateVideo() {
        // Works on the page currently on screen, and returns silently when there is none, when its
        // preview URL is empty, or when no root path is available.
        val item = shareItem ?: return
        if (!item.videoPreviewUrl.isNullOrEmpty()) {
            Analytics.onEventWithValue(
                "template_preview_share",
                "templates",
                item.groupName + "_" + item.fileName
            )
            isDownloadCancelled = false
            val videoUrl = getPreviewVideoUrl(item)
            // The local name is the last URL segment without its query: ".../clip.mp4?t=1" gives
            // "clip.mp4". The raw download, the watermarked copy and the gallery file all use that
            // same name.
            val fileName = videoUrl.substringAfterLast("/").substringBefore("?")
            resources.getString(R.string.app_name_x)
            var savePath = SavePathUtils.getRootPath() ?: return
            // When the root directory does not exist, the path is used with every dot replaced by
            // an underscore; no directory is created here.
            if (!File(savePath).exists()) {
                savePath = savePath.replace(".", "_")
            }
            shareVideoPath = "$savePath/template_share/$fileName"
            val markedPath = "$savePath/template_share_mark/$fileName"
            shareFilePath = MediaStoreUtils.getGalleryDir() + fileName
            // A watermarked copy left by an earlier share is reused without downloading or
            // encoding again.
            if (File(markedPath).exists()) {
                showShareDialog(markedPath)
                return
            }
            val dialog = downloadDialog
            // The progress dialog is created once and then reused; on later shares its bar is
            // reset to zero instead.
            if (dialog == null) {
                val newDialog = DownloadProgressDialog(this)
                downloadDialog = newDialog
                newDialog.setCancelCallback(object : DownloadProgressDialog.CancelCallback {
                    // Cancelling stops the download, detaches this path's download listener, and
                    // flags the share as cancelled so that a late onFinish is ignored. It also
                    // cancels any watermark task that is running.
                    override fun onCancel() {
                        downloadJob?.cancel(null)
                        DownloadManager.removeListener(getShareVideoPath())
                        isDownloadCancelled = true
                        mediaEngine?.cancel()
                        mediaEngine = null
                        downloadDialog!!.dismiss()
                        downloadJob = null
                    }
                })
            } else {
                dialog.updateProgress(0, 0L)
            }
            // When both the gallery copy and the raw download are already on disk, only the
            // watermark step runs, and its progress starts from 0.
            if (File(shareFilePath).exists() && File(shareVideoPath).exists()) {
                appendWaterMarkOnVideoAndShare(shareVideoPath, markedPath, false)
            } else {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, getString(R.string.network_error))
                    return
                }
                downloadDialog!!.show()
                // The download fills the first 90% of the bar: progress 50 shows as 45 (50 × 9 /
                // 10 in integer arithmetic). The watermark step later fills the last 10%. A
                // failure only closes the dialog.
                downloadJob = DownloadManager.downloadByUrlCancelable(videoUrl, shareVideoPath, object : FileWriteCallback {
                    override fun onFailure(msg: String?) {
                        downloadDialog?.dismiss()
                    }

                    override fun onFinish(path: String?) {
                        if (!isDownloadCancelled) {
                            // Reads shareVideoPath as it stands when the download finishes, rather
                            // than the path argument.
                            appendWaterMarkOnVideoAndShare(getShareVideoPath(), markedPath, true)
                        }
                    }

                    override fun onProgress(url: String?, progress: Int) {
                        downloadDialog?.updateProgress(progress * 9 / 10, 0L)
                    }

                    override fun onStart() {
                    }
                })
            }
        }
    }

    /**
     * 隐藏加载弹窗
     */
    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * 初始化页面数据，设置模板信息和布局参数
     */
    private fun initPageData(data: ArrayList<TemplateItem>?) {
        hideLoadingDialog()
        // The first item is tracked and made the share target only when the list reaches
        // currentPosition; a null or short list skips this step.
        if (data != null && data.size > currentPosition) {
            trackItemShow(data[currentPosition])
            shareItem = data[currentPosition]
        }
        val contentView = findViewById<View>(R.id.rl_play_gp_detail)
        // With a restored group name the pager is built at once. Otherwise the code waits for a
        // layout pass in which the content view's bottom is within detailHeight, then removes the
        // listener so the setup runs once.
        if (groupName != null) {
            onLayoutReady(contentView, data)
        } else {
            contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                private val newRect = Rect()
                private val oldRect = Rect()
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    newRect.set(left, top, right, bottom)
                    oldRect.set(oldLeft, oldTop, oldRight, oldBottom)
                    LogUtils.d(
                        "DetailVerticalActPage",
                        "onLayoutChange, bottom: " + newRect.bottom.toFloat() + ", height=" + detailHeight
                    )
                    // 等待布局高度不超过详情页高度后再初始化
                    if (newRect.bottom.toFloat() <= detailHeight.toFloat()) {
                        contentView.removeOnLayoutChangeListener(this)
                        onLayoutReady(contentView, data)
                    }
                }
            })
        }
        // Listeners are registered on every call, whether the pager setup has already run or is
        // still waiting for layout.
        setListener()
    }

    /**
     * 模板类型名称，用于上报
     */
    private fun getTemplateTypeName(templateItem: TemplateItem?): String {
        // Maps category codes to the type names sent with ad reports. Codes 103 and 105 share one
        // name, and anything else, a null item included, gives "unknown".
        return when (templateItem?.category) {
            106 -> "sFaceDrivenType"
            103, 105 -> "FaceFusionType"
            110 -> "AiGcType"
            1800 -> "AiPhotoType"
            104 -> "TencentDrivenType"
            111 -> "LivePortraitType"
            else -> "unknown"
        }
    }

    private fun hideLoadingAnimation() {
        val lottie = binding.lottieLoadingDetail
        lottie.visibility = View.GONE
        lottie.cancelAnimation()
    }

    /**
     * 返回二级页面时的插屏广告监听
     */
    private fun initBackAdListener() {
        // The listener is built once and reused on every return to the page; onResume shows it for
        // the chosen return scene.
        if (backAdListener == null) {
            backAdListener = object : AdShowListener {
                override fun onAdHidden() {
                    setBackAdClosed(true)
                    LogUtils.d("DetailVerticalActPage", "mNormalIsListener onAdHidden.")
                }

                override fun onAdDisplayed() {
                    setBackAdClosed(false)
                    LogUtils.d("DetailVerticalActPage", "mNormalIsListener onAdDisplayed.")
                    // For return scenes 77, 37 and 19, if scene "88" is enabled, either the shadow
                    // dialog is shown one second later (when 88 is ready) or a
                    // ShadowAdSceneListener is stored and used to load 88.
                    if (getAdSceneCode() == "77" || getAdSceneCode() == "37" || getAdSceneCode() == "19") {
                        if (AdManager.isSceneEnabled("88")) {
                            if (AdManager.isReady("88")) {
                                LogUtils.d(
                                    "DetailVerticalActPage",
                                    "当前场景的广告下的影子原生广告:88已打开并且库存中存在且超过了展示间隔，在当前广告页面下方展示影子原生广告"
                                )
                                mHandler?.postDelayed({ showShadowAdIfAlive() }, 1000L)
                            } else {
                                setAdSceneListener(ShadowAdSceneListener(this@DetailVerticalAct))
                                LogUtils.d(
                                    "DetailVerticalActPage",
                                    "当前场景的广告下的影子原生广告:88没有库存或在展示间隔内，进行拉取"
                                )
                                AdManager.load("88", getAdSceneListener())
                            }
                        }
                    }
                    // Marks the coming resume as an ad return so that onResume skips show
                    // tracking. Only a return from GalleryActivity sends an extra show event.
                    isAdReturning = true
                    pendingShow = false
                    val eventKey = if (PageBackManager.getBackFrom() == "GalleryActivity") {
                        "album_back_inter_show"
                    } else {
                        null
                    }
                    if (eventKey != null) {
                        Analytics.onEvent(eventKey)
                    }
                    Analytics.recordAdShow()
                }

                override fun onAdShowFailed() {
                }

                override fun onAdClicked() {
                }
            }
        }
    }

    private fun showShadowAdIfAlive() {
        // Runs one second after it is scheduled, so it checks that the activity still exists and
        // that no shadow dialog is already on screen.
        if (!isActivityDestroyed() && !ShadowAdDialog.isShadowShowing()) {
            showShadowAdDialog()
        }
    }

    /**
     * 预览生成插屏广告监听
     */
    private fun initPreviewAdListener() {
        if (previewAdListener == null) {
            // After a hide or a failed show, the deferred make action runs and a report goes to
            // the server. The flags passed differ: (1, 0) after a shown ad and (0, 1) after a
            // failure.
            previewAdListener = object : AdShowListener {
                override fun onAdHidden() {
                    isAdDisplaying = false
                    LogUtils.d("DetailVerticalActPage", "mNormalIsListener onAdHidden.")
                    pendingAction?.run()
                    pendingAction = null
                    ServerRequestManager.instance.reportAdEvent(
                        1,
                        currentItem?.resId,
                        0,
                        getTemplateTypeName(currentItem)
                    )
                }

                override fun onAdDisplayed() {
                    LogUtils.d("DetailVerticalActPage", "mNormalIsListener onAdDisplayed.")
                    isAdReturning = true
                    Analytics.recordAdShow()
                    Analytics.onEvent("ad_preview_free_make_inter_show")
                    isAdDisplaying = true
                    // Captures the unit now showing for scene "14" and schedules adCheckRunnable
                    // in case onAdHidden never arrives.
                    adUnit = AdManager.getShowingUnit("14")
                    mHandler?.postDelayed(adCheckRunnable, 2000L)
                }

                override fun onAdShowFailed() {
                    pendingAction?.run()
                    pendingAction = null
                    ServerRequestManager.instance.reportAdEvent(
                        0,
                        currentItem?.resId,
                        1,
                        getTemplateTypeName(currentItem)
                    )
                }

                override fun onAdClicked() {
                }
            }
        }
    }

    /**
     * 初始化相关数据
     */
    private fun initIntentData(savedInstanceState: Bundle?): ArrayList<TemplateItem>? {
        // Registration here is matched by the unregister call in finish.
        RecommendManager.register(this)
        presenter = DetailVideoPresenter(application)
        detailHeight = intent.getIntExtra("detail_height", Int.MAX_VALUE)
        val rect = getDisplayRect(this)
        // A screen narrower than 9:16 uses the width rule: for 1080×1920, 1080 / 9 × 16 = 1920 is
        // not above 1920, so the value is 1080 × 0.112 / 2 = 60.48. A wider 1440×2000 screen gives
        // 2560 > 2000 and takes the height rule: (1440 − 1125.5) / 4 / 0.875 ≈ 89.86.
        itemWidth = if (rect.width() / 9f * 16f > rect.height()) {
            //以高为基准
            ((ScreenUtils.getScreenWidth() - (rect.height() * 9f / 16f + 0.5)) / 4 / 0.875f).toFloat()
        } else {
            //以宽为基准
            ScreenUtils.getScreenWidth() * 0.112f / 2
        }
        // Ad listeners and the idle preload are set up only when the user is not VIP at creation.
        isSubscribed = AppConfigCache.isVip(false)
        if (!isSubscribed) {
            initAdListeners()
        }
        fromSource = intent.getStringExtra("key_mv_from")
        val data = TemplateListManager.getFilteredItems()
        // A saved position takes precedence over the manager's. A negative value is clamped to 0,
        // but a value past the end of the list is left for the callers' bounds checks.
        currentPosition = savedInstanceState?.getInt("detail_position", 0)
            ?: TemplateListManager.currentDetailPosition()
        if (currentPosition < 0) {
            currentPosition = 0
        }
        return data
    }

    /**
     * 设置内容布局的尺寸和适配器
     */
    private fun onLayoutReady(contentView: View, data: ArrayList<TemplateItem>?) {
        val viewPager = binding.vpContainer
        // Sizes the pager to the measured content view, so this must run after layout, which
        // initPageData waits for when needed.
        val params = viewPager.layoutParams as ConstraintLayout.LayoutParams
        params.width = contentView.width
        params.height = contentView.height
        viewPager.layoutParams = params
        setupAdapter(data)
        val statusHeight = getStatusBarHeightNotch()
        val defaultHeight = DetailConfig.statusBarHeight
        // The status bar spacer is resized only when the notch-aware height differs from the
        // configured default, or when no default exists.
        if (defaultHeight == null || statusHeight != defaultHeight) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }
        setPresenterData(data)
        // Playback starts without forcing a replay; onActivityResult forces one when it rebuilds
        // the list.
        presenter?.setForceReplay(false)
        presenter?.startPlay()
    }

    /**
     * 初始化视频播放控制
     */
    private fun setPresenterData(data: List<TemplateItem>?) {
        // Order matters: the page is bound before the list is given, and the index is set before
        // preloading, so the preload centres on the current item.
        presenter?.bindPage(this)
        presenter?.setTemplateList(data)
        presenter?.setCurrentIndex(currentPosition)
        presenter?.preloadIndex(currentPosition)
    }

    private fun setupAdapter(data: List<TemplateItem>?) {
        // The loading animation stays visible until onLoadingChanged reports completion.
        showLoadingAnimation()
        // A ViewPager2's first child is its internal RecyclerView. Over-scroll glow is disabled
        // there, and turning off clipping lets neighbouring pages draw outside their bounds.
        binding.vpContainer.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        (binding.vpContainer.getChildAt(0) as ViewGroup).clipChildren = false
        if (data != null) {
            val list = data.toMutableList()
            val designers = Designer.designers
            val listener = object : DetailVerticalAdapter.Callback {
                override fun isDownloading(): Boolean = false

                override fun onFollowClick() {
                    binding.vpContainer.endFakeDrag()
                    openDesignerPage()
                }

                override fun isPageDestroyed(): Boolean {
                    return isActivityDestroyed()
                }
            }
            // The adapter receives a copy of the list, the shared designer data, and the bottom
            // button view.
            val newAdapter = DetailVerticalAdapter(list, designers, listener, binding.tvBtn)
            adapter = newAdapter
            newAdapter.setStatusBarHeight(getStatusBarHeightNotch())
            val adapterList = adapter?.templates()
            val item = if (adapterList != null && adapterList.size > currentPosition) {
                adapterList[currentPosition]
            } else {
                null
            }
            if (item != null) {
                displayGroupName(item)
                trackTemplateShow()
                LogUtils.d("DetailVerticalActPage", "init group name = ${item.groupName}")
            }
            val viewPager = binding.vpContainer
            viewPager.adapter = adapter
            viewPager.offscreenPageLimit = 2
            val pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // The slide event is named for tools when any item in the list is an AI tool.
                    // Its direction comes from comparing the old currentPosition with the new
                    // position, and no direction is sent when they are equal.
                    val isTool = adapter?.templates()?.any { it.isAiTool() } == true
                    val action = if (isTool) {
                        "tools_preview_slide"
                    } else {
                        "template_preview_slide"
                    }
                    if (currentPosition < position) {
                        Analytics.onEventWithValue(action, "function", "up")
                    } else if (currentPosition > position) {
                        Analytics.onEventWithValue(action, "function", "down")
                    }
                    // The guide arrow is hidden only on the last page.
                    binding.detailGuideArrow.visibility =
                        if (adapter?.templates() != null && position == adapter?.templates()?.size?.minus(1)) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    // Page state moves only when the position really changed and both the old and
                    // new indices fall inside the list. This keeps currentPosition, the adapter's
                    // position and shareItem in step.
                    if (currentPosition != position && position != -1) {
                        val pageList = adapter?.templates()
                        if (pageList != null && currentPosition < pageList.size && position < pageList.size) {
                            isAutoPlayPending = false
                            currentPosition = position
                            val itemVideo = adapter?.templates()?.get(position)
                            if (itemVideo != null) {
                                displayGroupName(itemVideo)
                                startPreview(itemVideo)
                                adapter?.setCurrentPosition(currentPosition)
                                shareItem = itemVideo
                                LogUtils.d(
                                    "DetailVerticalActPage",
                                    "selected group name = ${itemVideo.groupName}"
                                )
                                trackTemplateShow()
                                trackItemShow(itemVideo)
                            }
                        }
                    }
                    val btnBg = binding.vBtnBg
                    if (btnBg.visibility == View.VISIBLE) {
                        adjustButtonMargin(btnBg)
                    }
                }
            }
            pageChangeCallback = pageCallback
            viewPager.registerOnPageChangeCallback(pageCallback)
            // Any fake drag is ended first, because ViewPager2 throws IllegalStateException if
            // setCurrentItem is called during one.
            viewPager.endFakeDrag()
            if (!viewPager.isFakeDragging) {
                // Jumps without animation. The callback registered above fires with
                // currentPosition already equal, so no slide event or state change follows.
                viewPager.setCurrentItem(currentPosition, false)
            }
            // A transform pass 100 ms later applies the page transformer to the pages laid out by
            // then.
            viewPager.postDelayed({ requestTransformDelayed(viewPager) }, 100L)
            // Resets the bottom controls for the starting page when that page exists.
            if (currentPosition < data.size) {
                startPreview(data[currentPosition])
            }
        }
    }

    private fun requestTransformDelayed(viewPager: ViewPager2) {
        viewPager.requestTransform()
    }

    private fun showShareDialog(path: String) {
        // Nothing is shown once the activity is finishing or destroyed. The dialog is created once
        // with this activity as its listener, and only its video path changes between shares.
        if (!isFinishing && !isDestroyed) {
            if (shareDialog == null) {
                val dialog = VideoShareDialog(this)
                shareDialog = dialog
                dialog.setShareListener(this)
            }
            shareDialog?.setVideoPath(path)
            shareDialog?.show()
        }
    }

    /**
     * 记录模板展示埋点
     */
    private fun trackItemShow(item: TemplateItem) {
        // Subscription items count as VIP shows; other items count as paid only when the bidding
        // recorder does not let them through free.
        if (item.isNeedSubscribe) {
            Analytics.onEvent("template_vip_show")
        } else if (!globalBiddingRecord.isFreeAllowed(item)) {
            Analytics.onEvent("template_paid_show")
        }
    }

    private fun releaseVideoIfAlive() {
        // Runs 500 ms after onPause, so it first checks that the activity still exists.
        if (!isActivityDestroyed()) {
            adapter?.releaseVideo()
        }
    }

    private fun onResumeIdle(): Boolean {
        // Runs once, on the first idle pass after resume, because returning false removes an idle
        // handler. For non-VIP users it also preloads scene "30" when that scene is enabled.
        if (!AppConfigCache.isVip(false)) {
            if (AdManager.isSceneEnabled("30")) {
                AdManager.load("30", null)
            }
        }
        PreviewStateHelper.onReturn(this)
        if (isReturningFromResult) {
            isReturningFromResult = false
        }
        return false
    }

    /**
     * 会员状态变化后刷新底部按钮
     */
    private fun refreshBottomLabel() {
        // Hides the VIP tag and resets the bottom controls for the current page, which the
        // adapter's list must contain.
        binding.vipTag.visibility = View.INVISIBLE
        adapter?.let {
            startPreview(it.templates()[currentPosition])
        }
    }

    /**
     * 进入模板制作
     */
    private fun startPreviewItem(item: TemplateItem) {
        // resetState runs first, so onPause releases the video once the next screen covers this
        // one. isNavigating blocks a second launch until onResume clears it. AI video items open
        // their own route with the item as an extra, and all others go through TemplateLauncher.
        // The item is added to the recent list even when a launch was already in progress.
        resetState()
        if (!isNavigating) {
            isNavigating = true
            previewSource = ""
            PreviewStateHelper.onLeave(this)
            isPreviewClicking = true
            Analytics.onEvent(
                if (item.isAiTool()) "tools_preview_click_success" else "template_preview_click_success"
            )
            IaaEventHelper.onTemplateClick()
            if (isAiVideo(item.category)) {
                val request = AppRouter.getInstance()
                    .build("/edit/aiphoto_ai_video_hug")
                    .putExtra("key_mv_entry_info", item)
                navigateTo(request, this)
                RecentTemplateManager.getInstance().add(item)
                return
            }
            TemplateLauncher.launch(item, this)
        }
        RecentTemplateManager.getInstance().add(item)
    }

    /**
     * 显示底部按钮
     */
    private fun startPreview(item: TemplateItem?) {
        // Puts the bottom controls into their default state: text button, its background and the
        // touch mask visible, icon button hidden, label reset. Does nothing for null.
        item ?: return
        binding.run {
            tvBtn.visibility = View.VISIBLE
            vBtnBg.visibility = View.VISIBLE
            vTouchMask.visibility = View.VISIBLE
            ivBtn.visibility = View.GONE
            tvBtn.text = resources.getString(R.string.template_btn_name)
        }
    }

    private fun onReleaseResources() {
    }

    /**
     * 模板展示埋点
     */
    private fun trackTemplateShow() {
        // Reports the current page. The key joins the group name (spaces turned into underscores,
        // "none" when it is missing) and the id, so group "Summer Fun" with id 12 gives
        // "Summer_Fun_12". Tools, AI video and other templates each use their own event.
        val templateList = adapter?.templates() ?: return
        val item = templateList.getOrNull(currentPosition) ?: return
        val mapList = hashMapOf(
            "templates" to ((item.groupName ?: "none").replace(" ", "_") + "_" + item.resId)
        )
        if (item.isAiTool()) {
            Analytics.onEventWithMap("tools_templates_show", mapList)
        } else if (isAiVideo(item.category)) {
            Analytics.onEventWithMap("aivideo_template_preview_show", mapList)
        } else {
            Analytics.onEventWithMap("template_preview_show", mapList)
        }
    }

    private fun initAdListeners() {
        initPreviewAdListener()
        if (!isSubscribed) {
            // Preloading scene "14" waits for the main looper's first idle moment rather than
            // running during creation; returning false removes the handler afterwards.
            Looper.myQueue().addIdleHandler { preloadPreviewAd() }
        }
    }

    private fun preloadPreviewAd(): Boolean {
        if (!AdManager.hasCache("14")) {
            AdManager.load("14", null)
        }
        return false
    }

    /**
     * 注册VIP变更事件监听并初始化按钮点击事件
     */
    private fun setListener() {
        // Observed with this activity as lifecycle owner, so delivery stops once it is destroyed;
        // only a change to VIP refreshes the button.
        LiveEventBus.get<Boolean>("vip_live_bus_change").observe(this) { isVip ->
            if (isVip) {
                refreshBottomLabel()
            }
        }
        binding.vBtnBg.setOnClickListener { onMakeClick() }
        binding.ivBack.attachPressEffect().setOnClickListener { onBackClick() }
        val report = DetailReport(this)
        // The report trigger reads shareItem only when used, so it always refers to the page on
        // screen.
        report.bindTriggerView(
            binding.ivReport,
            true,
            { shareItem },
            NullDesignerProvider,
            { }
        )
        detailReport = report
    }

    private fun onMakeClick() {
        // Checks run in order: click debounce, network, then index range. Any failed check leaves
        // without changing state.
        if (!ClickGuard.isValidClick()) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(applicationContext, getString(R.string.network_fail_not_ai))
            return
        }
        val list = adapter?.templates()
        if (list != null && currentPosition >= list.size) {
            return
        }
        // Set before any ad decision. Only the preview ad's hide or failure callbacks run it; the
        // direct launches below leave it in place.
        pendingAction = Runnable { onPendingPreview() }
        val itemDetail = adapter?.templates()?.get(currentPosition)
        if (itemDetail != null) {
            LogUtils.d("DetailVerticalActPage", "Temp task type: " + AiFaceState.taskType)
            val mapList = mapOf(
                "templates" to ((itemDetail.groupName ?: "none").replace(" ", "_") + "_" + itemDetail.resId)
            )
            if (itemDetail.isAiTool()) {
                Analytics.onEventWithMap("tools_preview_click", mapList)
            } else if (isAiVideo(itemDetail.category)) {
                Analytics.onEventWithMap("aivideo_template_preview_click", mapList)
            } else {
                Analytics.onEventWithMap("template_preview_click", mapList)
            }
            currentItem = itemDetail
            checkGlobalBidding(globalBiddingRecord, itemDetail)
            // Users who are not VIP see scene "14" first when it is ready, with playback paused
            // behind it. When it is not ready, loading for next time starts and the make flow
            // begins at once. VIP users go straight in.
            if (!isSubscribed) {
                initPreviewAdListener()
                if (AdManager.isReady("14")) {
                    AdManager.show("14", previewAdListener)
                    presenter?.pausePlay()
                } else {
                    if (!AdManager.hasCache("14")) {
                        AdManager.load("14", null)
                    }
                    startPreviewItem(itemDetail)
                }
            } else {
                startPreviewItem(itemDetail)
            }
        }
    }

    private fun onPendingPreview() {
        // currentItem was set before the ad, so hasClickedItem is true here: pendingShow is
        // cleared again at once and the make flow starts.
        val item = currentItem
        if (item != null) {
            pendingShow = true
            if (hasClickedItem()) {
                pendingShow = false
                startPreviewItem(item)
            }
        }
    }

    private fun onBackClick() {
        // The on-screen back button always records back type 2 and closes through finish, which
        // sets the result.
        Analytics.onEvent("template_preview_back_position")
        PageBackManager.setBackType(2)
        resetState()
        finish()
    }

    /**
     * 显示分组名称
     */
    private fun displayGroupName(item: TemplateItem) {
        // Titles over 20 characters are cut to their first 20 plus an ellipsis, so a 25-character
        // title loses its last 5. Null or empty titles are set as they are.
        var title = getTemplateTitle(item)
        if (!TextUtils.isEmpty(title)) {
            val text = title!!
            if (text.length > 20) {
                title = text.substring(0, 20) + "…"
            }
        }
        binding.tvGroupName.text = title
    }

    /**
     * 根据模板比例调整标签可见性
     */
    private fun setRatio(template: TemplateItem) {
        // The landscape mask is shown only for an exact "16:9" string.
        if (TextUtils.equals(template.videoRatio, "16:9")) {
            binding.landscapeMask.visibility = View.VISIBLE
        } else {
            binding.landscapeMask.visibility = View.GONE
        }
    }

    private fun showLoadingAnimation() {
        val lottie = binding.lottieLoadingDetail
        lottie.visibility = View.VISIBLE
        lottie.playAnimation()
    }

    internal fun showShadowAdDialog() {
        // The dialog is created once and reused, and its close action does nothing more.
        if (aiFaceDialog == null) {
            aiFaceDialog = ShadowAdDialog(this, object : ShadowAdDialog.ActionCallback {
                override fun onCloseAction() {}
            })
        }
        aiFaceDialog?.show()
    }

    fun resetState() {
        // Called before launching, on the back button and on back press. It marks a pending return
        // so that onPause releases and onResume restores the video, stops adCheckRunnable from
        // acting, closes the shadow dialog and drops the scene-88 listener.
        isBackFromActivity = true
        isAdDisplaying = false
        aiFaceDialog?.dismiss()
        sceneAd = null
    }

    private fun scanMediaFile(path: String) {
        // Broadcasts a media-scanner request for the file URI so that the gallery indexes it.
        val uri = Uri.fromFile(File(path))
        val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
        intent.data = uri
        sendBroadcast(intent)
    }

    fun getAdSceneCode(): String? = adSceneCode

    fun getShareFilePath(): String = shareFilePath

    fun isBackAdClosed(): Boolean = backAdClosed

    fun getAdSceneListener(): AdScene.Listener? = sceneAd

    fun getShareVideoPath(): String = shareVideoPath

    override fun getVideoContainer(): ConstraintLayout = binding.cvVideoContainer

    override fun hideLoadingView() {
        val lottie = binding.lottieLoadingDetail
        lottie.visibility = View.GONE
        lottie.cancelAnimation()
    }

    override fun getPlayerView(): PlayerView = binding.pv.apply {
        // Each call sets buffering display to always before returning the binding's player.
        setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
    }

    override fun onPlayStart() {
    }

    fun isTopActivity(context: Context): Boolean {
        // Compares the class name of the top activity in the most recent task with this class, so
        // any instance of this class on top matches.
        val activityManager = context.getSystemService("activity") as ActivityManager
        val runningTasks = activityManager.getRunningTasks(1)
        if (runningTasks.isNotEmpty()) {
            val topActivity = runningTasks[0].topActivity
            if (topActivity?.className == context.javaClass.name) {
                return true
            }
        }
        return false
    }

    override fun getViewPager(): ViewPager2 = binding.vpContainer

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch is passed to onTouchDispatched before normal dispatch.
        onTouchDispatched()
        return super.dispatchTouchEvent(ev)
    }

    fun setShareFilePath(value: String) {
        shareFilePath = value
    }

    fun setBackAdClosed(value: Boolean) {
        backAdClosed = value
    }

    override fun finish() {
        val resultIntent = Intent()
        // Returns the on-screen template's id as a string. With no share item, Kotlin's null
        // toString sends the text "null".
        resultIntent.putExtra("current_item_key", shareItem?.resId.toString())
        setResult(RESULT_OK, resultIntent)
        RecommendManager.unregister(this)
        super.finish()
    }

    override fun onTouchDispatched() {
    }

    override fun onBindVideo(data: TemplateItem) {
        // Called by the presenter for each bound template. It lays out the container and player
        // for the ratio string, toggles the landscape mask, and gives ExoPlayer's content frame
        // the parsed ratio: "9:16" passes 16 / 9.
        val ratio = parseVideoRatio(data.videoRatio)
        layoutVideoContainer(
            binding.cvVideoContainer,
            binding.pv,
            binding.vBtnBg,
            data.videoRatio
        )
        setRatio(data)
        binding.pv.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame).setAspectRatio(ratio)
    }

    fun setAdSceneListener(value: AdScene.Listener?) {
        sceneAd = value
    }

    override fun getLoadingView(): LottieAnimationView = binding.lottieLoadingDetail

    /**
     * 处理视频加载状态更新
     */
    override fun onLoadingChanged(isComplete: Boolean, position: Int) {
        // Completion marks the position and hides the animation. A load start shows the animation
        // only if the current page has never been marked, so swiping back to a page that once
        // loaded keeps it hidden. The adapter is updated in both cases.
        if (isComplete) {
            if (!shownPages.contains(position)) {
                shownPages.add(position)
            }
            hideLoadingAnimation()
        } else if (!shownPages.contains(currentPosition)) {
            showLoadingAnimation()
            shownPages.add(currentPosition)
        }
        adapter?.updateLoadState(isComplete, position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtils.d("DetailVerticalActPage", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 5 rebuilds the page; any other result goes to the base class alone.
        if (resultCode == 5) {
            binding.vpContainer.endFakeDrag()
            isReturningFromResult = true
            presenter?.stopPlay()
            val templateId = data?.getIntExtra("template_id", -1)
            val templateGroupName = data?.getStringExtra("template_group_name")
            // Proceeds when no id came back at all (null data) or when a real id did; only -1
            // stops here.
            if (templateId == null || templateId != -1) {
                val newData = ArrayList<TemplateItem>()
                TemplateSourceManager.getInstance().loadTemplateGroups(
                    this,
                    { groups ->
                        if (isActivityDestroyed()) {
                            return@loadTemplateGroups
                        }
                        // Collects, in order, every item in any group whose group name equals the
                        // returned one, and moves currentPosition to the returned id's index:
                        // items A, B, C with B matching give 1. With no match, currentPosition
                        // keeps its old value. With no groups at all, nothing is rebuilt and
                        // playback stays stopped.
                        if (groups.isNotEmpty()) {
                            for (templateGroup in groups) {
                                val resourceList = templateGroup.resourceList ?: continue
                                for (templateItem in resourceList) {
                                    if (templateGroupName == templateItem.groupName) {
                                        newData.add(templateItem)
                                        if (templateId != null && templateItem.resId == templateId) {
                                            val mapList = mapOf(
                                                "templates" to templateItem.groupName + "_" + templateItem.resId
                                            )
                                            Analytics.onEventWithMap("template_preview_show", mapList)
                                            trackItemShow(templateItem)
                                            currentPosition = newData.size - 1
                                        }
                                    }
                                }
                            }
                            // The old presenter state and page callback are torn down before the
                            // adapter is rebuilt, so only the new callback reacts to the new
                            // pages. Playback is then reset with a forced replay.
                            presenter?.release()
                            pageChangeCallback?.let {
                                binding.vpContainer.unregisterOnPageChangeCallback(it)
                            }
                            setupAdapter(newData)
                            setPresenterData(newData)
                            presenter?.resetPlayer()
                            presenter?.setForceReplay(true)
                            presenter?.startPlay()
                        }
                    },
                    { isActivityDestroyed() }
                )
            }
        }
    }

    override fun onBackPressed() {
        // An exit request recorded in PageBackManager produces back type 1 and is consumed.
        // Otherwise back type 2 is recorded along with its event.
        if (PageBackManager.isExitDetail()) {
            PageBackManager.setBackType(1)
            PageBackManager.setExitDetail(false)
        } else {
            Analytics.onEvent("template_preview_back_position")
            PageBackManager.setBackType(2)
        }
        resetState()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A preview that opens is no paused preview the user comes back to, whatever paused before.
        PageBackManager.setDetailPaused(false)
        binding = ActivityDetailVertivalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // initIntentData runs first, so itemWidth, the presenter and ad setup exist before any
        // data path below.
        var data: ArrayList<TemplateItem>? = initIntentData(savedInstanceState)
        val savedGroupName = savedInstanceState?.getString("detail_group_name")
        groupName = savedGroupName
        if (data == null && savedGroupName != null) {
            // A saved group without list data reloads according to its source: promotion and share
            // entries stop with an empty page, tool entries rebuild from cached tool data, and
            // every other source reloads the named group.
            when (fromSource) {
                "from_promotion" -> return
                "from_ai_tool" -> {
                    ServerRequestManager.instance.getCachedToolsData(
                        this,
                        { toolData ->
                            if (isActivityDestroyed()) {
                                return@getCachedToolsData
                            }
                            val list = ArrayList(toolData.aiLabGroupList.map { it.transform() })
                            data = list
                            TemplateListManager.setTransferList(list)
                            initPageData(data)
                        },
                        {
                            if (isActivityDestroyed()) {
                                return@getCachedToolsData
                            }
                            LogUtils.d("DetailVerticalActPage", "Detail Local Data Failure")
                        }
                    )
                    return
                }
                "from_share" -> return
            }
            // Only the first group whose name matches is used. If none matches, initPageData never
            // runs, so the page stays empty and no listeners are registered.
            TemplateSourceManager.getInstance().loadTemplateGroups(
                this,
                { templateGroupList ->
                    for (templateGroup in templateGroupList) {
                        if (templateGroup.groupName != groupName) {
                            continue
                        }
                        val resourceList = templateGroup.resourceList
                        val list = if (resourceList != null) {
                            ArrayList(resourceList)
                        } else {
                            ArrayList()
                        }
                        data = list
                        TemplateListManager.setTransferList(list)
                        initPageData(data)
                        break
                    }
                },
                { isActivityDestroyed() }
            )
        } else {
            initPageData(data)
        }
    }

    override fun onDestroy() {
        // Releases everything the page owns: download and watermark work, dialogs, listeners and
        // the presenter. The shared transfer list in TemplateListManager is also cleared.
        super.onDestroy()
        onReleaseResources()
        coroutineJob?.cancel()
        coroutineJob = null
        hideLoadingDialog()
        pageChangeCallback?.let {
            binding.vpContainer.unregisterOnPageChangeCallback(it)
        }
        isAutoPlayPending = false
        previewAdListener = null
        interstitialAdListener = null
        pageChangeCallback = null
        backAdListener = null
        TemplateListManager.setTransferList(null)
        downloadJob?.cancel(CancellationException("activity destroy"))
        mediaEngine?.cancel()
        shareDialog?.dismiss()
        shareDialog?.release()
        shareDialog = null
        downloadDialog?.dismiss()
        downloadDialog = null
        presenter?.release()
    }

    override fun onPause() {
        LogUtils.d("DetailVerticalActPage", "onPause")
        super.onPause()
        // Publishes the paused state to PageBackManager and pauses the adapter, the player and any
        // watermark task. When a return is pending, the video is released after 500 ms.
        PageBackManager.setDetailPaused(true)
        PageBackManager.setDetailResumed(false)
        isPaused = true
        adapter?.onPause()
        presenter?.pausePlay()
        if (isBackFromActivity) {
            binding.vpContainer.postDelayed({ releaseVideoIfAlive() }, 500L)
        }
        mediaEngine?.pause()
    }

    override fun onPostResume() {
        super.onPostResume()
        LogUtils.d("DetailVerticalActPage", "onPostResume")
        // 会员用户不加载广告
        if (!AppConfigCache.isVip(false)) {
            if (!AdManager.hasCache("42")) {
                AdManager.load("42", null)
            }
            if (AdManager.isSceneEnabled("30") && !AdManager.hasCache("30")) {
                AdManager.load("30", null)
            }
            if (AdManager.isSceneEnabled("116") && !AdManager.hasCache("116")) {
                AdManager.load("116", null)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.d("DetailVerticalActPage", "onRequestPermissionsResult: ")
        // Request 1100 with its first permission granted (0 is PERMISSION_GRANTED) retries the
        // share; a denial does nothing.
        if (requestCode == 1100 && grantResults.isNotEmpty() && grantResults[0] == 0) {
            shareTemplateVideo()
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("test unitID", "Detail onPause")
        PerfTracer.endTrace("gx-custom-aigc-perf")
        // Any template or action left pending by an interrupted exit is discarded when the user
        // comes back to this page.
        if (PageBackManager.isBackToDetail()) {
            if (ExitPendingManager.hasPending()) {
                ExitPendingManager.setPendingTemplate(null)
                ExitPendingManager.setPendingAction(null)
            }
        }
        val newState = AppConfigCache.isVip(false)
        // A VIP upgrade takes precedence. The video restore happens only in the else branch, so
        // isBackFromActivity stays set after an upgrade.
        if (newState && !isSubscribed) {
            refreshBottomLabel()
        } else if (isBackFromActivity) {
            isBackFromActivity = false
            adapter?.restoreVideo()
        }
        isSubscribed = newState
        adapter?.onResume()
        isNavigating = false
        adapter?.templates()?.getOrNull(currentPosition)?.let { startPreview(it) }
        //二级页回退处理
        if (PageBackManager.isBackToDetail()) {
            // A pending exit closes this page through onBackPressed before playback resumes.
            if (PageBackManager.isExitDetail()) {
                onBackPressed()
                return
            }
            LogUtils.d("DetailVerticalActPage", "backDetailFromActivity:" + PageBackManager.getBackFrom())
            // The screen returned from picks the interstitial scene. Screens not listed here leave
            // the previous adSceneCode in place.
            when (PageBackManager.getBackFrom()) {
                "GalleryActivity" -> {
                    LogUtils.d("DetailVerticalActPage", "从相册页返回二级页面对应使用的广告位id:77")
                    adSceneCode = "77"
                }

                "AiPhotoCropActivity" -> {
                    LogUtils.d("DetailVerticalActPage", "从裁剪页返回二级页面对应使用的广告位id:37")
                    adSceneCode = "37"
                }

                "PreviewFusionActivity" -> {
                    LogUtils.d("DetailVerticalActPage", "从结果页返回二级页面对应使用的广告位id:18")
                    adSceneCode = "18"
                }

                "CombineShareActivity" -> {
                    LogUtils.d("DetailVerticalActPage", "从分享页返回二级页面对应使用的广告位id:19")
                    adSceneCode = "19"
                }
            }
            // When the return ad is shown, the rest of resume is skipped: playback does not
            // restart here, and the idle handler is not added.
            if (!isSubscribed && adSceneCode != null) {
                initBackAdListener()
                LogUtils.d("返回二级页面对应使用的广告位id", "adScenesCode:$adSceneCode")
                if (AdManager.isReady(adSceneCode!!)) {
                    AdManager.show(adSceneCode!!, backAdListener)
                    return
                }
            }
        }
        Looper.myQueue().addIdleHandler { onResumeIdle() }
        isPaused = false
        // A resume that follows a make click forces the player to replay; the flag is cleared
        // right after.
        presenter?.setForceReplay(isPreviewClicking)
        presenter?.startPlay()
        isPreviewClicking = false
        mediaEngine?.resume()
        // Show tracking runs on later resumes unless an ad caused them; the first resume only
        // clears isFirstResume.
        if (!isFirstResume) {
            if (!isAdReturning) {
                val list = adapter?.templates()
                if (list != null && list.size > currentPosition) {
                    trackTemplateShow()
                }
            }
        } else {
            isFirstResume = false
        }
        isAdReturning = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the position and the group name of the first filtered item. onCreate uses that
        // name to reload when the list manager has no data.
        super.onSaveInstanceState(outState)
        outState.putInt("detail_position", currentPosition)
        val list = TemplateListManager.getFilteredItems()
        if (!list.isNullOrEmpty()) {
            outState.putString("detail_group_name", list[0].groupName)
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.d("Detail status", "onStop")
        // Playback stops fully once the page is hidden; onResume starts it again.
        presenter?.stopPlay()
    }

    /**
     * 从分享页进入时打开设计师主页
     */
    fun openDesignerPage() {
        // Only pages entered from sharing react to the follow button. It opens a profile URL built
        // from the current designer's name, which becomes the text "null" when the adapter has no
        // designer there.
        if (TextUtils.equals("from_share", fromSource)) {
            Analytics.onEvent("createPage_follow_click")
            val position = currentPosition
            if (position >= 0) {
                val size = adapter?.templates()?.size
                if (position < size!!) {
                    val designerName = adapter?.getDesigner(currentPosition)?.designerName
                    IntentUtils.openUrl(this, "http://instagram.com/_u/$designerName")
                }
            }
        }
    }

    override fun getTouchMaskView(): View = binding.vTouchMask

    /**
     * 给视频加水印后分享
     */
    fun appendWaterMarkOnVideoAndShare(
        originalVideoPath: String,
        markedVideoPath: String,
        isNewDownload: Boolean
    ) {
        // With watermarking off, the raw video is copied into the gallery and shared as it is, and
        // the raw file stays on disk.
        if (!KeyValueStore.getInstance().isWatermarkEnabled(this)) {
            downloadDialog?.dismiss()
            val savedPath = MediaStoreUtils.saveToMediaStore(
                this,
                originalVideoPath,
                shareFilePath,
                MediaStoreUtils.VIDEO
            )
            // The gallery path is replaced with the one returned by saving, when there is one,
            // before the scan.
            if (savedPath != null) {
                shareFilePath = savedPath
            }
            scanMediaFile(shareFilePath)
            showShareDialog(originalVideoPath)
            return
        }
        // A new watermark task runs only when no marked copy exists. After a fresh download,
        // progress maps to 90 + progress / 10, so 40 shows as 94; for a reused download the raw
        // progress is shown.
        if (!File(markedVideoPath).exists()) {
            mediaEngine = WaterMarkUtils.addWaterMark(
                this,
                originalVideoPath,
                markedVideoPath,
                { progress: Int ->
                    downloadDialog?.updateProgress(
                        if (isNewDownload) 90 + progress / 10 else progress,
                        0L
                    )
                },
                { isCancelled: Boolean ->
                    if (!isCancelled) {
                        val savedPath = MediaStoreUtils.saveToMediaStore(
                            this,
                            markedVideoPath,
                            getShareFilePath(),
                            MediaStoreUtils.VIDEO
                        )
                        if (savedPath != null) {
                            setShareFilePath(savedPath)
                        }
                        scanMediaFile(getShareFilePath())
                        showShareDialog(markedVideoPath)
                        if (File(originalVideoPath).exists()) {
                            File(originalVideoPath).delete()
                        }
                    } else if (File(markedVideoPath).exists()) {
                        File(markedVideoPath).delete()
                    }
                    downloadDialog?.dismiss()
                    mediaEngine = null
                },
                { _: Int, _: String ->
                    downloadDialog?.dismiss()
                    mediaEngine = null
                }
            )
        } else {
            // An existing marked copy is saved and shared directly, and the raw download is then
            // removed.
            downloadDialog?.dismiss()
            val savedPath = MediaStoreUtils.saveToMediaStore(
                this,
                markedVideoPath,
                shareFilePath,
                MediaStoreUtils.VIDEO
            )
            if (savedPath != null) {
                shareFilePath = savedPath
            }
            scanMediaFile(shareFilePath)
            showShareDialog(markedVideoPath)
            if (File(originalVideoPath).exists()) {
                File(originalVideoPath).delete()
            }
        }
    }
}
