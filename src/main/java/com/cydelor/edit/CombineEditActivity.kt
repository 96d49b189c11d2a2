/*
 * Runs the template editing screen. It reads a template item, a resource path and either an
 * element list or a gallery list from the launch intent. It attaches the static-model component
 * into a container chosen by aspect ratio, then builds a slide player through CombinePlayerHelper.
 * Startup flows from onCreate to a one-shot layout callback, then initMelleZaComponent,
 * initPlayerComponent and the first onSlideReady, which builds the popup, the photo list and the
 * layer data. Each edit releases the codec, opens another screen and writes its result into
 * elements in onActivityResult. The result then goes through setResToLayer, processLayer and
 * onLayersProcessDone, and reInitPlayer restarts preview. The playState LiveData, written only
 * through processState or restore, drives the play icon. Saving may show an interstitial ad before
 * opening the save screen.
 */
package com.cydelor.edit

import ads.AdListener2
import ads.AdManager
import app.ads.AdEvents
import aicallback.BabyPredictCallback
import aicallback.ExportCallback
import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.ai.base.AiFaceRequestParam
import com.cydelor.ai.base.BaseTask
import com.cydelor.ai.swapface.SwapFaceUrl
import com.cydelor.base.AppConfigCache
import com.cydelor.base.AppRouter
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.KeyValueStore
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.base.bean.StaticElement
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.dialog.SubscribeDelayUnlockDialog
import com.cydelor.base.manager.AppState
import com.cydelor.base.manager.VipManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.PerformanceTracer
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.FileUtil
import com.cydelor.base.util.overrideCloseTransition
import com.cydelor.base.view.DetailReport
import com.cydelor.base.view.DialogHelper
import com.cydelor.base.view.GradientColorWithingDrawableTextView
import com.cydelor.base.view.PopupDialog
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import util.StorageUtils
import com.cydelor.edit.view.CombineEditorPhotoList
import com.cydelor.slideplayer.module.music.MusicConfig
import com.cydelor.slideplayer.module.player.PlayerView
import com.cydelor.slideplayersdk.view.SPSlideView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.player.IPlayerManager
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.equalCompat
import com.calnonex.component.melleza.bean.LayoutResolver
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import category.CategoryUtils
import edit.binding.EditBinding
import gallery.PickerConfig
import launcher.PickerLauncher
import immersion.ImmersionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loading.EditGuideDialog
import loading.LoadingDialog
import memory.MemoryUtils
import route.RouteBuilder
import toast.ToastUtils
import java.io.File

/**
 * The activity implements OnGlobalLayoutListener so it can register itself on the player view
 * after each player init or re-init. It re-fits the player once the view has a measured height.
 */
class CombineEditActivity : BaseEditActivity(), ViewTreeObserver.OnGlobalLayoutListener, ImmersionCallback {

    companion object {
        private const val TAG = "CombineEditActivity"
        /**
         * These request codes route onActivityResult. REQ_ADJUST is handled only under
         * RESULT_CANCELED, where the adjust screen reports its outcome through boolean extras
         * rather than the result code.
         */
        private const val REQ_PHOTO_REPLACE = 576
        private const val REQ_ADJUST = 579
        private const val REQ_CROP_VIDEO = 577
        private const val REQ_REPLACE_RES_FILTER = 564
        private const val REQ_BACK_TO_BACK = 567
        /**
         * This is the whole frame as a normalized clip area, sent to the video crop screen.
         * ZERO_PADDING is the value used to reset an element's crop padding on replacement.
         */
        private val FULL_CLIP_AREA = RectF(0.0f, 0.0f, 1.0f, 1.0f)
        private val ZERO_PADDING = PointF(0.0f, 0.0f)
    }

    /**
     * The notice is built by replacing each match of the fixed literal in the storage-permission
     * notice with the app-name string. It is lazy so resources are read only after the activity
     * exists.
     */
    private val permissionToast: String by lazy {
        val subScribe = getString(R.string.app_name_x)
        val notice = getString(R.string.storage_permission_tip)
        return@lazy Regex("Sweet Selfie").replace(notice, subScribe)
    }

    /**
     * These defaults hold only until onCreate copies the real values from templateItem. The lazy
     * values below read them and must not be touched earlier.
     */
    private var templateRatio = CategoryUtils.defaultRatio
    private var resId = "0"
    private var groupName = "0"
    private var templateCategory = 100

    /**
     * The name is computed once from the first read. For example, groupName "Love Story" and resId
     * "12" give "Love_Story_12".
     */
    private val templateName: String by lazy {
        groupName.replace(" ", "_") + "_" + resId
    }

    private var galleryList: ArrayList<String>? = null
    private var elements: ArrayList<StaticElement>? = null

    /**
     * The flag is true when at least one element has a positive duration, and false for
     * gallery-only launches where elements is null. It is evaluated once, so later element edits
     * never change it.
     */
    private val isVideoMv: Boolean by lazy {
        if (elements.isNullOrEmpty()) {
            return@lazy false
        }
        return@lazy elements!!.any {
            return@any it.duration > 0
        }
    }

    /**
     * The value is a ConstraintLayout dimensionRatio string. It fixes width for 9:16 and height
     * for 16:9. Any other template ratio falls back to a height-based 1:1.
     */
    private val constraint: String by lazy {
        return@lazy when {
            templateRatio.equalCompat(9.0f / 16) -> "w,9:16"
            templateRatio.equalCompat(16.0f / 9) -> "h,16:9"
            else -> "h,1:1"
        }
    }

    /**
     * This uses the same ratio test as constraint, so the component view and the player frame
     * always agree on the aspect.
     */
    private val melleZaContainer: ViewGroup by lazy {
        return@lazy when {
            templateRatio.equalCompat(9.0f / 16) -> {
                findViewById<ViewGroup>(R.id.fl_container_916)
            }
            templateRatio.equalCompat(16.0f / 9) -> {
                findViewById<ViewGroup>(R.id.fl_container_169)
            }
            else -> {
                findViewById<ViewGroup>(R.id.fl_container_11)
            }
        }
    }

    /**
     * The state starts as NONE. The observer set in initListener shows the play icon only in
     * PAUSE.
     */
    private val playState = MutableLiveData(PlayState.NONE)
    private var playerManager: IPlayerManager? = null

    private val binding: EditBinding by lazy {
        EditBinding.inflate(layoutInflater)
    }

    /**
     * Its locked flag is true only while the user is dragging the seek bar. The progress listener
     * uses it to decide whether to arm stale-progress filtering.
     */
    private val playerBinding by lazy {
        EditInteractionLock(binding)
    }

    private var popWindow: CustomPopWindow? = null
    private var loadingDialog: LoadingDialog? = null
    private var textInputDialog: CombineTextInputDialog? = null
    /**
     * This holds a layer index into layerData, not an element index. processIndex converts it
     * before elements is indexed.
     */
    private var mSelectedIndex = 0
    private var playerWidth = 0
    private var playerHeight = 0
    private var slideRatio = 0f
    private var melleZaComponent: IMelleZaComponent? = null
    /**
     * A value of 0 means no pending seek, 1 means a forward seek waiting for progress to reach
     * seekTarget, and 2 means a backward seek waiting for progress to drop to it. seekToTarget
     * sets it, onPause clears it, and onSlidePlayProgress reads it.
     */
    private var playDirection = 0
    private var seekTarget = 0f
    private var playPosition = 0L
    /**
     * During a backward seek this counts the progress reports still above the target. Once the
     * count passes 3, onSlidePlayProgress stops filtering.
     */
    private var seekCount = 0
    private var adjusting = false
    private var firstLoad = true
    private var pausedByUser = false
    private var layerData: List<ILayerImageData>? = null
    /**
     * This is the used-memory baseline taken in onCreate. updateSeekBar compares against it when
     * playback first reaches the end.
     */
    private var initialMemory = 0L
    private var overloadReported = false
    private var resourceChanged = false
    /**
     * The flag starts true and is cleared only in onResume. A ready event that arrives before the
     * screen is resumed therefore pauses the player instead of letting it run.
     */
    private var inBackground = true
    private var watermarkBitmap: Bitmap? = null
    private var lastSeek = -1L
    private var showExportGuide = true
    private var previewBitmap: Bitmap? = null
    /**
     * This counts rendered frames since the last resetPreviewFrame, so the cover grab in
     * glOnSlidePrepareRender fires on the third frame.
     */
    private var frameIndex = 0
    private var saveBootDialog: PopupDialog? = null
    /**
     * This is assigned in onCreate only after the file exists. The lazy helper reads it, which is
     * why onDestroy checks isInitialized before touching helper.
     */
    private lateinit var resourcePath: String

    /**
     * The helper is created on first use with resourcePath and the player view. It must not be
     * read before onCreate has assigned resourcePath.
     */
    private val helper by lazy {
        CombinePlayerHelper(this, resourcePath, binding.playerView)
    }

    private val music by lazy {
        CombineMusicHelper(this, binding)
    }

    private val templateItem: TemplateItem by lazy {
        // The intent extra must be present and be a TemplateItem. Otherwise the non-null assertion
        // or the cast throws on first access.
        intent.getParcelableExtra<Parcelable>("key_mv_entry_info")!! as TemplateItem
    }

    /**
     * This is kept as an explicit Lazy so onDestroy can test isInitialized and dismiss the dialog
     * without creating it. onSubscribe sets pendingVipAction to 2 so the VIP-change observer later
     * dismisses this dialog.
     */
    private val mSubscribeUnlockDialog: Lazy<SubscribeDelayUnlockDialog> = lazy {
        SubscribeDelayUnlockDialog(this).apply {
            setOwnerActivity(this@CombineEditActivity)
            listener = object : SubscribeDelayUnlockDialog.Callback2 {
                override fun onSubscribe() {
                    pendingVipAction = 2
                    val ad = AppRouter.getInstance().build("/other/subscribe").putString("open_from", "template_unlock")
                    ARouterHelper.startSubscribe(ad, this@CombineEditActivity)
                }
                override fun onBackPressed() = dismiss()
                override fun onUnlock() = dismiss()
            }
        }
    }

    private var photoClicked = false
    private var adjustChanged = false
    private var resourceReplaced = false
    private var playerReleased = false
    /**
     * While true, onSaveClick ignores taps. It covers the one-second delayed player restart after
     * an applied adjust edit.
     */
    private var restoring = false
    /**
     * A value of -1 means nothing is pending. 1 means hide the watermark and 2 means dismiss the
     * unlock dialog. The VIP bus observer in initListener acts on it once the user becomes VIP.
     */
    private var pendingVipAction = -1
    private var traceKey: String? = null
    private var detailReport: DetailReport? = null

    var swapFaceTask: BaseTask? = null

    /**
     * This is the timestamp of the last "Seek Start" or "Seeking" event during a drag. A value of
     * 0 means no drag is in progress, and onStopTrackingTouch resets it to 0.
     */
    var seekTime = 0L

    var babyPredictTask: BaseTask? = null

    /**
     * This throttles "Seeking" analytics to at most one event per 800 ms while the seek bar moves.
     */
    private val minSeekMillTimes = 800L

    private val playerCallback = object : CombinePlayerHelper.SlideCallback {
        override fun glOnSlidePrepareRender(time: Long) {
            // Keep the third rendered frame as the export cover.
            if (frameIndex == 2 && previewBitmap == null) {
                // The first child of the player view is cast to SPSlideView. The grab happens once
                // per reset, because previewBitmap stays non-null until resetPreviewFrame recycles
                // it.
                val slideView = binding.playerView[0] as SPSlideView
                previewBitmap = slideView.bitmap
            }
            frameIndex++
        }

        override fun onSlideError(view: SPSlideView?, errorCode: Int, message: String?) {
            // The error is only reported to analytics. A null message is sent as an empty string,
            // and playback state is left untouched.
            val params = mapOf<String, String>("failure_id" to errorCode.toString(), "failure_msg" to (message ?: ""))
            Analytics.onEvent("mvEdit_video_Engine_error", params)
        }

        // Progress is stored in playPosition even when it is filtered, so reInitPlayer can resume
        // from it. For example, after seekToTarget(2000, 5000) a report of 3000 is dropped, while
        // 5000 clears the direction and moves the bar.
        override fun onSlidePlayProgress(postion: Long) {
            playPosition = postion
            Logger2.debug(TAG, "xbbo_Seek:: slide progress. direction $playDirection, current=$seekTarget, progress=$postion")
            // Ignore stale progress until the player has reached the seek target.
            if (playDirection == 1) {
                if (postion < seekTarget) {
                    return
                }
                playDirection = 0
            } else if (playDirection == 2) {
                if (postion > seekTarget) {
                    seekCount++
                    if (seekCount > 3) {
                        playDirection = 0
                    }
                    return
                }
            }
            updateSeekBar(postion.toFloat())
        }

        override fun onSlideResume() {
            Logger2.debug(TAG, "Slide resume.")
            music.resumeMusic()
        }

        override fun onSlidePause() {
            Logger2.debug(TAG, "Slide pause.")
            music.pauseMusic()
        }

        // The first ready event does the setup that needs a prepared player and component: popup,
        // photo list handlers, elements and layer data, duration and player fit. firstLoad then
        // blocks repeats on later readies after reInitPlayer. Every ready dismisses the loading
        // dialog and hides the cover mask 200 ms later.
        override fun onSlideReady() {
            Logger2.debug(TAG, "Slide ready. First time=$firstLoad, pause=$inBackground")
            if (firstLoad) {
                if (!traceKey.isNullOrEmpty()) {
                    PerformanceTracer.stopTrace(traceKey)
                }
                traceKey = null
                initPopupWindow()
                initRcvAboutImage()
                binding.photoList.initElements(isVideoMv, elements!!)
                initLayerData()
                firstLoad = false
                loadingDialog?.updateProgress(100)
                melleZaComponent?.let {
                    binding.photoList.setTotalTime(it.getModelDuration())
                }
                updatePlayerLayout(binding.playerView)
                music.setDuration(playerManager?.slideDuration ?: 0L)
                music.resumeMusic()
            }

            // Ready events that arrive before newPlayer's callback has assigned the manager stop
            // here and leave the loading dialog shown.
            if (playerManager == null) return
            loadingDialog?.dismissLoading()
            mHandler?.postDelayed({
                binding.playerMaskView.visibility = View.GONE
            }, 200)
            // In the foreground, the static cell views for the selected layer are released. If the
            // screen is in the background, the player is paused instead so it does not run unseen.
            if (!inBackground) {
                layerData?.getOrNull(mSelectedIndex)?.id?.let {
                    melleZaComponent?.releaseAllStaticCellView(it)
                }
            } else {
                processState(PlayState.PAUSE)
            }
        }
    }

    private val musicCallback = object : CombineMusicHelper.MusicListener {

        // Closing the panel in the foreground resumes preview. It does a full re-init if a jump
        // released the codec, otherwise a RESTART. The seek bar stays disabled while the panel is
        // open.
        override fun onPanelVisibilityChanged(enter: Boolean) {
            Logger2.debug(TAG, "Music panel visibility changed. $enter, $inBackground, $playerReleased")
            if (!enter && !inBackground) {
                if (playerReleased) {
                    playPosition = 0
                    restartPlayer()
                } else {
                    processState(PlayState.RESTART)
                }
            }
            binding.photoList.setSeekbarEnable(!enter)
        }

        // This uses the same recovery as closing the panel, but it runs even in the background.
        override fun onEnterEditPage(resultCode: Int, rapid: Boolean) {
            Logger2.debug(TAG, "Enter edit page. code=$resultCode, rapidly=$rapid")
            if (playerReleased) {
                playPosition = 0
                restartPlayer()
            } else {
                processState(PlayState.RESTART)
            }
        }

        // The string "None" is the no-music sentinel and turns sound off with an empty path. Any
        // other value is used as the file path. Nothing happens before the player exists.
        override fun onMusicChanged() {
            val loadedMusic = music.musicPath.value
            val playerInitiated = playerManager != null
            Logger2.debug(TAG, "Music changed. path= $loadedMusic, player init? $playerInitiated")
            playerManager?.apply {
                val loadedPath: String?
                if ("None" != music.musicPath.value) {
                    setSoundOff(false)
                    loadedPath = music.musicPath.value
                } else {
                    setSoundOff(true)
                    loadedPath = ""
                }
                val settings = MusicConfig()
                settings.filePath = loadedPath
                setBgMusicConfig(settings)
            }
        }

        override fun onJumpPrepare(builder: RouteBuilder, requestCode: Int) {
            builder.putFloat("template_ratio", templateRatio)
            builder.putString("resource", resourcePath)
            // The cover prefers the first element's effect path, then the first gallery path. When
            // both are missing, no page_cover extra is added.
            val coverPath = elements?.getOrNull(0)?.localImageEffectPath ?: (galleryList?.getOrNull(0) ?: "")
            if (!TextUtils.isEmpty(coverPath)) {
                builder.putString("page_cover", coverPath)
            }
        }

        // The codec is released before leaving so playerReleased routes the return path through
        // restartPlayer.
        override fun onJump(jump: Int) {
            destroyPreview()
        }
    }

    /**
     * Popup action buttons set this to false before dismissing, so the dismiss listener does not
     * resume playback while the screen is navigating away. The dismiss listener sets it back to
     * true.
     */
    private var canResume = true

    /**
     * This holds the post-ad step, normally opening the save page. It runs once on ad hide, on
     * show failure or on the next onResume, then is cleared, so the save flow continues whatever
     * the ad outcome.
     */
    private var pendingAdAction: Runnable? = null

    private val adCallback = object : AdListener2 {
        override fun onAdHidden() {
            Logger2.debug(TAG, "onAdHidden.")
            pendingAdAction?.run()
            pendingAdAction = null
        }

        override fun onAdShow() {
            Logger2.debug(TAG, "onAdShow.")
            AdEvents.reportShow("save")
            Analytics.onEvent("ad_MVedit_save_show")
            Analytics.flush()
        }

        override fun onAdShowFailed() {
            Logger2.debug(TAG, "onAdShowFailed.")
            pendingAdAction?.run()
            pendingAdAction = null
        }

        override fun onRewardAdGetReward() {
            Logger2.debug(TAG, "onRewardAdGetReward.")
        }
    }

    /**
     * This is the single place where UI state maps to player calls. The LiveData is written first,
     * so the play icon updates even when no player exists yet; setValue also requires the main
     * thread. START releases layer bitmaps before the first preview, RESTART resumes and restarts
     * preview, and NONE or any other state destroys the player.
     */
    fun processState(state: PlayState) {
        Logger2.debug(TAG, "Process state: $state")
        playState.value = state
        when (state) {
            PlayState.START -> {
                melleZaComponent?.releaseLayerBitmap()
                playerManager?.startPreview()
            }
            PlayState.RESTART -> {
                playerManager?.onPlayControllerResume()
                playerManager?.startPreview()
            }
            PlayState.PAUSE -> playerManager?.onPlayControllerPause()
            PlayState.RESUME -> playerManager?.onPlayControllerResume()
            else -> playerManager?.onDestroy()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialMemory = MemoryUtils.getUsedMemory(this)
        if (AppConfigCache.isFirstEnterEdit()) {
            EditGuideDialog(this, object : EditGuideDialog.OnGuideListener {
                override fun onGuideFinish() {
                    binding.photoList.showGuide()
                }
            }).show()
            AppConfigCache.setFirstEnterEdit(false)
        }
        // templateItem requires the key_mv_entry_info extra. These fields must be set before any
        // lazy value that reads them (templateName, constraint, melleZaContainer) is first
        // used.
        templateRatio = templateItem.calcVideoRatio
        resId = templateItem.resId.toString()
        groupName = templateItem.groupName ?: ""
        templateCategory = templateItem.category
        // An element list takes precedence. When it is present, galleryList stays null, and each
        // reader below falls back from one to the other.
        if (intent.hasExtra("elementList")) {
            elements = intent.getParcelableArrayListExtra("elementList")
        } else {
            galleryList = intent.getStringArrayListExtra("gallerylist")
        }
        val resPath = intent.getStringExtra("resource")
        // A missing or absent resource finishes before setContentView. resourcePath then stays
        // uninitialized, and onDestroy guards against that.
        if (resPath.isNullOrEmpty() || !File(resPath).exists()) {
            finish()
            return
        }
        resourcePath = resPath
        traceKey = intent.getStringExtra("key_aigc_or_face_trace")
        Logger2.debug(TAG, "Performance::Trace key=$traceKey")
        setContentView(binding.root)

        val statusBarHeight = getStatusBarHeightNotch()
        // The status bar spacer is resized only when no cached height exists or the cached one
        // differs from the measured one.
        if (CategoryUtils.statusBarHeight == null || statusBarHeight != CategoryUtils.statusBarHeight) {
            binding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        }
        // The component must be set before initListener registers the layout callback that
        // attaches it.
        melleZaComponent = ComponentFactory.instance.melleZaComponent
        helper.setSlideCallback(playerCallback)
        music.setListener(musicCallback)
        locatePlayer()
        initView()
        // The dialog is shown before initListener, because the component and player setup that
        // follows reports progress into it.
        showLoadingDialog()
        Logger2.debug(TAG, "Create Editor.")
        initListener()
    }

    /**
     * The template ratio is applied to both the player and its cover mask so they overlap exactly.
     * The method runs again 200 ms after the text dialog opens to restore the frame.
     */
    private fun locatePlayer() {
        arrayOf<View>(binding.playerView, binding.playerMaskView).forEach {
            val allTemplateConstraintRule = constraint
            val constraintLayout: ConstraintLayout.LayoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            constraintLayout.dimensionRatio = allTemplateConstraintRule
            it.layoutParams = constraintLayout
        }
        updateImageBg()
    }

    /**
     * This is called only from the first onSlideReady. The seek handlers here dereference
     * playerManager with the non-null operator, so they rely on the player existing.
     */
    private fun initRcvAboutImage() {
        val photoList = binding.photoList
        // Item clicks are swallowed while an adjust result is being handled.
        photoList.setOnItemClickInterceptListener {
            adjusting
        }
        photoList.setOnItemClickListener(object : CombineEditorPhotoList.OnItemClickListener {
            // Text layers seek the player to the layer's start and pause. A single dialog is
            // reused for every text layer.
            override fun onAeTextClick(index: Int, layer: ILayer?) {
                if (layer != null) {
                    playerManager?.seekToAeText(layer)
                    updateSeekBar(layer.start.toFloat())
                    pausePlayer()
                    if (!isActivityDestroyed) {
                        if (textInputDialog == null) {
                            textInputDialog = createTextInputDialog()
                        }
                        textInputDialog?.showForLayer(layer)
                    }
                    mHandler?.postDelayed({
                        locatePlayer()
                    }, 200)
                }
            }

            // photoClicked is set before the justify check, so even unjustified clicks count.
            // Video templates handle clicks by seeking between layers and open the popup only on
            // the selected one. Static templates decide which popup buttons to show from the
            // layers' actions.
            override fun onPhotoClick(justify: Boolean, clickIndex: Int, srcX: Int, srcY: Int) {
                Logger2.debug(TAG, "Photo item clicked!")
                photoClicked = true
                if (!justify) return
                Analytics.onEvent("mvEdit_photo_click")
                mSelectedIndex = clickIndex
                val element = elements?.getOrNull(processIndex(clickIndex)) ?: return
                if (isVideoMv) {
                    if (photoList.selectedIndex != clickIndex) {
                        val current = binding.photoList.selectedIndex
                        photoList.selectedIndex = clickIndex
                        // The bar fraction times the slide duration gives the current position in
                        // the same units as videoStart. For example, 0.25 × 8000 = 2000, so
                        // jumping to a layer at 6000 sets direction 1.
                        val progress = binding.photoList.progress * playerManager!!.slideDuration
                        val seekPos = layerData?.get(clickIndex)?.videoStart?.toFloat()
                        if (seekPos != null) {
                            seekToTarget(progress, seekPos)
                        }
                        val direction = playDirection
                        Logger2.debug(TAG, "current $current, index=$clickIndex, pos=$seekPos, direction=$direction")
                        if (seekPos != null) {
                            seekTo(seekPos)
                        }
                    } else if (!TextUtils.isEmpty(element.localImageTargetPath)) {
                        pausedByUser = (playState.value == PlayState.PAUSE)
                        pausePlayer()
                        showPopupWindow(srcX, srcY)
                    }
                } else {
                    val stView = melleZaComponent?.getMelleZaView() as StaticModelRootView? ?: return
                    pausedByUser = (playState.value == PlayState.PAUSE)
                    pausePlayer()
                    val editCellView = stView.modelCells.getOrNull(processIndex(mSelectedIndex))
                    val actions = editCellView?.layer?.actions
                    // If any action of the selected cell is an AI type, the filter button ends
                    // hidden, because the loop breaks right after hiding it. Each non-AI action
                    // before that sets it visible, and an empty action list shows it.
                    if (actions.isNullOrEmpty()) {
                        setFilterVisible(true)
                    } else {
                        for (action in actions) {
                            if (isAiAction(action.type)) {
                                setFilterVisible(false)
                                break
                            }
                            setFilterVisible(true)
                        }
                    }
                    // Every cell is scanned, not just the selected one. A face-fusion action hides
                    // crop and filter, and an AIVIDEO_LTX action hides replace and filter. Each
                    // break ends only that cell's inner loop.
                    for (view in stView.modelCells) {
                        if (view.layer.actions.isNullOrEmpty()) {
                            continue
                        }
                        for (action in view.layer.actions!!) {
                            if (action.type == ActionType.TENCENT_FACE_FUSION.type) {
                                setCropVisible(false)
                                setFilterVisible(false)
                                break
                            }
                            if (action.type == ActionType.AIVIDEO_LTX.type) {
                                setReplaceVisible(false)
                                setFilterVisible(false)
                                break
                            }
                        }
                    }
                    val component = ComponentFactory.instance.melleZaComponent
                    // A pending auto-effect job on the shared component also hides the filter
                    // button, whatever the cell checks decided.
                    if (component != null && ComponentAutoEffectJob.hasAutoEffectJob(component)) {
                        setFilterVisible(false)
                    }
                    layerData?.apply {
                        // The popup opens only for a layer that reports canReplace.
                        if (get(clickIndex).canReplace()) {
                            showPopupWindow(srcX, srcY)
                        }
                    }
                }
            }
        })
        photoList.setPlayIconClickListener {
            binding.playerView.performClick()
        }
        playerBinding.locked = false
        photoList.setOnProgressChangedListener(object : SeekBar.OnSeekBarChangeListener {

            private var seekCurrent = 0f

            override fun onProgressChanged(seekBar: SeekBar?, p: Int, changed: Boolean) {
                // Seek bar progress is scaled so 100000000 equals the full duration. For example,
                // p = 25000000 on a duration of 8000 gives a target of 2000.
                val seekTarget = p.toFloat() / 100000000 * playerManager!!.slideDuration
                Logger2.debug(TAG, "xbbo_Seek:: target seek to: $seekTarget")
                // During a drag, the direction is armed relative to the position where the drag
                // started, so stale progress from before the drag is filtered.
                if (playerBinding.locked) {
                    seekToTarget(seekCurrent, seekTarget)
                }

                // The first change of a drag logs "Seek Start". Later changes log "Seeking" only
                // when more than minSeekMillTimes have passed since the last event.
                if (seekTime == 0L) {
                    Analytics.onEvent("Seek Start")
                    Logger2.debug(TAG, "xbbo_Seek:: Seek Start")
                    seekTime = System.currentTimeMillis()
                } else {
                    if (System.currentTimeMillis() - seekTime > minSeekMillTimes) {
                        Analytics.onEvent("Seeking")
                        seekTime = System.currentTimeMillis()
                        Logger2.debug(TAG, "xbbo_Seek:: Seeking")
                    }
                }
                playerManager?.seekTo(seekTarget)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Logger2.debug(TAG, "xbbo_Seek:: Hold seek true.")
                Analytics.onEvent("Seek onStartTrackingTouch")
                seekCurrent = binding.photoList.progress * playerManager!!.slideDuration
                playerBinding.locked = true
                // holdSeek is toggled on an IO coroutine, so the seek bar callbacks return without
                // waiting on the player.
                lifecycleScope.launch(Dispatchers.IO) {
                    playerManager?.holdSeek(true)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerBinding.locked = false
                seekTime = 0L
                lastSeek = System.currentTimeMillis()
                lifecycleScope.launch(Dispatchers.IO) {
                    playerManager?.holdSeek(false)
                }
            }
        })
    }

    @Synchronized
    private fun seekTo(progress: Float) {
        val seekStart = System.currentTimeMillis()
        lastSeek = seekStart
        val manager = playerManager!!
        manager.holdSeek(true)
        manager.seekTo(progress)
        manager.holdSeek(false)
        Logger2.debug(TAG, "xbbo_Seek::Seek to pos $progress elapse ${System.currentTimeMillis() - seekStart}ms")
        updateSeekBar(progress)
    }

    private fun seekToTarget(currentPosition: Float, progress: Float) {
        Logger2.debug(TAG, "xbbo_Seek:: seek point. current $currentPosition, seekTarget=$progress, ")
        // An equal target counts as forward, so the next report at that position passes. seekCount
        // restarts at 0 for each new seek.
        playDirection = if (currentPosition <= progress) 1 else 2
        seekTarget = progress
        seekCount = 0
    }

    /**
     * The existing manager is re-initialized with the component's current story elements, and a
     * failure finishes the screen. Playback resumes at playPosition, which replacement paths set
     * to 0. RESTART is skipped while the music panel is open, so closing the panel restarts
     * preview. The layout listener is re-added because onGlobalLayout unregisters itself.
     */
    private fun reInitPlayer() {
        Log.d(TAG, "Flow. reInitPlayerComponent. ")
        playerManager?.run {
            if (!helper.tryInitPlayer(this, melleZaComponent?.getMelleZaStoryConfig()?.elements)) {
                onProcessFailed()
                return
            }
            Logger2.debug(TAG, "Player reInit.")
            val musicConfig = MusicConfig()
            if ("None" != music.musicPath.value) {
                musicConfig.filePath = music.musicPath.value
            }
            setBgMusicConfig(musicConfig)
            prepare(playPosition)
            onSlideViewResume()
            if (!music.isPanelShowing()) {
                processState(PlayState.RESTART)
            }
            playerReleased = false
        }
        binding.playerView.viewTreeObserver?.addOnGlobalLayoutListener(this)
        resourceChanged = false
    }

    private fun restartPlayer() {
        reInitPlayer()
    }

    private fun pausePlayer() {
        // The state is compared first so repeated pauses do not call the player again.
        val state = PlayState.PAUSE
        if (playState.value != state) {
            processState(state)
        }
    }

    private fun destroyPreview() {
        // The codec is released before another screen opens. playerReleased is set only when a
        // manager existed, and that flag makes the music callbacks choose restartPlayer.
        playerManager?.let {
            it.destroyPreviewCondition()
            it.releaseCodec()
            playerReleased = true
        }
    }

    private fun onProcessFailed() {
        // The toast is posted through runOnUiThread so the method also works from component and
        // AI-task callbacks. finish is called whether or not the toast ran.
        if (!isActivityDestroyed) {
            runOnUiThread {
                ToastUtils.show(applicationContext, R.string.process_failed_tip)
            }
        }
        finish()
    }

    /**
     * Even when enabled, the button is forced hidden if the template's first detail type is 25 or
     * 26. Before the popup exists the call does nothing.
     */
    private fun setFilterVisible(enable: Boolean) {
        popWindow?.let {
            val view = it.findView(R.id.tv_filter) as TextView
            var isVisible = enable
            if (isVisible) {
                val detail = templateItem.categoryDetail?.detailList?.get(0)
                if (detail?.detailType == 25 || detail?.detailType == 26) {
                    isVisible = false
                }
            }
            view.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    private fun setCropVisible(enable: Boolean) {
        popWindow?.let {
            val view = it.findView(R.id.tv_crop) as TextView
            view.visibility = if (enable) View.VISIBLE else View.GONE
        }
    }

    private fun setReplaceVisible(enable: Boolean) {
        popWindow?.let {
            val view = it.findView(R.id.tv_replace) as TextView
            view.visibility = if (enable) View.VISIBLE else View.GONE
        }
    }

    private fun setAdvanceVisible(enable: Boolean) {
        popWindow?.let {
            val view = it.findView(R.id.tv_advance) as GradientColorWithingDrawableTextView
            view.visibility = if (enable) View.VISIBLE else View.GONE
            // The gradient colors are applied again on every call, whether the view is shown or
            // hidden.
            view.setGradientColors(
                resources.getColor(R.color.gradient_start),
                resources.getColor(R.color.gradient_middle),
                resources.getColor(R.color.gradient_end)
            )
        }
    }

    /**
     * Text-layer overlays are hidden before the adjust screen opens, so they are not drawn over
     * the adjusted image.
     */
    private fun setAeTextVisibility(visible: Int) {
        melleZaComponent?.getAeTextLayers()?.forEach {
            melleZaComponent?.getAeTextViewByLayerId(it.id)?.setVisible(visible)
        }
    }

    /**
     * On confirm, the text is written into the current text layer's property. It is then pushed
     * through the transform component with the helper's trigger bean, which must be non-null. The
     * player is seeked to that layer so the new text is drawn, and the list entry is refreshed.
     */
    private fun createTextInputDialog(): CombineTextInputDialog {
        return CombineTextInputDialog(this).apply {
            setTextListener(object : CombineTextInputDialog.OnTextConfirmListener {
                override fun onTextConfirmed(text: String) {
                    val layer = binding.photoList.aeCurrentLayer ?: return
                    val property = layer.property
                    property?.text = text
                    val component = ComponentFactory.instance.transformComponent
                    component?.apply {
                        setAeTextConfig(mutableListOf(layer), helper.getTriggerBean()!!)
                    }
                    playerManager?.run {
                        seekToAeText(layer)
                        updateAeTextView(text, layer)
                    }
                    binding.photoList.refreshAeText()
                }
            })
        }
    }

    /**
     * Progress moves 20, then 60 around music init, and 80 once the player callback runs. A
     * failure while attaching the view finishes the screen. The background color is posted so it
     * is read after the attach has run.
     */
    private fun initMelleZaComponent() {
        loadingDialog?.updateProgress(20)
        music.init()
        loadingDialog?.updateProgress(60)
        initPlayerComponent()
        melleZaComponent?.run {
            attachMelleZaView(melleZaContainer) {
                onProcessFailed()
            }
        }
        mHandler?.post {
            melleZaComponent?.let {
                binding.bgView.setBackgroundColor(it.getBgColor())
            }
        }
    }

    override fun fullscreenDefaultShowState() {
        // The default fullscreen state for this screen maps to the base class's hide state.
        super.fullscreenImplyHideState()
    }

    /**
     * This is one-shot. The player is re-fitted only when its height changed since the last
     * updatePlayerLayout, then the listener removes itself until reInitPlayer or
     * initPlayerComponent adds it back.
     */
    override fun onGlobalLayout() {
        Logger2.debug(TAG, "onGlobalLayout")
        if (binding.playerView.height != playerHeight) {
            updatePlayerLayout(binding.playerView)
        }
        binding.playerView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    private fun updateImageBg() {
        // The first element's effect image is preferred, then the first gallery path. An empty
        // result hides the mask instead of loading nothing.
        val imagePath: String? = if (!elements.isNullOrEmpty()) {
            elements!![0].localImageEffectPath
        } else if (!galleryList.isNullOrEmpty()) {
            galleryList!![0]
        } else {
            ""
        }
        if (TextUtils.isEmpty(imagePath)) {
            binding.playerMaskView.visibility = View.GONE
        } else {
            Glide.with(this).load(File(imagePath!!)).into(binding.playerMaskView)
        }
    }

    private fun initPlayerComponent() {
        Log.d(TAG, "initPlayerComponent")
        // A null manager from the helper finishes the screen. Otherwise music is configured,
        // playback is prepared from 0 and START is issued. Sizing and the watermark wait for
        // onSlideReady or onGlobalLayout, which read the measured view.
        helper.newPlayer(melleZaComponent?.getMelleZaStoryConfig()?.elements) {
            if (it != null) {
                playerManager = it
                Logger2.debug(TAG, "Player init.")
                val musicSetting = MusicConfig()
                if ("None" != music.musicPath.value) {
                    musicSetting.filePath = music.musicPath.value
                    Logger2.debug(TAG, "Background music update. " + musicSetting.filePath)
                }
                it.setBgMusicConfig(musicSetting)
                it.prepare(0L)
                processState(PlayState.START)
                it.onSlideViewResume()
                loadingDialog?.updateProgress(80)
                binding.playerView.viewTreeObserver.addOnGlobalLayoutListener(this@CombineEditActivity)
            } else {
                onProcessFailed()
            }
        }
    }

    /**
     * isClear controls only the layer's own edit params and replacement bitmap. The linked
     * image-type layers are always cleared.
     */
    private fun clearLayerEdit(layerId: String, isClear: Boolean) {
        val view = melleZaComponent?.getCellViewViaLayerId(layerId) ?: return
        if (isClear) {
            melleZaComponent?.let {
                it.clearLayerEditParam(view.layerId)
                it.clearLayerBmpForReplace(view.layerId)
            }
        }
        view.imgTypeLayerIds?.forEach { id ->
            melleZaComponent?.let {
                it.clearLayerEditParam(id)
                it.clearLayerBmpForReplace(id)
            }
        }
    }

    /**
     * The picker is configured from the selected element. Categories 100 and 101 allow video.
     * Elements with a positive duration get tab value 273 and audio playback, others get 1. AIGC
     * detail types 25 and 26 are flagged.
     */
    private fun gotoGallery() {
        val index = processIndex(mSelectedIndex)
        val category = elements?.get(index)?.category
        Logger2.debug(TAG, "Jump to gallery,category:$category")
        val current = elements?.get(index)!!
        val enableVideo = current.category == 100 || current.category == 101
        val duration = current.duration
        val tabs = if (current.duration > 0) 273 else 1
        val playAudio = current.duration > 0
        val fillType = templateItem.category
        val detailType = templateItem.categoryDetail?.detailList?.get(0)?.detailType
        val isAigcTemplate = detailType == 25 || detailType == 26

        val config = PickerConfig(index, enableVideo, duration, tabs, playAudio, isAigcTemplate, fillType)
        PickerLauncher.launch(config, this, REQ_PHOTO_REPLACE)
    }

    /**
     * The label is refreshed on every popup show: crop for a video effect path, adjust otherwise.
     * Nothing happens when the selected index is out of range.
     */
    private fun toggleCropIcon() {
        val pop = popWindow ?: return
        withSelectedElement {
            val element = elements?.get(it)
            val view = pop.findView(R.id.tv_crop) as TextView
            view.setText(
                if (FileUtil.isVideo(element?.localImageEffectPath)) R.string.str_edit_crop else R.string.str_edit_adjust
            )
        }
    }

    /**
     * The window is built once on the first ready event. Its dismiss listener resumes playback
     * only when the popup closed without an action button and the user had not already paused.
     * Static templates also clear the list selection.
     */
    private fun initPopupWindow() {
        val window = CustomPopWindow.createPopWindow(this)
        window.setOnDismissListener {
            binding.maskLayer.setBackgroundColor(0)
            val state = playState.value
            val paused = pausedByUser
            Logger2.debug(TAG, "Player state $state, $paused")
            if (canResume && !pausedByUser) {
                if (playState.value == PlayState.PAUSE) {
                    processState(PlayState.RESUME)
                } else {
                    Logger2.debug(TAG, "State illegal.")
                }
            }
            canResume = true
            if (!isVideoMv) {
                binding.photoList.clearSelection()
            }
        }
        window.setOnShowCallback {
            toggleCropIcon()
        }.createPopup()
        popWindow = window
        // 更新是否显示这个按钮
        setFilterVisible(!isVideoMv)
        setAdvanceVisible(DiversionFilmoraBean.isEditOpen())
        // Replace, filter and crop release the codec before navigating, so their results come back
        // through onActivityResult and end in reInitPlayer.
        popWindow!!.findView(R.id.tv_replace)!!.setOnClickListener {
            canResume = false
            if (!isFinishing) {
                popWindow?.dismissPop()
            }
            Logger2.debug(TAG, "Start gallery replace. status=${playerManager?.status}")
            destroyPreview()
            gotoGallery()
            Analytics.onEvent("mvEdit_photo_replace")
        }
        popWindow!!.findView(R.id.tv_filter)!!.setOnClickListener {
            canResume = false
            if (!isFinishing) {
                popWindow?.dismissPop()
            }
            Logger2.debug(TAG, "Start filter replace. status=${playerManager?.status}")
            destroyPreview()
            gotoFilter()
        }
        // Unlike the other actions, advance keeps the codec and resumes playback before leaving,
        // unless the user had paused it.
        popWindow!!.findView(R.id.tv_advance)!!.setOnClickListener {
            canResume = false
            if (!isFinishing) {
                popWindow?.dismissPop()
            }
            val status = playerManager?.status
            val stateValue = playState.value
            Logger2.debug(TAG, "To FilmoraGo page. status=$status, $stateValue")
            if (!pausedByUser) {
                if (playState.value == PlayState.PAUSE) {
                    processState(PlayState.RESUME)
                } else {
                    Logger2.warn(TAG, "Player now is not paused.")
                }
            }
            gotoFilmora()
        }
        popWindow!!.findView(R.id.tv_crop)!!.setOnClickListener {
            canResume = false
            if (!isFinishing) {
                popWindow?.dismissPop()
            }
            Log.d(TAG, "Flow. destroy crop")
            destroyPreview()
            // Images go to the adjust screen with the element and layer id, and text overlays are
            // hidden first. Videos go to the crop screen with ratio 1 for a square slide and 9:16
            // otherwise, plus the layer's duration when known.
            val element = elements?.get(processIndex(mSelectedIndex))!!
            if (!FileUtil.isVideo(element.localImageEffectPath)) {
                AppRouter.getInstance().build("/edit/combineadjust").putParcelable("elementList", element)
                    .putFloat("template_ratio", templateRatio)
                    .putString("key_mv_layer", layerData!![mSelectedIndex].id)
                    .navigate(this@CombineEditActivity, REQ_ADJUST)
                setAeTextVisibility(View.GONE)
            } else {
                var ratio = 1.0f
                if (!slideRatio.equalCompat(1.0f)) {
                    ratio = 9.0f / 16
                }
                val data = layerData?.get(mSelectedIndex)
                val ad = AppRouter.getInstance().build("/edit/videocrop").putLong("key_clip_start", element.clipStart)
                    .putParcelable("key_clip_area", FULL_CLIP_AREA)
                    .putParcelable("key_clip_padding", element.videoCropPadding)
                    .putString("key_clip_path", element.localImageTargetPath)
                    .putFloat("template_ratio", ratio)
                if (data != null) {
                    ad.putLong("key_clip_duration", data.videoDuration)
                }
                ad.navigate(this@CombineEditActivity, REQ_CROP_VIDEO)
                Analytics.onEvent("mvEdit_photo_cutout")
            }
            overrideCloseTransition(this@CombineEditActivity, R.anim.crop_enter, R.anim.crop_exit)
        }
    }

    private fun gotoFilter() {
        Analytics.onEvent("mvEdit_photo_filter")
        val card = AppRouter.getInstance().build("/edit/videofilter").putBoolean("key_valide0", false)
            .putInt("key_index", processIndex(mSelectedIndex))
        // The whole list is sent with the selected element index. The screen returns a full
        // replacement list, and REQ_REPLACE_RES_FILTER compares one entry of it.
        val list = elements as ArrayList<StaticElement>
        card.putParcelableArrayList("elementList", list).apply {
            ARouterHelper.navigateForResult(this, this@CombineEditActivity, REQ_REPLACE_RES_FILTER)
        }
        overrideCloseTransition(
            this@CombineEditActivity,
            com.cydelor.base.R.anim.filter_enter,
            com.cydelor.base.R.anim.filter_exit
        )
    }

    private fun gotoFilmora() {
        Analytics.onEvent("diversion_click", "from", "edit_advance")
        Analytics.onEvent("mvEdit_advance_click")
        val card = AppRouter.getInstance().build("/other/filmorago")
        ARouterHelper.startForResult(card, this, 581)
        overrideCloseTransition(this@CombineEditActivity, R.anim.filmora_enter, R.anim.filmora_exit)
    }

    private fun initWatermark() {
        // This runs posted to the image view so player sizes are known. The bitmap is recycled and
        // decoded again each call. A failed decode or a zero-size bitmap leaves the views as they
        // are.
        if (KeyValueStore.getInstance().isWatermarkEnabled(this)) {
            binding.ivWatermark.post {
                watermarkBitmap?.recycle()
                watermarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.watermark)
                if (watermarkBitmap == null) {
                    return@post
                }
                if (watermarkBitmap!!.isRecycled || watermarkBitmap!!.width == 0 || watermarkBitmap!!.height == 0) {
                    return@post
                }
                watermarkBitmap?.let {
                    binding.ivWatermark.setImageBitmap(it)
                }
                // The player rect is in normalized coordinates. For example, a 200×100 bitmap with
                // playerWidth 1000 and slideRatio 0.5625 gives fromRatio 0.2, minRatio 2,
                // fromHeight 0.05625 and top 0.02. That yields RectF(0.76, 0.02, 0.96, 0.07625),
                // and the on-screen view is 200×100.
                val fromRatio = watermarkBitmap!!.width.toFloat() / playerWidth
                val minRatio = watermarkBitmap!!.width.toFloat() / watermarkBitmap!!.height
                val fromHeight = slideRatio / minRatio * fromRatio
                val toHeight = 1 - 0.04f
                val toHeightBottom = 0.04f / minRatio
                val toWidth = toHeight - fromRatio
                val rect = RectF(toWidth, toHeightBottom, toHeight, fromHeight + toHeightBottom)
                val wm = binding.ivWatermark.layoutParams as ConstraintLayout.LayoutParams
                wm.apply {
                    width = (playerWidth * fromRatio).toInt()
                    height = (width / minRatio).toInt()
                }
                binding.ivWatermark.layoutParams = wm
                binding.ivWatermark.visibility = View.VISIBLE
                binding.ivWatermarkClose.visibility = View.VISIBLE
                binding.tvWatermarkClose.visibility = View.VISIBLE
                playerManager?.run {
                    setWatermark(watermarkBitmap)
                    setWatermarkRect(rect)
                }
            }
        } else {
            binding.ivWatermark.visibility = View.GONE
            binding.ivWatermarkClose.visibility = View.GONE
            binding.tvWatermarkClose.visibility = View.GONE
        }
    }

    /**
     * The player is letterboxed to the slide ratio. A view of 1080×1500 with a slide of 0.5625 has
     * realRatio 0.72, which is wider, so the width becomes 843 and the height stays 1500. A ratio
     * of exactly 1 makes the view square. Without a manager, only playerHeight is stored.
     */
    private fun updatePlayerLayout(player: PlayerView) {
        playerHeight = player.height
        val realRatio = player.width.toFloat() / player.height
        playerManager?.run {
            // The height is read again through the nullable property, with 1 as the fallback
            // divisor.
            slideRatio = slideInfoWidth.toFloat() / (playerManager?.slideInfoHeight ?: 1)
            Logger2.debug(TAG, "update view. template " + "$slideRatio, slide=$realRatio, ")
            val ratio = slideRatio
            playerWidth =
                if (realRatio > ratio) (player.height * ratio).toInt() else player.width
            val playerView = binding.playerView
            val playerParams = playerView.layoutParams
            playerParams.width = playerWidth
            playerParams.height = if (ratio == 1.0f) playerWidth else playerHeight
            playerView.layoutParams = playerParams
            setExportResolution(slideRatio)
            initWatermark()
        }
    }

    /**
     * The base width is 480, or 720 when HD export is enabled. The height is width divided by
     * ratio, rounded. For example, 720 at 0.5625 gives 1280 and at 1.0 gives 720. The default
     * heights apply only when the ratio is 0.
     */
    private fun setExportResolution(ratio: Float) {
        val width: Int
        val defaultHeight: Int
        if (!KeyValueStore.getInstance().isHdExportEnabled(this)) {
            width = 480
            defaultHeight = 853
        } else {
            width = 720
            defaultHeight = 1280
        }
        val height = if (ratio != 0.0f) (width / ratio + 0.5).toInt() else defaultHeight
        val exportWidth = width * 8 / 8
        val exportHeight = height * 8 / 8
        Logger2.debug(TAG, "export. width=$exportWidth, height=$exportHeight, ratio=$ratio")
        playerManager?.setSlideResolution(Point(exportWidth, exportHeight))
    }

    private fun initView() {
        // Taps are ignored while the music panel is open. The analytics option names the action
        // taken, so a paused player logs "play".
        binding.playerView.setOnClickListener {
            if (!ClickGuard.isValidClick()) return@setOnClickListener
            if (music.isPanelShowing()) return@setOnClickListener
            val isPause = (playState.value == PlayState.PAUSE)
            processState(if (isPause) PlayState.RESUME else PlayState.PAUSE)
            val param = mapOf<String, String>("option" to if (isPause) "play" else "stop")
            Analytics.onEvent("mvEdit_play_click", param)
        }

        binding.ivWatermarkClose.setOnClickListener { onWatermarkClick() }
        binding.tvWatermarkClose.setOnClickListener { onWatermarkClick() }
        binding.tvSave.setOnClickListener { onSaveClick() }
        binding.ivBack.setOnClickListener {
            if (music.isPanelShowing()) return@setOnClickListener
            onBackPressed()
        }
        binding.ivMusic.setOnClickListener {
            if (!ClickGuard.isValidClick()) return@setOnClickListener
            Analytics.onEvent("template_edit_click", "function", "music")
            Analytics.onEvent("template_music_click")
            Logger2.debug(TAG, "show music panel ${music.isPanelShowing()}")
            if (!music.isPanelShowing()) {
                pausePlayer()
                music.showPanel()
            }
        }
        val report = DetailReport(this)
        report.bindTriggerView(binding.ivReport, false, { templateItem }, { null }, {}, true)
        detailReport = report
    }

    /**
     * The save runs only for a valid click with no delayed restore running and the music panel
     * closed. Without storage permission, it shows the permission notice instead.
     */
    private fun onSaveClick() {
        Logger2.debug(TAG, "To save. $restoring")
        if (ClickGuard.isValidClick() && !restoring) {
            if (music.isPanelShowing()) return
            Analytics.onEvent("template_edit_click", "function", "save")
            if (FileUtil.hasStoragePermission(this)) {
                onSave()
                val prop = mapOf("exproSize" to "HD", "TemplateID" to templateName)
                Analytics.onEvent("mvEdit_export_click", prop)
            } else {
                ToastUtils.showText(applicationContext, permissionToast)
            }
        }
    }

    private fun onSave() {
        Analytics.onEvent("template_edit_save", mapOf("templates" to templateName, "type" to "MV"))
        RecoAlgorithm.report("template_edit_save", resId.toInt())
        // Below 52428800 of available storage, the save stops with a toast before pausing or
        // showing an ad.
        if (StorageUtils.getAvailableSize() < 52428800L) {
            ToastUtils.show(this, R.string.storage_not_enough_tip)
            return
        }
        Log.d(TAG, "Will do save.")
        pausePlayer()
        // Non-VIP users see ad placement "15" first when it is enabled, and the save page opens
        // after the ad.
        if (!AppConfigCache.isVip(false) && AdManager.isEnabled("15")) {
            showSaveAd(Runnable {
                gotoSavePage()
            })
        } else {
            gotoSavePage()
        }
    }

    /**
     * If an ad is ready, it is shown and the action waits for adCallback. Otherwise a load is
     * started for next time when none is in flight, and the action runs right away.
     */
    private fun showSaveAd(action: Runnable) {
        pendingAdAction = action
        Analytics.onEvent("ad_MVedit_save_position")
        if (AdManager.isReady("15")) {
            AdManager.show("15", adCallback)
            return
        }
        if (!AdManager.isRequesting("15")) {
            AdManager.load("15", null)
        }
        pendingAdAction?.run()
        pendingAdAction = null
    }

    private fun gotoSavePage() {
        // The save screen can close this one through the "finish_combine_edit" bus event. The
        // observer is bound to this activity's lifecycle.
        LiveEventBus.get<String>("finish_combine_edit").observe(this) {
            Logger2.debug(TAG, "Receive finish request,to finish.")
            finish()
        }
        // The player and the captured cover are handed to the export helper before the save screen
        // starts.
        playerManager?.let {
            CombineExportHelper.prepare(groupName, resId, it, previewBitmap)
        }

        val saveRoute = AppRouter.getInstance().build("/edit/combinesaveres").apply {
            putString("key_mv_from", "edit_page")
            putFloat("template_ratio", slideRatio)
            putString("template_id", resId)
            putString("template_group", groupName)
            putInt("template_category", templateCategory)
        }
        ARouterHelper.startForResult(saveRoute, this, REQ_BACK_TO_BACK)
    }

    /**
     * Background layers and layers that cannot be replaced are dropped, so layer indices used
     * elsewhere count only replaceable layers. A 300×300 thumbnail is taken per layer, and null or
     * recycled bitmaps are skipped. The method runs on the first ready and after every layer
     * process.
     */
    private fun initLayerData() {
        val source = melleZaComponent
        val filter = source?.getLayerData()?.filter {
            return@filter it.type != CellTypeEnum.BG.viewType && it.canReplace()
        }
        layerData = filter as MutableList<ILayerImageData>
        layerData?.let { list ->
            val bitmaps = HashMap<String, Bitmap>()
            for (data in list) {
                val bitmap = melleZaComponent?.getLayerBitmap(data.id, 300, 300)
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmaps[data.id] = bitmap
                }
            }
            binding.photoList.setLayerData(templateItem, list, bitmaps, melleZaComponent?.getAeTextLayers())
        }
    }

    private fun initListener() {
        // The playing flag sent to the list is true in every state except PAUSE.
        playState.observe(this) {
            val isPause = it == PlayState.PAUSE
            val visible = if (isPause) View.VISIBLE else View.GONE
            binding.ivPlay.visibility = visible
            binding.photoList.setPlaying(visible == View.GONE)
        }
        // Component setup waits for this container's first layout pass, so the attach sees
        // laid-out views.
        binding.flContainer169.addGlobalLayoutOnce {
            initMelleZaComponent()
        }
        if (!AppConfigCache.isVip(false)) {
            // The idle handler returns false, so ad placement "42" is preloaded at most once, and
            // only for non-VIP users.
            Looper.myQueue().addIdleHandler {
                if (!AdManager.isRequesting("42")) {
                    AdManager.load("42", null)
                }
                false
            }
        }
        LiveEventBus.get<Boolean>("vip_live_bus_change").observe(this) {
            // This reacts only when the user becomes VIP and performs the action recorded by
            // pendingVipAction.
            if (it) {
                when (pendingVipAction) {
                    1 -> hideWatermark()
                    2 -> mSubscribeUnlockDialog.value.dismiss()
                }
            }
        }
        if (templateItem.isNeedSubscribe && !AppConfigCache.isVip(false) && AppConfigCache.isShowSubscribeUnlockDialog()) {
            Analytics.onEvent("result_vip_popuup_show")
            mSubscribeUnlockDialog.value.show()
        }
    }

    /**
     * The layer data is rebuilt after every layer update. The player is re-initialized only when a
     * replacement path set resourceChanged, and reInitPlayer clears that flag.
     */
    private fun onLayersProcessDone() {
        Logger2.debug(TAG, "Layers process done . " + isActivityDestroyed + " , " + resourceChanged)
        if (isActivityDestroyed) return
        initLayerData()
        loadingDialog?.setProgress(80)
        if (resourceChanged) {
            reInitPlayer()
        }
    }

    /**
     * The block runs only when the mapped element index is within elements. A null list counts as
     * size 0 and skips the block.
     */
    private fun withSelectedElement(block: (Int) -> Unit) {
        val index = processIndex(mSelectedIndex)
        if (index < 0 || index >= (elements?.size ?: 0)) {
            return
        }
        block.invoke(index)
    }

    // Maps a layer index to the index of its element among the replaceable layers.
    private fun processIndex(selectedIndex: Int): Int {
        // For example, with three replaceable layers, selected index 2 and two elements, the count
        // gives 2, then the clamp lowers it to 1. A null layerData leaves -1, which returns 0.
        var index = -1
        for (i in 0..selectedIndex) {
            if (layerData?.getOrNull(i)?.canReplace() == true) {
                index++
            }
        }
        while (index >= (elements?.size ?: 0)) {
            index--
        }
        return if (index >= 0) index else 0
    }

    /**
     * VIP users remove the watermark at once and persist it. Others are sent to the subscribe
     * screen with pendingVipAction 1, so the VIP bus hides it on return.
     */
    private fun onWatermarkClick() {
        if (!ClickGuard.isValidClick()) return
        Analytics.onEvent("template_watermark_click")
        if (AppConfigCache.isVip(false)) {
            hideWatermark()
            KeyValueStore.getInstance().setWatermarkEnabled(this, false)
        } else {
            pendingVipAction = 1
            val ad = AppRouter.getInstance().build("/other/subscribe").putString("open_from", "watermark_delete")
            ARouterHelper.startSubscribe(ad, this)
        }
    }

    /**
     * The views are hidden and the player gets an empty rect and a null bitmap, so exports drop
     * the watermark too.
     */
    private fun hideWatermark() {
        binding.ivWatermark.visibility = View.GONE
        binding.ivWatermarkClose.visibility = View.GONE
        binding.tvWatermarkClose.visibility = View.GONE
        playerManager?.setWatermarkRect(RectF())
        watermarkBitmap?.recycle()
        watermarkBitmap = null
        playerManager?.setWatermark(null as Bitmap?)
    }

    private fun startSwapFace(list: List<String>) {
        // On success, a two-element list gains a third element. The result path is written into
        // the last element and pushed to that layer index with progress starting at 50. A missing
        // path or any failure finishes the screen, and the task is released after each outcome.
        swapFaceTask?.setSwapFaceListener(object : ExportCallback {
            override fun onFinish(path: String?, maskUrl: SwapFaceUrl) {
                super.onFinish(path, maskUrl)
                if (elements!!.size == 2) {
                    elements?.add(StaticElement())
                }
                val element = elements?.get(elements!!.size - 1)
                if (path.isNullOrEmpty()) {
                    onProcessFailed()
                } else {
                    element?.localImageEffectPath = path
                    setResToLayer(elements!!.size - 1, true, 50)
                }
                swapFaceTask?.release()
            }

            override fun onFailure(code: Int, msg: String?) {
                onProcessFailed()
                swapFaceTask?.release()
            }

            override fun onMaskFailed(maskUrl: SwapFaceUrl) {
                onProcessFailed()
                swapFaceTask?.release()
            }
        })
        Logger2.debug(TAG, "Start swap face task,path size" + list.size)
        val param = AiFaceRequestParam()
        param.setImages((list as MutableList<String>?) ?: arrayListOf())
        val modelId = templateItem.extraObject!!.modelId
        // The model id is split on commas into one id per entry.
        param.setModelIds((modelId?.split(",") as MutableList<String>?) ?: arrayListOf())
        swapFaceTask?.start(param)
    }

    private fun startBabyPredict(list: List<String>) {
        // Results use the same last-element handling as swap face.
        babyPredictTask?.setBabyPredictListener(object : BabyPredictCallback {
            override fun onUploadFailed(url: String) {
                onProcessFailed()
                babyPredictTask?.release()
            }

            override fun onFailure(code: Int, msg: String?) {
                onProcessFailed()
                babyPredictTask?.release()
            }

            override fun onFinish(path: String?, url: String) {
                super.onFinish(path, url)
                if (elements!!.size == 2) {
                    elements?.add(StaticElement())
                }
                val element = elements?.get(elements!!.size - 1)
                if (path.isNullOrEmpty()) {
                    onProcessFailed()
                } else {
                    element?.localImageEffectPath = path
                    setResToLayer(elements!!.size - 1, true, 50)
                }
                babyPredictTask?.release()
            }
        })
        Logger2.debug(TAG, "Start baby predict task,path size" + list.size)
        // The task starts only when both mod_id and skinColor are present. gender is asserted
        // non-null.
        if (templateItem.extraObject != null && templateItem.extraObject!!.mod_id != null &&
            templateItem.extraObject!!.skinColor != null
        ) {
            val param = AiFaceRequestParam()
            param.setImages((list as MutableList<String>?) ?: arrayListOf())
            param.setModId(templateItem.extraObject!!.mod_id!!.toInt())
            param.setSkinColor(templateItem.extraObject!!.skinColor!!)
            param.setGender(templateItem.extraObject!!.gender!!)
            babyPredictTask?.start(param)
        }
    }

    /**
     * These action types count as AI effects. onPhotoClick hides the filter button for any of
     * them.
     */
    private fun isAiAction(type: String?): Boolean {
        return type == ActionType.SPLITCOLORS.type
                || type == ActionType.CARTOON_3D.type
                || type == ActionType.SKY_FILTER.type
                || type == ActionType.SEGMENT_SKY.type
                || type == ActionType.SEGMENT_CLOTHES.type
                || type == ActionType.GENDER_CHANGE.type
                || type == ActionType.AGE_CHANGE.type
                || type == ActionType.FACE_CARTOON_PIC.type
                || type == ActionType.SEGMENT_FACE.type
                || type == ActionType.BIG_HEAD.type
                || type == ActionType.FACE_SWAP.type
                || type == ActionType.FACE_EFFECT.type
                || type == ActionType.TENCENT_FACE_DRIVEN.type
                || type == ActionType.TENCENT_FACE_FUSION.type
    }

    /**
     * This is called with the new element first. A different or empty target path never counts as
     * a filter change, and neither does the case where both sides lack a filter. When only one
     * side has a filter, the result is true. With the same filter, intensity decides: filter "a"
     * at 0.8 against 0.5 gives true.
     */
    private fun isFilterChanged(src: StaticElement, dst: StaticElement): Boolean {
        if (src.localImageTargetPath.isNullOrEmpty() || src.localImageTargetPath != dst.localImageTargetPath) {
            return false
        }
        if (src.filterPath.isNullOrEmpty() && dst.filterPath.isNullOrEmpty()) {
            return false
        }
        if (!src.filterPath.isNullOrEmpty() && !dst.filterPath.isNullOrEmpty()) {
            if (src.filterPath != dst.filterPath) {
                return true
            }
            return src.intensityMap[src.filterPath] != dst.intensityMap[dst.filterPath]
        }
        return true
    }

    /**
     * The preview bitmap is recycled so the next third rendered frame becomes the export cover for
     * the changed content.
     */
    private fun resetPreviewFrame() {
        frameIndex = 0
        previewBitmap?.recycle()
        previewBitmap = null
    }

    private fun showLoadingDialog() {
        // The dialog is created once and cannot be cancelled by touch or back. Its close button,
        // disabled here, would finish the screen.
        if (loadingDialog == null) {
            val dialog = LoadingDialog(this)
            dialog.setOnCloseListener {
                Logger2.debug(TAG, "Close loading dialog to EXIT.")
                finish()
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            loadingDialog = dialog
        }
        loadingDialog?.setCloseEnable(false)
        if (!loadingDialog!!.isShowing) {
            loadingDialog!!.showDialog()
        }
    }

    private fun showPopupWindow(x: Int, y: Int) {
        // 显示替换按钮
        if (popWindow == null) {
            return
        }
        // 蒙层
        popWindow?.showAnchored(binding.mvAnimviewHost, x, y)
        binding.maskLayer.setBackgroundColor(resources.getColor(R.color.popup_mask))
    }

    private fun updateElement(element: StaticElement, target: String, source: String?) {
        // Filter, intensity, crop padding, clip start, thumbnail and effect path are reset. The
        // filter path is taken from tempFilterPath, so a pending temporary filter survives
        // replacement.
        element.apply {
            setFilter(null)
            setFilterName(null)
            setFilterPath(element.tempFilterPath)
            intensityMap.clear()
            setVideoCropPadding(PointF(0f, 0f))
            setLocalImageEffectPath(null)
            setLocalVideoThumbPath(null)
            setLocalVideoThumbPath(null)
            setClipStart(0)
            setVideoCropPadding(ZERO_PADDING)
        }

        // For images, the effect path is the picked target itself. For videos, the picker's effect
        // path is used. Both branches push to the layer at mSelectedIndex on the main thread.
        if (!FileUtil.isVideo(target)) {
            element.setLocalImageTargetPath(target)
            lifecycleScope.launch(Dispatchers.IO) {
                element.setLocalImageEffectPath(element.localImageTargetPath)
                withContext(Dispatchers.Main) {
                    setResToLayer(mSelectedIndex, true)
                }
            }
        } else {
            element.setLocalImageTargetPath(target)
            element.setLocalImageEffectPath(source)
            lifecycleScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    setResToLayer(mSelectedIndex, true)
                }
            }
        }
    }

    /**
     * The layer's effect pipeline runs, its float layers are reset, and then onDone is called. The
     * destroyed check before and inside the callback stops work after the screen is gone.
     */
    private fun processLayer(layerId: String, onDone: () -> Unit) {
        Logger2.debug(TAG, "Process layer = $isActivityDestroyed")
        if (isActivityDestroyed) {
            return
        }
        melleZaComponent?.processEffectByLayerId(layerId) {
            if (isActivityDestroyed) {
                return@processEffectByLayerId
            }
            resetFloatLayers(layerId)
            onDone.invoke()
        }
    }

    /**
     * index is a layer index, and the element comes through processIndex. Progress goes from the
     * given start, 20 by default or 50 for AI results, up 30 when the resource is set.
     * onLayersProcessDone then moves it to 80.
     */
    private fun setResToLayer(index: Int, isClear: Boolean, progress: Int = 20) {
        var currentProgress = progress
        Log.d(TAG, "Flow. setResToLayer. index=$index")
        val layerId = layerData?.get(index)?.id ?: return
        val element = elements?.get(processIndex(index))!!
        val res = Pair(element.localImageEffectPath, element.localVideoThumbPath)
        clearLayerEdit(layerId, isClear)
        loadingDialog?.setProgress(currentProgress)
        melleZaComponent?.setResToLayer(res, layerId) {
            if (isActivityDestroyed) {
                return@setResToLayer
            }
            currentProgress += 30
            loadingDialog?.setProgress(currentProgress)
            mHandler?.post {
                processLayer(layerId) {
                    onLayersProcessDone()
                }
            }
        }
    }

    /**
     * This batch form waits for every listed layer before a single onLayersProcessDone. Unlike the
     * single-index overload, it does not run processLayer.
     */
    private fun setResToLayer(array: Array<Int>) {
        loadingDialog?.setProgress(20)
        // The rendezvous channel suspends the waiting coroutine until the last completion sends.
        // Counting in lifecycleScope coroutines keeps increments on the main thread.
        val resChannel = Channel<String>()
        lifecycleScope.launch {
            resChannel.receive()
            onLayersProcessDone()
        }

        var count = 0

        for (i in array.indices) {
            val index = array[i]
            val id = layerData?.get(index)?.id ?: continue
            val element = elements?.get(processIndex(index))!!
            Logger2.debug(TAG, "Res update for Filter. layer=$id, effect=${element.localImageEffectPath}, index=$index")
            val res = Pair(element.localImageEffectPath, element.localVideoThumbPath)
            clearLayerEdit(id, true)
            melleZaComponent?.setResToLayer(res, id) {
                if (isActivityDestroyed) {
                    return@setResToLayer
                }
                lifecycleScope.launch {
                    count++
                    if (count == array.size) {
                        resChannel.send(id)
                    }
                }
            }
        }
    }

    /**
     * For float layers bound to the given layer with a floating scale ref, the stored location,
     * crop, pivot and cached image paths are cleared. The cell is then reloaded so it is laid out
     * again from the new resource.
     */
    private fun resetFloatLayers(layerId: String) {
        val stCell = melleZaComponent?.getCellViewViaLayerId(layerId)
        stCell?.translationTypeLayerViews?.forEach { view ->
            if (view.viewType == CellTypeEnum.FLOAT.viewType) {
                var isSelectModel = false
                for (ref in view.layer.refs) {
                    if (ref.type == "floating_scale_x" || ref.type == "floating_scale_y") {
                        isSelectModel = true
                    }
                }
                if (isSelectModel) {
                    val singleImageLayerCellView = view as StaticModelCellView
                    val st = singleImageLayerCellView.staticElement as StaticElement
                    st.setLastLocationConstraint(null)
                    view.maskImgPath = ""
                    st.setMyStoryBitmapPath("")
                    st.setMyStoryP2_1Path("")
                    st.setEngineImgPath(null)
                    st.setLastLocationConstraint(null)
                    st.setCropArea(null)
                    st.setPivotX(0f)
                    st.setPivotY(0f)
                    singleImageLayerCellView.clearCellCache()
                    singleImageLayerCellView.reloadElement(st)
                }
            }
        }
    }

    /**
     * The bar fraction is time divided by duration, and a duration of 0 or less returns early.
     * Past 95%, a non-VIP user who has not disabled the prompts gets the save guide dialog, once
     * per screen and persisted off.
     */
    private fun updateSeekBar(time: Float) {
        val manager = playerManager ?: return
        val slideDuration = manager.slideDuration
        if (slideDuration <= 0L) {
            return
        }
        val progress = time / slideDuration
        val isShowSaveBootPopup = AppConfigCache.isShowSaveBootPopup()
        val isShowSubscribeExportDialog = AppConfigCache.isShowSubscribeExportDialog
        Logger2.debug(
            TAG,
            "updateSeekBar:: progress=$progress,isShowSaveBootPopup:$isShowSaveBootPopup,isShowSubscribeExportDialog:$isShowSubscribeExportDialog,isVip:${AppConfigCache.isVip(false)},showExportGuideDialog:$showExportGuide"
        )
        if ((progress > 0.95f) && AppConfigCache.isShowSaveBootPopup() && AppConfigCache.isShowSubscribeExportDialog && !AppConfigCache.isVip(false) && showExportGuide) {
            AppConfigCache.setShowSaveBootPopup(false)
            showExportGuide = false
            showSaveBootDialog()
        }
        binding.photoList.progress = progress
        // Memory growth since onCreate is reported the first time progress hits exactly 1, and
        // only when it exceeds 500 in MemoryUtils units.
        if (progress == 1f && !overloadReported) {
            val currentMemory = MemoryUtils.getUsedMemory(this)
            if (currentMemory - initialMemory > 500L) {
                val param = mapOf("template" to resId, "memory" to (currentMemory - initialMemory).toString())
                Analytics.onEvent("mvEdit_ram_overload", param)
            }
            overloadReported = true
        }
    }

    fun showSaveBootDialog() {
        // The dialog is built once and reused. Confirm hides the watermark and then triggers the
        // normal save button path.
        if (saveBootDialog == null) {
            saveBootDialog = PopupDialog(this)
            val bootView = LayoutInflater.from(this).inflate(R.layout.dialog_save_boot, null, false)
            saveBootDialog?.setContentView(bootView)
            val title = saveBootDialog?.findViewById<TextView>(R.id.tv_title)
            title?.text = getString(R.string.save_boot_title) + "\n" + getString(R.string.save_boot_vip_tip)

            val content = saveBootDialog?.findViewById<TextView>(R.id.tv_content)
            content?.text = getString(R.string.save_boot_content)
            content?.setTextColor(ContextCompat.getColor(this, R.color.save_boot_content_text))
            val textSize = resources.getDimensionPixelSize(R.dimen.save_boot_content_text_size).toFloat()
            content?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            val confirm = saveBootDialog?.findViewById<TextView>(R.id.tv_confirm)!!
            confirm.text = getString(R.string.save_boot_remove_watermark)

            val cancel = saveBootDialog?.findViewById<TextView>(R.id.tv_cancel)!!
            cancel.text = getString(R.string.save_boot_cancel)

            cancel.setOnClickListener {
                Analytics.onEvent("save_boot_reject")
                saveBootDialog?.dismiss()
            }
            confirm.setOnClickListener {
                Analytics.onEvent("save_boot_click")
                saveBootDialog?.dismiss()
                hideWatermark()
                binding.tvSave.performClick()
            }
        }
        saveBootDialog?.show()
        Analytics.onEvent("save_boot_show")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // For request code 10, the permission notice appears if any grant is denied. An empty
            // result array does nothing.
            10 -> if (grantResults.isNotEmpty()) {
                var granted = true
                for (result in grantResults) {
                    if (PackageManager.PERMISSION_GRANTED != result) {
                        granted = false
                        break
                    }
                }
                if (!granted) {
                    ToastUtils.showText(applicationContext, permissionToast)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger2.debug(TAG, "Activity Result. req code=$requestCode, result code=$resultCode")
        // Results for the music helper's own requests are consumed first and skip everything else,
        // including super.
        if (music.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // A non-empty picked target starts the replacement chain and shows loading. If
                    // the selection is invalid or nothing was picked, the released player is
                    // simply restarted.
                    REQ_PHOTO_REPLACE -> {
                        var isReplaceRes = false
                        withSelectedElement {
                            val element = elements?.get(it) ?: return@withSelectedElement
                            if (data != null && data.hasExtra("key_gallery_rp_data")) {
                                val albumData = data.getParcelableExtra<AlbumReplaceDataParcelable>("key_gallery_rp_data")
                                val targetPath = albumData?.targetPath
                                val effectPath = albumData?.effectPath
                                if (!TextUtils.isEmpty(targetPath)) {
                                    showLoadingDialog()
                                    Log.d(TAG, "Replace resource done.")
                                    isReplaceRes = true
                                    resourceChanged = true
                                    resourceReplaced = true
                                    playPosition = 0
                                    resetPreviewFrame()
                                    updateElement(element, targetPath!!, effectPath)
                                }
                            }
                        }
                        if (!isReplaceRes) {
                            restartPlayer()
                        }
                    }
                    // The returned list is compared against the old element at the same index.
                    // Only a real filter change replaces the element and reprocesses the layer.
                    // Otherwise the player restarts.
                    REQ_REPLACE_RES_FILTER -> {
                        var isFilterRes = false
                        withSelectedElement {
                            val newList = data?.getParcelableArrayListExtra<StaticElement>("elementList")
                                ?: return@withSelectedElement
                            val newElement = newList.getOrNull(it) ?: return@withSelectedElement
                            val oldElement = elements?.getOrNull(it) ?: return@withSelectedElement
                            if (isFilterChanged(newElement, oldElement)) {
                                isFilterRes = true
                                elements?.set(it, newElement)
                                resourceChanged = true
                                playPosition = 0
                                showLoadingDialog()
                                setResToLayer(arrayOf(mSelectedIndex))
                            }
                        }
                        if (!isFilterRes) {
                            restartPlayer()
                        }
                    }
                    REQ_CROP_VIDEO -> {
                        Logger2.debug(TAG, "Clip:: crop video done.")
                        var res = false
                        withSelectedElement {
                            val element = elements?.get(it) ?: return@withSelectedElement
                            res = true
                            resourceChanged = true
                            playPosition = 0
                            // The clip start falls back to 0 when missing. The returned path
                            // becomes the effect path, and the layer is re-set on the main thread.
                            val start = data?.getLongExtra("key_clip_start", 0L)
                            data?.getParcelableExtra<RectF>("key_clip_area")
                            val path = data?.getStringExtra("key_clip_path")
                            val padding = data?.getParcelableExtra<PointF>("key_clip_padding")
                            element.setLocalImageEffectPath(path)
                            element.setClipStart(start ?: 0L)
                            element.setVideoCropPadding(padding)
                            showLoadingDialog()
                            lifecycleScope.launch(Dispatchers.IO) {
                                withContext(Dispatchers.Main) {
                                    setResToLayer(mSelectedIndex, true)
                                }
                            }
                        }
                        if (!res) {
                            restartPlayer()
                        }
                    }
                    REQ_BACK_TO_BACK -> {
                        // Data must be non-null here. The "toback" value is forwarded to the
                        // caller and this screen closes.
                        if (data!!.hasExtra("toback")) {
                            val intent = Intent()
                            intent.putExtra("toback", data.getStringExtra("toback"))
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                }
            }
            Activity.RESULT_CANCELED -> {
                if (requestCode == REQ_ADJUST) {
                    // An abort finishes the screen. A missing cancel extra counts as cancelled,
                    // which drops the adjust edit and restarts immediately. An applied edit
                    // restarts after 1 s, with restoring blocking save until then.
                    if (data?.getBooleanExtra("key_mv_adjust_abort", false) ?: false) {
                        finish()
                        return
                    }
                    adjusting = data?.getBooleanExtra("key_mv_adjust_cancel", true) ?: true

                    if (adjusting) {
                        Logger2.debug(TAG, "adjust cancel!")
                        melleZaComponent?.cancelAdjustEdit()
                        restartPlayer()
                        adjusting = false
                    } else {
                        playPosition = 0
                        adjustChanged = true
                        resetPreviewFrame()
                        Logger2.debug(TAG, "restore delay!")
                        restoring = true
                        mHandler?.postDelayed({
                            restartPlayer()
                            restoring = false
                            Logger2.debug(TAG, "restore delay done!")
                        }, 1000)
                    }
                    return
                }
                // Any other cancelled result restarts the player that the navigation released.
                // Result codes other than OK and CANCELED reach only super.
                restartPlayer()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val restoreStatus = savedInstanceState.getString("status")
        if (!TextUtils.isEmpty(restoreStatus)) {
            // Only the LiveData value is restored from the saved name. No player call is made
            // here.
            playState.value = parsePlayState(restoreStatus)
            Log.e(TAG, "onRestoreInstanceState status:${playState.value}")
        }
        mSelectedIndex = savedInstanceState.getInt("select_index")
    }

    override fun onResume() {
        super.onResume()
        Logger2.debug(TAG, "onResume")
        inBackground = false
        // A pending ad action runs here too, for example when the ad screen returns without a hide
        // callback.
        pendingAdAction?.run()
        pendingAdAction = null
        // The slide view is resumed only after the first load and when no resource change is
        // waiting for reInitPlayer.
        if (!resourceChanged && !firstLoad) {
            playerManager?.onSlideViewResume()
        }
        val params = mapOf(
            "templates" to templateName,
            "domain" to ServerRequestManager.networkHost,
            "type" to CategoryUtils.getCategoryType(templateItem.category)
        )
        Analytics.onEvent("template_edit_show", params)
        // For non-VIP users, the watermark preference is forced back on each time the screen
        // resumes.
        if (!VipManager.isVip(false)) {
            if (!KeyValueStore.getInstance().isWatermarkEnabled(AppContextHolder.getContext())) {
                KeyValueStore.getInstance().setWatermarkEnabled(AppContextHolder.getContext(), true)
            }
        }
        RecoAlgorithm.report("template_edit_show", resId.toInt())
        Analytics.onEvent("template_result_preview_show", "type", "MV")
    }

    override fun onPause() {
        super.onPause()
        Logger2.debug(TAG, "onPause")
        AppState.setPaused(true)
        AppState.setLastPage("CombineEditActivity")
        inBackground = true
        textInputDialog?.dismiss()
        // The seek direction is cleared so progress after returning is not filtered against an old
        // target.
        playDirection = 0
        playerManager?.onSlideViewPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        if (mSubscribeUnlockDialog.isInitialized()) {
            mSubscribeUnlockDialog.value.dismiss()
        }
        overloadReported = false
        ComponentFactory.instance.run {
            if (isInitialized()) {
                bitmapPool.clearMemory()
            }
        }
        mHandler?.removeCallbacksAndMessages(null)
        playState.removeObservers(this@CombineEditActivity)
        pausePlayer()
        // The helper is touched only when onCreate got far enough to set resourcePath. Otherwise
        // the lazy helper would read an uninitialized field.
        if (::resourcePath.isInitialized) {
            helper.releasePlayer(playerManager)
        }
        binding.photoList.release()
        binding.ivWatermark.setImageResource(0)
        loadingDialog?.release()
        LayoutResolver.INSTANCE.clear()
        melleZaComponent?.clearSource()
        melleZaComponent?.setCallback(null)
        watermarkBitmap?.recycle()
        watermarkBitmap = null
    }

    override fun onBackPressed() {
        // The music helper consumes back first, for example to close its panel. Templates whose
        // first detail type is 10 get the titled exit dialog.
        if (!ClickGuard.isValidClick()) return
        if (music.onBackPressed()) return
        Analytics.onEvent("template_edit_click", "function", "back")
        val isAigc = templateItem.categoryDetail?.detailList?.get(0)?.detailType == 10
        if (isAigc) {
            val content = getString(R.string.str_aigc_cancal_title)
            val left = getString(R.string.str_aigc_cancal_sub_title)
            DialogHelper.showTitledExitDialog(this, content, left) {
                Analytics.onEvent("mvEdit_back_click")
                finish()
            }
        } else {
            DialogHelper.showExitDialog(this) {
                Analytics.onEvent("mvEdit_back_click")
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The state is saved by its string form and read back with parsePlayState in
        // onRestoreInstanceState.
        outState.putString("status", playState.value.toString())
        outState.putInt("select_index", mSelectedIndex)
        super.onSaveInstanceState(outState)
    }

    override fun getRouterPath(): String {
        return "/edit/combineedit"
    }
}
