package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.AbsBmpEdit
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.param.BmpEditImpl
import com.calnonex.component.melleza.param.EditParamManager
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelRootView
import listener.AsyncActionListener
import com.cydelor.ai.util.FileUtils
import bitmaputil.SizedBitmapLoader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface, FilterEditInterface, DoubleExposEditInterface, STEditInterface,
    CutoutEditInterface, BgEditInterface, BokehEditInterface, BlurEditInterface,
    TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceDriverEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface {
    private val logTag = "MelleZaComponent"
    private var scope: CoroutineScope = MainScope()
    private var callback: IMelleZaCallback? = null
    private var rootView: StaticModelRootView? = null
    private var config: IMelleZaConfig? = null
    private var dynamicTextConfigs: MutableList<IDynamicTextConfig> = arrayListOf()
    private var textConfigMap: MutableMap<String, IDynamicTextConfig> = LinkedHashMap()
    private var stickerConfigs: List<IStickerConfig>? = null
    private var musicConfig: IMusicConfig? = null
    private var canvasSize = Point()
    private var lastUpdateTime = 0L
    private var layerCount = 0
    private var layerCount2 = 0
    private var layerIds: MutableList<String> = arrayListOf()
    private var layerIds2: MutableList<String> = arrayListOf()
    private var currentTaskId: String = ""
    private var actionIndex = 0
    private var bgColor: Int = Color.TRANSPARENT
    private var layout: Layout? = null
    private var touchView: EditTouchView? = null
    private var rectView: RectView? = null
    private var context: Context? = null
    private var editEnabled = false
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    private var job: Job? = null
    private var actionResults: MutableMap<String, MutableList<ActionResult>> = LinkedHashMap()
    private var actionFlags: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()
    private var layerIndexMap: MutableMap<String, Int> = LinkedHashMap()
    private var taskUidMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    private var actionTypes: MutableList<ActionType> = arrayListOf()
    private val bmpEdit: AbsBmpEdit = BmpEditImpl() // 图片编辑
    private var autoProcessBlock: ((Boolean) -> Unit)? = null
    private val coroutineDispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("CounterContext")
    private val editParamManager = EditParamManager()
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()

    private var finishCallback: (() -> Unit)? = null

    private var mode: Int = 0

    private var asyncActionListener: AsyncActionListener? = null

    private var onePixelGroup: ViewGroup? = null

    /**
     * Applies only layers of type "audio". A null composeBean leaves musicConfig unchanged.
     */
    private fun applyAudioLayers(config: IMelleZaConfig, composeBean: ComposeBean?) {
        composeBean ?: return
        composeBean.layers.forEach { layer ->
            if (layer.type == "audio") {
                val musicConfig =
                    ComponentFactory.instance.musicComponent!!.newMusicConfig()
                // This is stored before the null check, so a null from newMusicConfig clears any
                // earlier music config. With several audio layers, the last one wins.
                this.musicConfig = musicConfig
                if (musicConfig == null) return@forEach
                musicConfig.filePath = layer.path
                // The name is the path without its last extension and with slashes removed, e.g.
                // "music/bg.mp3" gives "musicbg". A path with no dot is kept whole apart from the
                // slashes.
                musicConfig.filename = layer.path.substringBeforeLast(".").replace("/", "")
                // A path that does not exist as given is treated as relative and prefixed with
                // sourceRootPath. The strings are joined with no separator, so one side must
                // supply it.
                if (!File(musicConfig.filePath).exists()) {
                    musicConfig.filePath = config.sourceRootPath + layer.path
                }
            }
        }
    }

    private fun clearActionRes(actionType: ActionType?) {
        // Logs only whether a type was given, not which one.
        Logger2.log(logTag, "actionType ${actionType != null}")
        // Null and unlisted action types clear nothing. BOKEH and BLUR share blurComponent, so
        // either one clears both.
        when (actionType) {
            ActionType.SEGMENT -> {
                ComponentFactory.instance.segmentComponent?.clearRes()
            }
            ActionType.BOKEH -> {
                ComponentFactory.instance.blurComponent?.clearRes()
            }
            ActionType.BLUR -> {
                ComponentFactory.instance.blurComponent?.clearRes()
            }
            ActionType.FILTER, ActionType.FILTER_BUILT_IN -> {
                ComponentFactory.instance.filterComponent?.let {
                    it.onPause()
                    it.onDestory()
                    it.clearRes()
                }
            }
            ActionType.MULTIEXP -> {
                ComponentFactory.instance.multiExpComponent?.let {
                    it.onPause()
                    it.onDestory()
                    it.clearRes()
                }
            }
            ActionType.SPLITCOLORS -> {
                ComponentFactory.instance.splitColorsComponent?.let {
                    it.onPause()
                    it.onDestory()
                    it.clearRes()
                }
            }
            else -> {
            }
        }
    }

    // 对cellView应用mask
    private fun applyMaskBitmap(cellView: IStaticCellView, bitmap: Bitmap): Bitmap {
        // If the copy fails, the original bitmap comes back unmasked. If the cell has no mask
        // bitmap, the unmasked copy comes back instead.
        val newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return bitmap
        val maskBmp = getCellBitmap(cellView) ?: return newBitmap
        return SizedBitmapLoader.getDstInBitmap(newBitmap, maskBmp)
    }

    private fun initCondition() {
        this.job = getUiScope().launch {
            getMelleZaConfig()?.let {
                FileUtils.ensureDir(File(it.rootPath))
                // A failed stroke file setup aborts before any state is reset, so the previous
                // layers and counters stay as they were.
                if (!applyStrokeFile(it.sourceRootPath, it.rootPath)) {
                    return@launch
                }
                runApplyConfigToRootView()
                // Per-template state is reset before new layers are applied, so nothing from an
                // earlier config carries over.
                stickerConfigs = null
                getDynamicTextConfigs().clear()
                musicConfig = null
                layerCount = 0
                actionIndex = 0
                getLayerIds().clear()
                getLayerIds2().clear()
                getRootView()?.setNeedDec(it.isDecryt)
                if (!it.isFromMyStory) {
                    // Layout and compose data load in parallel on IO. A null layout aborts the
                    // setup before the compose result is used.
                    val layoutAwait = async(Dispatchers.IO) {
                        layersBeanJob2(it)
                    }
                    val composeAwait = async(Dispatchers.IO) {
                        composeBeanJob2(it)
                    }
                    layout = layoutAwait.await()
                    if (layout == null) return@launch
                    canvasSize = layout!!.canvasSize
                    layout!!.rootPath = it.rootPath
                    applyLayers(layout!!.layers)
                    // The config is read again after the await because it may have been cleared
                    // while loading.
                    getMelleZaConfig() ?: return@launch
                    var hasRootView = false
                    // The root view is configured here only if it is still missing. hasRootView
                    // records that, so a relayout is requested once the layout has been applied.
                    if (getRootView() == null) {
                        hasRootView = runApplyConfigToRootView()
                    }
                    val cBean = composeAwait.await()
                    applyLayout(layout!!) {
                        applyAudioLayers(it, cBean)
                        if (hasRootView) {
                            getRootView()?.requestLayout()
                        }
                    }
                } else {
                    // 对于mystory相对路径
                    it.melleZaStoryPath =
                        it.rootPath + File.separator + "my_story.json"
                    val storyConfig = async {
                        storyJob1(it)
                    }.await()
                    // Saved elements take the current rootPath, so their relative paths resolve
                    // against this story directory.
                    storyConfig?.elements?.forEach { element ->
                        element.rootPath = it.rootPath
                    }
                    stickerConfigs = storyConfig?.stickerConfigs
                    if (storyConfig?.dynamicTextConfigs != null) {
                        setTextConfigs(storyConfig?.dynamicTextConfigs as MutableList<IDynamicTextConfig>)
                    }
                    musicConfig = storyConfig?.musicConfig
                    val layoutAwait = async(Dispatchers.IO) {
                        layersBeanJob1(storyConfig, it)
                    }
                    val composeAwait = async(Dispatchers.IO) {
                        composeBeanJob1(storyConfig, it)
                    }
                    layout = layoutAwait.await()
                    if (layout == null) return@launch
                    canvasSize = layout!!.canvasSize
                    val cBean = composeAwait.await()
                    layout!!.rootPath = it.rootPath
                    applyLayers(layout!!.layers)
                    // Falls back to 0 when there is no compose data or it has no lifetime.
                    lastUpdateTime = cBean?.lifetime ?: 0L
                    queryComposeLayers(
                        layout,
                        storyConfig,
                        cBean
                    ) { _ ->
                        if (storyConfig?.musicConfig == null) {
                            applyAudioLayers(it, cBean)
                        }
                    }
                }
                // Both branches return when layout is null, so the !! cannot fail here. An empty
                // or null bg_color maps to transparent, and any other value must be a string
                // Color.parseColor accepts, or it throws.
                this.setLayerOrder(if (layout!!.bg_color.isNullOrEmpty()) {
                    Color.TRANSPARENT
                } else {
                    Color.parseColor(layout!!.bg_color.toString())
                })
                getRootView()?.let {
                    it.setBackgroundColor(this@MelleZaComponent.getLayerCount2())
                }
            }
        }
    }


}
