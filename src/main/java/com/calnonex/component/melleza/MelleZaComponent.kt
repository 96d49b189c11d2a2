/*
 * Drives editing of a layered picture template. It reads layout.json and compose.json, or a saved
 * story's JSON, into a StaticModelRootView of cells. It then runs per-layer image edits such as
 * cutout, filter, blur, bokeh, background, stroke, style transfer and split colors. An edit takes
 * its input from the layer's entry in EditParamManager, or from a saved path, and hands it to an
 * edit routine. Most results go on only while their task uid still equals getTaskUid(layerId);
 * they then resolve the next ActionType and call dispatchParamEdit or dispatchParamEditNoIO.
 * setConfig must come first, and clearSource undoes it.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import bitmaputil.BitmapScaler
import bitmaputil.SizedBitmapLoader
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.EnumComponentType
import com.calnonex.component.base.LayerData
import com.calnonex.component.base.component.edit.AbsBmpEdit
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.edit.param.BgEditParam
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.IBgEditParam
import com.calnonex.component.base.component.edit.param.IBokehEditParam
import com.calnonex.component.base.component.edit.param.ICutoutEditParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.edit.param.ISTEditParam
import com.calnonex.component.base.component.edit.param.ISplitColorsEditParam
import com.calnonex.component.base.component.edit.param.IStrokeEditParam
import com.calnonex.component.base.component.edit.param.IVideoSegmentEditParam
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.BitmapType
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.FloatSource
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.ILayerModel
import com.calnonex.component.base.component.static_edit.IMelleZaCallback
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IParamEditCallback
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.base.component.static_edit.LayerRatiosSize
import com.calnonex.component.base.component.static_edit.MelleZaError
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.IProperty
import com.calnonex.component.base.component.static_edit.icellview.IRef
import com.calnonex.component.base.component.static_edit.icellview.ITextInfo
import com.calnonex.component.base.component.static_edit.icellview.ITypeface
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.stroke.StrokeResultInfo
import com.calnonex.component.base.component.stroke.StrokeType
import com.calnonex.component.base.component.text.IAeTextLayerData
import com.calnonex.component.base.component.text.IAeTextView
import com.calnonex.component.base.component.text.IDyTextLayerData
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.base.res.Res
import com.calnonex.component.melleza.bean.Layer
import com.calnonex.component.melleza.bean.LayerImgData
import com.calnonex.component.melleza.bean.LayerModel
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.bean.RefType
import com.calnonex.component.melleza.bean.typeadapter.ActionTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.PropertyTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.RefTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.TextInfoTypeAdapter
import com.calnonex.component.melleza.extension.LayerPathResolver
import com.calnonex.component.melleza.extension.attachTouchView
import com.calnonex.component.melleza.extension.applyActionEffects
import com.calnonex.component.melleza.extension.applyBeautyResult
import com.calnonex.component.melleza.extension.applyCombinationBmpResult
import com.calnonex.component.melleza.extension.applyMakeupResult
import com.calnonex.component.melleza.extension.buildMelleZaStoryConfig
import com.calnonex.component.melleza.extension.buildStoryConfig
import com.calnonex.component.melleza.extension.checkAutoActions
import com.calnonex.component.melleza.extension.compressAigcImages
import com.calnonex.component.melleza.extension.createAction
import com.calnonex.component.melleza.extension.dispatchActionResult
import com.calnonex.component.melleza.extension.dispatchParamEdit
import com.calnonex.component.melleza.extension.dispatchParamEditNoIO
import com.calnonex.component.melleza.extension.downloadResource
import com.calnonex.component.melleza.extension.getActionType
import com.calnonex.component.melleza.extension.getLayerActions
import com.calnonex.component.melleza.extension.handleAction
import com.calnonex.component.melleza.extension.isFaceActionType
import com.calnonex.component.melleza.extension.notifyEditError
import com.calnonex.component.melleza.extension.processEffectForLayer
import com.calnonex.component.melleza.extension.realRecoverFromLastEditState
import com.calnonex.component.melleza.extension.saveStoryConfig
import com.calnonex.component.melleza.param.BmpEditImpl
import com.calnonex.component.melleza.param.LayerEditParam
import com.calnonex.component.melleza.param.EditParamManager
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.RectView
import com.calnonex.component.melleza.view.StaticModelCellView
import com.calnonex.component.melleza.view.StaticModelRootView
import com.cydelor.ai.util.FileUtils
import com.cydelor.common.util.BitmapUtil
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.facesegment.FaceSegmentView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.cydelor.ai.constants.CloudErrorCode
import com.lanrovo.facedetect.FaceDetectEngine
import facefusion.FaceFusionResult2
import java.io.File
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import listener.AsyncActionListener
import pool.BmpPool
import utils.FontHelper
import utils.TextFileUtils

/**
 * Calls written super<SomeInterface>.member choose the default body of that one interface. The
 * run*, get* and save* wrappers below exist for this: they let the edit methods of this class
 * reach the matching interface's logic under a name of their own.
 */
class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    StrokeEditInterface, FilterEditInterface, DoubleExposEditInterface, STEditInterface,
    CutoutEditInterface, BgEditInterface, BokehEditInterface, BlurEditInterface,
    TextEditInterface, FloatEditInterface, SplitColorEditInterface, VideoSegmentInterface,
    TencentFaceFusionEditInterface, SuperResolutionEditInterface, TencentFaceDriverEditInterface,
    LivePortraitEditInterface, AiVideoLtxEditInterface, AIGCEditInterface {
    private val logTag = "MelleZaComponent"

    /**
     * MainScope runs on Dispatchers.Main. getUiScope returns it and initCondition launches the
     * template load in it, so cells are built on the main thread while file reads switch to
     * Dispatchers.IO.
     */
    private var scope: CoroutineScope = MainScope()

    /**
     * Receives user-facing events such as clicks on empty or editable media cells. It is written
     * only through setEditCallback, which setCallback and clearSource use.
     */
    var callback: IMelleZaCallback? = null
        private set

    /**
     * The view holding every cell. applyConfigToRootView replaces it when the config asks for a
     * reset or none exists. releaseView releases and nulls it, and setRootView swaps it without
     * releasing the old one. Several methods dereference it with !!, so they throw while it is
     * null.
     */
    private var rootView: StaticModelRootView? = null

    /**
     * Set by setConfig and nulled by clearSource. Without it, getTaskUid returns null,
     * generateTaskUid throws on its !!, and most readers return early.
     */
    private var config: IMelleZaConfig? = null

    /**
     * Replaced as a whole by setTextConfigs, which the story branch of initCondition calls; read
     * through getDynamicTextConfigs.
     */
    private var dynamicTextConfigs: List<IDynamicTextConfig> = emptyList()

    /**
     * A LinkedHashMap, so iteration keeps insertion order; initCondition clears it before each
     * load.
     */
    private var textConfigMap: MutableMap<String, IDynamicTextConfig> = LinkedHashMap()

    /**
     * Taken from a saved story's config; getStickerConfig hands out a copy without the null
     * entries.
     */
    var stickerConfigs: List<IStickerConfig?>? = null

    /**
     * Either the saved story's music config or one built by applyAudioLayers; with several audio
     * layers, the last one processed stays.
     */
    private var musicConfig: IMusicConfig? = null

    /**
     * Copied from the loaded layout and returned as is by getCanvasSize.
     */
    private var canvasSize = Point()

    /**
     * For saved stories, the compose bean's lifetime (0 when the bean is missing).
     * getModelDuration and timestamp read and write this same field.
     */
    private var lastUpdateTime = 0L

    /**
     * Zeroed by initCondition and returned by getLayerCount.
     */
    private var layerCount = 0

    private var layerCount2 = 0

    /**
     * Zeroed by initCondition. isBelowMediaLayer tests membership, and layerIdList hands out this
     * live list rather than a copy.
     */
    private var layerIds: MutableList<String> = arrayListOf()

    private var layerIds2: MutableList<String> = arrayListOf()

    /**
     * Whole-component id stored by setTaskUid, with null stored as an empty string; per-layer uids
     * live in taskUidMap instead.
     */
    private var currentTaskId: String = ""

    /**
     * Zeroed by initCondition and written by setActionIndex.
     */
    private var actionIndex = 0

    /**
     * A color int, not an index. setLayerOrder stores it, and initCondition sets it from the
     * layout's bg_color and paints the root view with it.
     */
    private var bgColor = 0

    /**
     * The parsed layout. initCondition sets it, and leaves it null when layout.json or the story's
     * layout cannot be read; getLayers then throws on its !!.
     */
    var layout: Layout? = null

    /**
     * Touch overlay for moving the selected layer; clearAdjustSource and clearSource reset it and
     * drop it.
     */
    var touchView: EditTouchView? = null

    /**
     * Frame drawn around the selected layer; each initManualMelleZaView call makes a new one.
     */
    private var rectView: RectView? = null

    /**
     * Application context set by setConfig; initFontType and getLayerP2_1BmpViaId dereference it
     * with !!.
     */
    private var context: Context? = null

    /**
     * What isReady reports. setConfig sets it to the config's isFromMyStory, so a fresh template
     * starts not ready.
     */
    var editEnabled = false

    /**
     * Cached thread pool handed out by getExecutorService. It is distinct from executorService,
     * which setExecutorService sets.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Job of initCondition's launch, kept so clearSource can cancel a load still in progress.
     */
    private var job: Job? = null

    /**
     * Per-layer action results. Whether a key is present decides which branch getActionState
     * takes, and getLayerActionsState treats a missing key as all succeeded.
     */
    private var actionResults: MutableMap<String, MutableList<ActionResult>> = LinkedHashMap()

    /**
     * startAIGCByJobId writes false for the layer when a job starts and true once the job's result
     * callback runs. It is a ConcurrentHashMap, so entries can be read and written from several
     * threads at once.
     */
    private var actionFlags: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    /**
     * retryActions stores, per layer, how many actions it is about to retry.
     */
    private var layerIndexMap: MutableMap<String, Int> = LinkedHashMap()

    /**
     * The key is templateId + layerId (see getTemplateLayerKey); the value is templateId + layerId
     * + the current millis. generateTaskUid rewrites an entry and drops entries of other
     * templates; getTaskUid reads it.
     */
    private var taskUidMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Action types met so far. startAIGCByJobId adds to it without duplicates, and
     * clearResForDefaultAction releases the component resources of each type.
     */
    private var actionTypes: MutableList<ActionType> = arrayListOf()

    override val bmpEdit: AbsBmpEdit = BmpEditImpl()

    /**
     * Result callback of automatic or retried processing. setAutoProcessBlock, setResultCallback
     * and retryActions set it, and clearSource clears it. retryActions calls it with true when
     * there is nothing to retry.
     */
    var autoProcessBlock: ((Boolean) -> Unit)? = null
        private set

    /**
     * A single thread named CounterContext, so coroutines dispatched to it run one at a time in
     * submission order. resolveCoroutineDispatcher and getCoroutineDispatcher expose it.
     */
    private val coroutineDispatcher: ExecutorCoroutineDispatcher = newSingleThreadContext("CounterContext")

    /**
     * Holds each layer's edit params (input paths, bitmaps, masks) and the order of its actions;
     * resolveActionType reads the action that follows a given one.
     */
    private val editParamManager = EditParamManager()

    /**
     * A CopyOnWriteArrayList, so onLayerEnableChanged iterates over a snapshot. A callback may
     * remove itself inside finishEdit without disturbing that loop.
     */
    private val paramEditCallbacks = CopyOnWriteArrayList<IParamEditCallback>()

    var finishCallback: (() -> Unit)? = null

    /**
     * Also the storage behind takeEffectCount. setConfig resets it to MODE_INIT, and keepBmpEdit
     * puts a cell count here.
     */
    private var mode: Int = 0

    /**
     * Returned by getLayerRenderer and passed into AIGC jobs.
     */
    private var asyncActionListener: AsyncActionListener? = null

    /**
     * Host for 1×1 effect views. setOnePixelGroup empties the old group before replacing it, and
     * clearSource empties and detaches it.
     */
    private var onePixelGroup: ViewGroup? = null

    /**
     * Counts editable media layers; classifyLayers adds to it without resetting it.
     */
    private var videoCount = 0

    /**
     * Counts non-media layers that have refs; like videoCount, it accumulates across
     * classifyLayers calls.
     */
    private var actionCount = 0

    /**
     * Number of layers seen by the last classifyLayers call.
     */
    private var totalLayers = 0

    private var actionCompleted: ConcurrentHashMap<String, Boolean> ?=null

    private var intValueMap: MutableMap<String, Int>? = null

    private var stringValueMap: ConcurrentHashMap<String, String>? = null

    /**
     * Exposes layerIds itself, so changes made through this list change what isBelowMediaLayer
     * sees.
     */
    val layerIdList: MutableList<String>
        get() = layerIds

    private val tag = "MelleZaComponent"

    private var dynamicTextConfigList: MutableList<IDynamicTextConfig>? =
        null

    private var dynamicTextConfigMap: Map<String, IDynamicTextConfig>? = null

    //子view相关
    private var imgCount: Int = 0

    private var dyTextCount: Int = 0

    private var currentActionIndex: Int = 0

    /**
     * Starts empty and is what getDyLayerIds returns.
     */
    private var dyLayerIds = listOf<String>()

    /**
     * 监听finish事件
     */
    private var onFinish: (() -> Unit)? = null

    private var currentTaskUid: String? = null

    /**
     * Stored by setEditSaveBlockForCutout.
     */
    private var editSaveBlockForCutout: (() -> Unit)? = null

    private var rootViewWidth: Int = 0

    private var rootViewHeight: Int = 0

    private var uiCoroutineScope: CoroutineScope? = null

    var colorLayerId = 0

    val TAG = ""

    var retryCount = 0

    var coroutineScope: CoroutineScope? = null

    /**
     * Set by setExecutorService; separate from executor.
     */
    private var executorService: ExecutorService? = null

    companion object {
        /**
         * The value setConfig puts into mode, which also zeroes takeEffectCount.
         */
        internal const val MODE_INIT = 0
    }

    /**
     * Turns each audio layer of the compose bean into the component's music config; a null bean
     * changes nothing.
     */
    private fun applyAudioLayers(config: IMelleZaConfig, composeBean: ComposeBean?) {
        composeBean ?: return
        composeBean.layers.forEach { layer ->
            if (layer.type == "audio") {
                // The !! throws when the factory has no music component.
                val musicConfig =
                    ComponentFactory.instance.musicComponent!!.newMusicConfig()
                // Assigned before the null check, so a null config from the factory also clears
                // any earlier music config.
                this.musicConfig = musicConfig
                if (musicConfig == null) return@forEach
                musicConfig.filePath = layer.path
                // The file name is the path without its last extension and without slashes; for
                // example, 'music/bg.mp3' gives 'musicbg'.
                musicConfig.filename = layer.path.substringBeforeLast(".").replace("/", "")
                // A path that does not exist as given is taken as relative to the template's
                // sourceRootPath.
                if (!File(musicConfig.filePath).exists()) {
                    musicConfig.filePath = config.sourceRootPath + layer.path
                }
            }
        }
    }

    /**
     * Releases the shared effect component behind one action type. Filter, multi-exposure and
     * split-color components are paused, destroyed and then cleared, in that order. BOKEH and BLUR
     * both clear the blur component, and null or other types do nothing.
     */
    private fun clearActionRes(actionType: ActionType?) {
        // Logs only whether a type was given.
        Logger2.log(logTag, "actionType ${actionType != null}")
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
        // Works on a mutable ARGB_8888 copy; if the copy cannot be made, the original bitmap comes
        // back unmasked.
        val newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return bitmap
        // A cell without a bitmap yields the unmasked copy.
        val maskBmp = getCellBitmap(cellView) ?: return newBitmap
        // Combines the copy with the cell bitmap through SizedBitmapLoader.getDstInBitmap;
        // showLayerResult puts this result on the cell.
        return SizedBitmapLoader.getDstInBitmap(newBitmap, maskBmp)
    }

    /**
     * Loads the configured template or saved story into the root view. It runs asynchronously and
     * is started by setConfig.
     */
    private fun initCondition() {
        // The launch is stored so clearSource can cancel it; with no config the body does nothing.
        this.job = getUiScope().launch {
            getMelleZaConfig()?.let {
                // The edit folder must exist before the outline resources are copied into it.
                FileUtils.ensureDir(File(it.rootPath))
                // If the outline files cannot be copied, the whole load stops before any state is
                // reset.
                if (!applyStrokeFile(it.sourceRootPath, it.rootPath)) {
                    return@launch
                }
                // Creates or reconfigures the root view before the per-template state below is
                // reset.
                applyConfigToRootView()
                // Clears what a previous template left behind: stickers, texts, music, counts and
                // the layer id lists.
                stickerConfigs = null
                getTextConfigMap().clear()
                musicConfig = null
                layerCount = 0
                actionIndex = 0
                layerIds.clear()
                layerIds2.clear()
                // Tells the root view whether the template files are encrypted (isDecryt).
                getRootView()?.setNeedDec(it.isDecryt)
                // A template from the edit folder and a saved story are read from different files;
                // both paths end by setting the background color below.
                if (!it.isFromMyStory) {
                    // layout.json and compose.json are read in parallel on IO. The layout is
                    // awaited first, because a missing layout ends the load.
                    val layoutAwait = async(Dispatchers.IO) {
                        loadLayout(it)
                    }
                    val composeAwait = async(Dispatchers.IO) {
                        loadComposeBean(it)
                    }
                    layout = layoutAwait.await()
                    if (layout == null) return@launch
                    // Canvas size and root path come from the layout; classifyLayers then counts
                    // media and ref layers.
                    canvasSize = layout!!.canvasSize
                    layout!!.rootPath = it.rootPath
                    classifyLayers(layout!!.layers)
                    // clearSource may have cleared the config while the reads were awaited.
                    getMelleZaConfig() ?: return@launch
                    // hasRootView is true only when a root view is created at this point. In that
                    // case the new view is asked to lay out again once the layout is applied.
                    var hasRootView = false
                    if (getRootView() == null) {
                        hasRootView = applyConfigToRootView()
                    }
                    val cBean = composeAwait.await()
                    // applyLayout waits for fonts before building cells; audio layers are read
                    // afterwards.
                    applyLayout(layout!!, cBean) {
                        applyAudioLayers(it, cBean)
                        if (hasRootView) {
                            getRootView()?.requestLayout()
                        }
                    }
                } else {
                    // 对于mystory相对路径
                    it.melleZaStoryPath =
                        it.rootPath + File.separator + "my_story.json"
                    // The story JSON lives at <rootPath>/my_story.json, set just above; for
                    // example, '/x/story1' gives '/x/story1/my_story.json'. async without a
                    // dispatcher runs on the scope's main dispatcher and is awaited at once.
                    val storyConfig = async {
                        loadStoryConfig(it)
                    }.await()
                    // Elements are re-rooted to the current folder, so a story moved elsewhere
                    // still resolves its files.
                    storyConfig?.elements?.forEach { element ->
                        element.rootPath = it.rootPath
                    }
                    stickerConfigs = storyConfig?.stickerConfigs
                    if (storyConfig?.dynamicTextConfigs != null) {
                        // The cast throws if the story's list is not a MutableList.
                        setTextConfigs(storyConfig?.dynamicTextConfigs as MutableList<IDynamicTextConfig>)
                    }
                    // Story stickers, texts and music replace the defaults. Music may be null
                    // here, in which case it comes from audio layers below.
                    musicConfig = storyConfig?.musicConfig
                    val layoutAwait = async(Dispatchers.IO) {
                        loadLayoutFromStory(storyConfig, it)
                    }
                    val composeAwait = async(Dispatchers.IO) {
                        loadComposeBeanFromStory(storyConfig, it)
                    }
                    layout = layoutAwait.await()
                    if (layout == null) return@launch
                    canvasSize = layout!!.canvasSize
                    val cBean = composeAwait.await()
                    layout!!.rootPath = it.rootPath
                    classifyLayers(layout!!.layers)
                    // The story's duration is the compose bean's lifetime, or 0 without a bean.
                    lastUpdateTime = cBean?.lifetime ?: 0L
                    // Builds cells from the story. Audio layers are applied only when the story
                    // had no music config of its own.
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
                // Background color: an empty or missing bg_color means transparent. Otherwise
                // Color.parseColor must accept the text, such as '#FF0000', or it throws inside
                // this coroutine.
                this@MelleZaComponent.setLayerOrder(if (layout!!.bg_color.isNullOrEmpty()) {
                    Color.TRANSPARENT
                } else {
                    Color.parseColor(layout!!.bg_color.toString())
                })
                // Only an existing root view is painted.
                getRootView()?.let {
                    it.setBackgroundColor(this@MelleZaComponent.bgColor)
                }
            }
        }
    }

    /**
     * Returns true only when a new root view was built, and releases the previous one first.
     * Editability, size and listener are applied again either way. Without a config nothing
     * happens and false comes back.
     */
    private fun applyConfigToRootView(): Boolean {
        val config = config ?: return false
        var reset = false
        if (config.isResetStaticRootView || rootView == null) {
            this.rootView?.release()
            rootView = StaticModelRootView(config.context)
            reset = true
        }
        this.rootView?.setEditable(config.canTouch)
        this.rootView?.setViewWidth(config.viewWith.toInt())
        this.rootView?.setViewHeight(config.viewHeight.toInt())
        this.rootView?.setEditUIListener(this)
        return reset
    }

    /**
     * Reads <rootPath>/compose.json, decrypting when decryt is set. A missing config or file gives
     * null; a parse failure prints its stack trace and gives null.
     */
    internal fun readComposeBean(rootPath: String, decryt: Boolean): ComposeBean? {
        val config = config ?: return null
        val result = TextFileUtils.readText(config.context, "$rootPath/compose.json", decryt) ?: return null
        var composeBean: ComposeBean? = null
        try {
            composeBean = Gson().fromJson(result, ComposeBean::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return composeBean
    }

    /**
     * Reads <rootPath>/layout.json. The type adapters are registered because the layout's IRef,
     * IAction, ITextInfo and IProperty fields are interfaces, which Gson cannot build by itself.
     * Unreadable text or a parse failure gives null.
     */
    internal fun readLayout(rootPath: String, decryt: Boolean): Layout? {
        val config = config ?: return null
        val result = TextFileUtils.readText(config.context, "$rootPath/layout.json", decryt)
        var composeBean: Layout? = null
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(IRef::class.java, RefTypeAdapter())
        gsonBuilder.registerTypeAdapter(IAction::class.java, ActionTypeAdapter())
        gsonBuilder.registerTypeAdapter(ITextInfo::class.java, TextInfoTypeAdapter())
        gsonBuilder.registerTypeAdapter(IProperty::class.java, PropertyTypeAdapter())
        var gson = gsonBuilder.create()
        try {
            composeBean = gson.fromJson(result, Layout::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return composeBean
    }

    /**
     * Builds the bitmap of a FLOAT layer. A saved thumb.png under the layer's folder is preferred;
     * otherwise it uses the cell's own bitmap, merged with a FLOAT cell linked by a transition
     * ref. The result is a fresh bitmap the caller owns, or null when the cell has no bitmap. Both
     * !! throw if the root view or cell is missing.
     */
    private fun buildLayerBitmap(layerId: String): Bitmap? {
        val cellView = rootView!!.findCellView(layerId)!!
        val bitmapPath = config!!.rootPath + "/" + cellView.layer.path + "/thumb.png"
        if (!File(bitmapPath).exists()) {
            val baseBitmap = cellView.p2Bitmap ?: return null
            var bitmap: Bitmap? = null
            for (ref in cellView.layer.refs) {
                // Only transition refs that resolve to a FLOAT cell with a bitmap are merged; if
                // several match, the last one wins.
                if (ref.type == RefType.REF_TRANSITION.string) {
                    val stickerCell = this.rootView?.findCellView(ref.id)
                    if (stickerCell != null && stickerCell.viewType == CellTypeEnum.FLOAT.viewType) {
                        val floatBitmap = stickerCell.p2Bitmap
                        if (floatBitmap != null) {
                            val base = baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            // The cell with the smaller numeric layer id goes first into
                            // mergeStrokeBitmap. For cell '3' and sticker '5' the call is
                            // merge(base, sticker); for '7' and '5' it is merge(sticker, base).
                            // Both ids must be integers for toInt.
                            val floatCopy = floatBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            // 合成
                            bitmap = if (cellView.layerId.toInt() < stickerCell.layerId.toInt()) {
                                this.mergeStrokeBitmap(base, floatCopy).copy(Bitmap.Config.ARGB_8888, true)
                            } else {
                                this.mergeStrokeBitmap(floatCopy, base).copy(Bitmap.Config.ARGB_8888, true)
                            }
                            // The working copies are released once the merged copy exists.
                            SizedBitmapLoader.recycleBitmaps(base, floatCopy)
                        }
                    }
                }
            }
            // Without a merge a copy is returned, so the cell's own bitmap is not handed out.
            return bitmap ?: baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            Log.d(logTag, "读取Float层缩略图：$bitmapPath")
            return SizedBitmapLoader.decodeBitmapThumbnail(
                cellView.context.applicationContext,
                bitmapPath,
                true
            )
        }
    }

    /**
     * Layer data for a BG cell. Only non-replaceable BG cells get a refId, taken from the last
     * 'image' ref; a null id becomes ''.
     */
    private fun buildBgLayerImageData(result: String): ILayerImageData {
        val cellView = rootView!!.findCellView(result)!!

        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        // Only 'media' layers are replaceable.
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        if (!layerImgData.isCanReplace) {
            if (cellView.viewType == CellTypeEnum.BG.viewType) {
                cellView.layer.refs.forEach {
                    if (it.type == "image") {
                        layerImgData.refId = it.id ?: ""
                    }
                }

            }
        }

        return layerImgData

    }

    /**
     * Same as the BG builder, except that the refId is filled only for COPY cells.
     */
    private fun buildCopyLayerImageData(result: String): ILayerImageData {
        val cellView = rootView!!.findCellView(result)!!
        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        if (!layerImgData.isCanReplace) {
            if (cellView.viewType == CellTypeEnum.COPY.viewType) {
                cellView.layer.refs.forEach {
                    if (it.type == "image") {
                        layerImgData.refId = it.id ?: ""
                    }
                }

            }
        }
        return layerImgData
    }

    /**
     * Layer data whose refId is the layer id of the last ref that resolves to a FLOAT cell; refs
     * to other cell types are ignored.
     */
    private fun buildLayerImageDataWithRef(cellView: IStaticCellView): ILayerImageData {
        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        cellView.layer.refs.forEach {
            val cell = this.rootView?.findCellView(it.id)
            if (cell != null && cell.viewType == CellTypeEnum.FLOAT.viewType) {
                layerImgData.refId = cell.layerId
            }
        }
        return layerImgData
    }

    /**
     * Layer data with no ref: only id, replaceability, timing and cell type.
     */
    private fun buildBasicLayerImageData(cellView: IStaticCellView): ILayerImageData {
        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        return layerImgData
    }

    /**
     * Splits layer ids around the first editable media layer. Ids seen before it go to
     * layerIdListWithoutVideo, and later non-media ids go to layerListWithVideo. For example,
     * [text A, editable media B, text C] puts A in the first list, C in the second and B in
     * neither.
     */
    private fun classifyLayers(layers: List<ILayer>) {
        // Only totalLayers restarts at 0; videoCount and actionCount keep adding across calls.
        totalLayers = 0
        for (i in layers.indices) {
            totalLayers++
            // 视频数量
            if (layers[i].editable == 1 && layers[i].type == "media") {
                videoCount++
            } else {
                // Non-video layers are counted when they have refs.
                val actions = layers[i].refs
                if (!actions.isNullOrEmpty()) {
                    actionCount++
                }
            }
            // 记录没有视频的id
            if (videoCount < 1) {
                // videoCount is read after this layer was counted, so the editable media layer
                // itself lands in neither list.
                layerIdListWithoutVideo.add(layers[i].id)
            } else {
                if (layers[i].type != "media") {
                    layerListWithVideo.add(layers[i].id)
                }
            }
        }
    }

    // Loads every font used by the text layers and AE_FT entries, then calls complete once all are available.
    private fun initFontType(layout: Layout, complete: (() -> Unit)?) {
        // count = text, dyText and textEdit layers plus AE_FT entries. Each font found or
        // downloaded subtracts one, and complete runs when the count reaches 0. When every font is
        // already installed, complete runs inside this call.
        var count = 0
        for (layer in layout.layers) {
            if (layer.type == "text" || layer.type == "dyText" || layer.type == "textEdit") {
                count++
            }
        }
        if (layout.AE_FT?.isNotEmpty() == true) {
            count += layout.AE_FT!!.size
        }
        // No fonts are needed, so complete runs at once.
        if (count == 0) {
            complete?.invoke()
            Logger2.log("count", "sync:finishBlock")
            return
        }
        for (layer in layout.layers) {
            if (layer.type == "text" || layer.type == "dyText" || layer.type == "textEdit") {
                // text and dyText layers name their font in text_info, textEdit layers in
                // property; the !! throws if that part is missing.
                val typeface = if (layer.type == "text" || layer.type == "dyText") {
                    layer.text_info!!.font_name
                } else if (layer.type == "textEdit") {
                    layer.property!!.typeface
                } else {
                    ""
                }
                val fontInfo = FontHelper.findFont(context!!, typeface)
                if (fontInfo == null) {
                    // Font downloads are tagged with the layer's task uid; the AE_FT downloads
                    // below use the entry's index instead.
                    val taskUid = ComponentFactory.instance.melleZaComponent?.getTaskUid(layer.id)
                    downloadResource(this, taskUid, ResType.FONT, typeface) {
                        count--
                        if (count == 0) {
                            complete?.invoke()
                            Logger2.log("count", "sync:finishBlock")
                        }
                    }
                } else {
                    count--
                    if (count == 0) {
                        complete?.invoke()
                        Logger2.log("count", "sync:finishBlock")
                    }
                }
            }
        }
        layout.AE_FT?.forEach {

            val fonts = it.typeface.toString()
            val fontInfo = FontHelper.findFont(this.context!!, fonts)
            if (fontInfo == null) {
                downloadResource(this,
                    ComponentFactory.instance.melleZaComponent?.getTaskUid(it.index.toString()),
                    ResType.FONT, fonts
                ) {
                    count--
                    if (count == 0) {
                        complete?.invoke()
                        Logger2.log("count", "sync:finishBlock")
                    }
                }
            } else {
                count--
                if (count == 0) {
                    complete?.invoke()
                    Logger2.log("count", "sync:finishBlock")
                }
            }
        }
    }

    fun setEditEnable(editable: Boolean) {
        editEnabled = editable
    }

    /**
     * Saves the layer's bitmap as the engine image, with any live stroke drawn on top, and records
     * its path on the cell and in the layer's edit param. Does nothing without a config.
     */
    fun saveEngineBmp(p2Bmp: Bitmap, cellView: IStaticCellView, strokeBitmap: Bitmap?) {
        if (getMelleZaConfig() == null) {
            return
        }
        val dir = workDir
        val param = getParamManager().getParam(cellView.layerId)
        val layerId = cellView.layerId
        var enginePath = param.enginePath
        LogUtils.d("edit_param", "start save layer:" + layerId + " " + cellView.viewType + "`s engine bmp")
        LogUtils.d("edit_param", "current enginePath path = $enginePath")
        // A path is made once and then reused; for example, layer '4' gets
        // <workDir>engine_thumb_4_<millis>.png.
        if (enginePath.isEmpty()) {
            enginePath = dir + "engine_thumb_" + layerId + "_" + System.currentTimeMillis() + ".png"
            LogUtils.d("edit_param", "layer " + layerId + " " + cellView.viewType + "`s engine bmp path: " + enginePath)
        }
        // the stroke, when present, is drawn over the P2 bitmap before saving
        val bitmap = if (strokeBitmap != null && !strokeBitmap.isRecycled) {
            mergeStrokeBitmap(p2Bmp, strokeBitmap)
        } else {
            p2Bmp
        }
        saveBitmapToLocal(bitmap, enginePath.replace("//", "/"))
        cellView.engineImgPath = enginePath
        param.enginePath = enginePath
        LogUtils.d("edit_param", "finish save layer:" + layerId + " " + cellView.viewType + "`s engine bmp")
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun setEditCallback(callback: IMelleZaCallback?) {
        this.callback = callback
    }

    /**
     * Deletes a layer together with its COPY and BG image layers: each one's cell goes through
     * onDelete and its edit params are dropped. A missing cell still has its params removed.
     */
    fun deleteLayer(layerId: String) {
        val cellView = getCellViewViaLayerId(layerId)
        if (cellView != null) {
            // copy and background layers belong to this cell and are deleted with it
            for (view in cellView.imgTypeLayerViews) {
                val layerView = getCellViewViaLayerId(view.layerId)
                // Image layers that are neither COPY nor BG stay, as does any id that no longer
                // has a cell.
                if (layerView == null || layerView.viewType != CellTypeEnum.COPY.viewType
                    && layerView.viewType != CellTypeEnum.BG.viewType
                ) {
                    continue
                }
                layerView.onDelete()
                getParamManager().removeLayerEditParam(view.layerId)
            }
        }
        cellView?.onDelete()
        getParamManager().removeLayerEditParam(layerId)
    }

    /**
     * Replaces the root view without releasing the old one; releaseView is the path that releases.
     */
    fun setRootView(rootView: StaticModelRootView?) {
        this.rootView = rootView
    }

    fun setActionIndex(index: Int) {
        actionIndex = index
    }

    /**
     * Ready means edits are enabled (see editEnabled).
     */
    override fun isReady(): Boolean = editEnabled

    /**
     * Key used for task uids: templateId + layerId, so 'tpl7' and '2' give 'tpl72'. Without a
     * config it is just the layer id.
     */
    fun getTemplateLayerKey(layerId: String): String {
        if (getMelleZaConfig() == null) {
            return layerId
        }
        val config = getMelleZaConfig()
        return config!!.templateId + layerId
    }

    /**
     * Puts a new source bitmap into every BG image layer of a cell. Each BG layer gets it as p2_1
     * and then either re-runs its stored edit through keepBmpEdit, or shows the bitmap and writes
     * it to disk on IO. Returns at once when there are no image layers or no config, or when the
     * source is recycled.
     */
    fun syncBgLayerP2(cellView: IStaticCellView, p2_1Bitmap: Bitmap, isNeedIOResult: Boolean) {
        val imgTypeLayerViews = cellView.imgTypeLayerViews
        if (imgTypeLayerViews.isNullOrEmpty() || getMelleZaConfig() == null || p2_1Bitmap.isRecycled) {
            return
        }
        // One mutable copy is made and shared by every BG layer handled below.
        val bitmap = p2_1Bitmap.copy(Bitmap.Config.ARGB_8888, true)
        for (index in imgTypeLayerViews.indices) {
            val view = imgTypeLayerViews[index]
            val layerId = view.layerId
            if (view.viewType == CellTypeEnum.BG.viewType) {
                val param = getParamManager().getParam(layerId)
                var p2_1Path = param.p2_1Path
                val dir = workDir
                // Stories always get a new file. Templates reuse an existing path and create one
                // only when none is set. The name is thumb_valid_p2_1_ followed by the current
                // millis plus 10.
                if (getMelleZaConfig() != null && getMelleZaConfig()!!.isFromMyStory) {
                    // a story always gets a fresh path
                    val path = dir + "thumb_valid_p2_1_" + (System.currentTimeMillis() + 10) + ".png"
                    p2_1Path = path
                    param.p2_1Path = path
                } else if (p2_1Path.isEmpty()) {
                    val path = dir + "thumb_valid_p2_1_" + (System.currentTimeMillis() + 10) + ".png"
                    p2_1Path = path
                    param.p2_1Path = path
                }
                param.p2_1 = bitmap
                // A layer with a stored bitmap edit re-runs that edit on the new input instead of
                // showing the raw bitmap.
                if (getParamManager().hasBmpEdit(layerId)) {
                    keepBmpEdit(layerId)
                } else {
                    view.p2Bitmap = bitmap
                    if (getMelleZaConfig() == null) {
                        return
                    }
                    // Both branches write the file on IO; the first one also stores the path again
                    // once the write has finished.
                    if (isNeedIOResult) {
                        uiScope.launch {
                            withContext(Dispatchers.IO) {
                                saveBitmap(bitmap, p2_1Path)
                            }
                            param.p2_1Path = p2_1Path
                        }
                    } else {
                        uiScope.launch {
                            withContext(Dispatchers.IO) {
                                saveBitmap(bitmap, p2_1Path)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getParamManager(): EditParamManager = editParamManager

    /**
     * Makes a new task uid for the layer. Entries whose key does not start with the current
     * templateId are dropped first; then templateId + layerId + millis is stored under
     * getTemplateLayerKey. Any edit callback still holding the old uid fails the comparison and
     * stops. A config is required: the !! below throws without one.
     */
    fun generateTaskUid(layerId: String): String? {
        // drop task uids that belong to other templates
        val iterator = taskUidMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (getMelleZaConfig() != null) {
                val key = entry.key
                val config = getMelleZaConfig()
                if (!key.startsWith(config!!.templateId)) {
                    iterator.remove()
                }
            }
        }
        val map = taskUidMap
        val key = getTemplateLayerKey(layerId)
        val config = getMelleZaConfig()
        // For example, template 'tpl7' and layer '2' at millis M store 'tpl72M' under 'tpl72'.
        map[key] = "${config!!.templateId}$layerId${System.currentTimeMillis()}"
        LogUtils.d("task_tag", "generateTaskUid:" + taskUidMap[getTemplateLayerKey(layerId)])
        return taskUidMap[getTemplateLayerKey(layerId)]
    }

    fun getLayerIndexMap(): MutableMap<String, Int> {
        return layerIndexMap
    }

    override fun getTextConfigMap(): MutableMap<String, IDynamicTextConfig> {
        return textConfigMap
    }

    fun getDynamicTextConfigs(): List<IDynamicTextConfig>? {
        return dynamicTextConfigs
    }

    fun getActionFlags(): ConcurrentHashMap<String, Boolean> {
        return actionFlags
    }

    /**
     * Category 100 turns on the release of other layers' bitmaps in releaseAllStaticCellView and
     * updateSelectedLayer.
     */
    fun isCategory100(): Boolean {
        return getMelleZaConfig() != null && getMelleZaConfig()!!.tCategory == 100
    }

    fun getActionResultsMap(): MutableMap<String, MutableList<ActionResult>> {
        return actionResults
    }

    /**
     * The range is inclusive: 80 and 89 both count.
     */
    fun isCategory80To89(): Boolean {
        return getMelleZaConfig() != null && getMelleZaConfig()!!.tCategory in 80..89
    }

    fun getActionTypes(): MutableList<ActionType> {
        return actionTypes
    }

    fun resolveResultCallback() = autoProcessBlock

    /**
     * For each split-color, multi-exposure or filter action of the cell, resets the shared effect
     * component (pause, destroy, clear) and binds it to a 1×1 frame. Other action types are
     * skipped; a cell without actions does nothing.
     */
    fun releaseEffectComponents(cellView: IStaticCellView) {
        val actions = cellView.layer.actions
        if (actions != null) {
            for (action in actions) {
                val type = action.type
                val splitColors = ActionType.SPLITCOLORS
                if (type != splitColors.type
                    && action.type != ActionType.MULTIEXP.type
                    && action.type != ActionType.FILTER.type
                    && action.type != ActionType.FILTER_BUILT_IN.type
                ) {
                    continue
                }
                val view = cellView as StaticModelCellView
                val onePixelFrame: FrameLayout
                // A cell without a grandparent uses the config's onePixelFrame, and both !! throw
                // if it is absent. Otherwise a new 1×1 FrameLayout is added to the cell for each
                // matching action.
                if (view.parent.parent == null) {
                    onePixelFrame = getMelleZaConfig()!!.onePixelFrame!!
                } else {
                    onePixelFrame = FrameLayout(cellView.context)
                    val params = ViewGroup.LayoutParams(1, 1)
                    onePixelFrame.layoutParams = params
                    view.addView(onePixelFrame, params)
                }
                if (action.type == ActionType.MULTIEXP.type) {
                    val component = ComponentFactory.instance.multiExpComponent
                    component?.onPause()
                    component?.onDestory()
                    component?.clearRes()
                    component?.setEffectConfig(onePixelFrame, true, null)
                    continue
                }
                // Only split colors passes this test; filter types fall through to the filter
                // component below.
                if (action.type != ActionType.FILTER.type && action.type != ActionType.FILTER_BUILT_IN.type) {
                    if (action.type == splitColors.type) {
                        val component = ComponentFactory.instance.splitColorsComponent
                        component?.onPause()
                        component?.onDestory()
                        component?.clearRes()
                        component?.setEffectConfig(onePixelFrame, true, null)
                    }
                    continue
                }
                val component = ComponentFactory.instance.filterComponent
                component?.onPause()
                component?.onDestory()
                component?.clearRes()
                component?.setEffectConfig(onePixelFrame, true)
            }
        }
    }

    override fun getLayerCount(): Int = layerCount

    fun getLayerCount2(): Int {
        return layerCount2
    }

    fun getExecutorService(): ExecutorService {
        return executor
    }

    override fun getContext() = context

    fun resolveCoroutineDispatcher() = coroutineDispatcher

    /**
     * Wrappers like this one call the default body of a single interface. onResult receives a task
     * uid, which callers compare with getTaskUid.
     */
    fun runBlurEdit(
        uid: String?,
        context: Context,
        layerId: String,
        srcBitmap: Bitmap,
        blurType: FaceSegmentView.BokehType,
        strength: Int,
        withIO: Boolean,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<BlurEditInterface>.startBlurEdit(uid, context, layerId, srcBitmap, blurType, strength, withIO, onResult)
    }

    override fun mergeStrokeBitmap(srcBitmap: Bitmap, bMap: Bitmap): Bitmap {
        return super<StrokeEditInterface>.mergeStrokeBitmap(srcBitmap, bMap)
    }

    override fun getCutoutParam(layerId: String): ICutoutEditParam? {
        return super<CutoutEditInterface>.getCutoutParam(layerId)
    }

    fun runBokehEdit(
        uid: String?,
        context: Context,
        layerId: String,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        bokehType: FaceSegmentView.BokehType,
        strength: Float,
        withIO: Boolean,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<BokehEditInterface>.applyBokeh(
            uid, context, layerId, srcBitmap, maskBitmap, bokehType, strength, withIO, onResult
        )
    }

    override fun resetStrokeEdit() {
        super<StrokeEditInterface>.resetStrokeEdit()
    }

    override fun getCutoutEditParam2(layerId: String): ICutoutEditParam? {
        return super<CutoutEditInterface>.getCutoutEditParam2(layerId)
    }

    fun runFilterEdit(
        uid: String?,
        layerId: String,
        filterPath: String,
        strength: Float,
        parent: ViewGroup,
        useOriginal: Boolean,
        context: Context,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        withIO: Boolean,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<FilterEditInterface>.doLayerFilter(
            uid, layerId, filterPath, strength, parent, useOriginal, context, srcBitmap, maskBitmap, withIO, onResult
        )
    }

    override fun convertBitmapToPath(surfaceBitmap: Bitmap): String {
        return super<StrokeEditInterface>.convertBitmapToPath(surfaceBitmap)
    }

    override fun getDoubleExposureParam(layerId: String): IDoubleExposureParam? {
        return super<DoubleExposEditInterface>.getDoubleExposureParam(layerId)
    }

    override fun runSplitColorEdit(
        uid: String?,
        context: Context,
        parent: ViewGroup,
        layerId: String,
        param: SplitColorEditParam,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<SplitColorEditInterface>.runSplitColorEdit(
            uid, context, parent, layerId, param, srcBitmap, maskBitmap, onResult
        )
    }

    override fun saveSplitColorResult(
        layerId: String,
        param: SplitColorEditParam,
        bitmap: Bitmap,
        withIO: Boolean,
        finishBlock: () -> Unit
    ) {
        super<SplitColorEditInterface>.saveSplitColorResult(layerId, param, bitmap, withIO, finishBlock)
    }

    /**
     * A null id is ignored; otherwise the callback is asked to add an image to that empty cell.
     */
    override fun clickEmptyCell(layerId: String?) {
        if (layerId != null) {
            getMelleZaCallback()?.clickEmptyCellToAddImg(layerId)
        }
    }

    fun getOnFinish(): (() -> Unit)? {
        return onFinish
    }

    fun runStrokeEdit(
        uid: String?,
        layerId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWidth: Float,
        strokeScale: Float?,
        strokeOffset: Float?,
        strokeColor: String?,
        maskPath: String,
        srcBitmap: Bitmap,
        context: Context,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<StrokeEditInterface>.applyStroke(
            uid, layerId, strokeType, strokeRes, strokeWidth, strokeScale, strokeOffset,
            strokeColor, maskPath, srcBitmap, context, onResult
        )
    }

    /**
     * Adds a dynamic text layer under a fresh id from the root view and reports that id once
     * updateTextLayout finishes. Empty text, no config or no root view reports '-1' instead.
     */
    override fun addDyTextLayer(
        isNewLayer: Boolean,
        dyConfig: IDynamicTextConfig,
        finishBlock: ((String) -> Unit)?
    ) {
        // The effect name is the last path segment, so 'effects/neon.zip' gives 'neon.zip'; it is
        // null when there is no effect path.
        val effectName = dyConfig.effectPath?.substringAfterLast("/")
        if (!dyConfig.text.isNullOrEmpty() && getMelleZaConfig() != null && getRootView() != null) {
            val view = getRootView()!!
            val viewId = view.generateLayerId()
            updateTextLayout(isNewLayer, viewId, effectName, layout, dyConfig) {
                finishBlock?.invoke(viewId)
            }
            return
        }
        finishBlock?.invoke("-1")
    }

    /**
     * Runs checkAutoActions on a new IO scope rather than on getUiScope's, so clearSource's
     * job.cancel does not stop it.
     */
    override fun autoProcessEffect(finishBlock: ((Boolean) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            this@MelleZaComponent.checkAutoActions(finishBlock)
        }
    }

    override fun getRootView(): StaticModelRootView? {
        return rootView
    }

    override fun updateBokehLayer(
        layerId: String,
        bokehType: FaceSegmentView.BokehType,
        intensity: Float,
        segmentBitmap: Bitmap?
    ) {
        super<BokehEditInterface>.updateBokehLayer(layerId, bokehType, intensity, segmentBitmap)
    }

    fun getEditTouchView(): EditTouchView? {
        return touchView
    }

    fun runDoubleExposureEdit(
        uid: String?,
        context: Context,
        parent: ViewGroup,
        layerId: String,
        materialPath: String,
        strength: Float,
        srcBitmap: Bitmap,
        matrixValues: FloatArray,
        withIO: Boolean,
        onResult: (taskUid: String?) -> Unit
    ) {
        super<DoubleExposEditInterface>.applyDoubleExposure(
            uid, context, parent, layerId, materialPath, strength, srcBitmap, matrixValues, withIO, onResult
        )
    }

    /**
     * Background replacement. An empty path with no kept background skips straight to the next
     * action. Otherwise the background is scaled to p2's size and handed, with p2, to
     * applyBgEditWithCallback. A stale task uid recycles both bitmaps and stops without an error
     * notice.
     */
    override fun bgEdit(layId: String, bgPath: String, withIO: Boolean) {
        val param = getParamManager().getParam(layId)
        if (bgPath.isEmpty() && param.bgBmp == null) {
            Logger2.info("edit_param", "bgPath is null,start to next Action")
            // Passing null as the next action moves the chain on without a BG result.
            dispatchParamEdit(layId, null)
        } else {
            Logger2.info("edit_param", "Ready to do BG")
            param.bgPath = bgPath
            val cellView = getCellViewViaLayerId(layId)
            // A missing cell or a missing p2 ends the chain with an error notice.
            if (cellView == null) {
                notifyEditError(ActionType.BG, MelleZaError.LAYER_ID_ERROR)
                return
            }
            val p2 = param.p2
            if (p2 == null || p2.isRecycled) {
                notifyEditError(ActionType.BG, MelleZaError.SOURCE_BMP_NULL)
                return
            }
            // an empty path means the background bitmap kept in the param is reused
            val bgBmp = if (bgPath.isEmpty()) {
                param.bgBmp
            } else {
                BitmapLoader.loadBitmap(cellView.context, bgPath)
            }
            if (!SizedBitmapLoader.isValid(bgBmp)) {
                Logger2.info("edit_param", "bgBitmap is not valid,start to next Action")
                dispatchParamEdit(layId, null)
                return
            }
            // Scaled to exactly p2's size; for example, a 1080×1920 background for a 720×1280 p2
            // becomes 720×1280.
            val inputBitmap = BitmapScaler.scale(bgBmp!!, p2.width, p2.height)
            BgEditParam(inputBitmap, cellView.context, getTaskUid(layId), layId).segmentBitmap = p2
            // A background that fails to load or scale is skipped like an empty one rather than
            // reported as an error.
            if (!SizedBitmapLoader.isValid(inputBitmap)) {
                Logger2.info("edit_param", "inputBitmap is not valid,start to next Action")
                dispatchParamEdit(layId, null)
                return
            }
            applyBgEditWithCallback(getTaskUid(layId), layId, p2, inputBitmap, withIO) { uid ->
                if (uid != getTaskUid(layId)) {
                    // outdated task: release the bitmaps of this run
                    SizedBitmapLoader.recycle(p2, inputBitmap)
                    return@applyBgEditWithCallback
                }
                // The next action is the one after BG in the layer's action list; withIO picks the
                // dispatch that also writes files.
                val nextAction = getParamManager().resolveActionType(layId, ActionType.BG)
                Logger2.info("edit_param", "finish bgEdit,next Action ${nextAction?.name}")
                if (withIO) {
                    dispatchParamEdit(layId, nextAction)
                } else {
                    dispatchParamEditNoIO(layId, nextAction)
                }
            }
        }
    }

    /**
     * Blur reads its input from the layer's inputBmpPath; an empty path counts as a missing source
     * bitmap.
     */
    override fun blurEdit(
        layerId: String,
        blurType: FaceSegmentView.BokehType,
        strength: Int,
        withIO: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layerId)
        if (cellView == null) {
            notifyEditError(ActionType.BLUR, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val param = getParamManager().getParam(layerId)
        val p2 =
            if (param.inputBmpPath.isNotEmpty()) BitmapLoader.loadBitmap(
                cellView.context, param.inputBmpPath
            ) else null
        if (p2 == null) {
            notifyEditError(ActionType.BLUR, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runBlurEdit(
            getTaskUid(layerId),
            cellView.context,
            layerId,
            p2, blurType, strength, withIO
        ) { taskUid ->
            if (taskUid != getTaskUid(layerId)) {
                // A result from an older task is reported as TASK_UID_ERROR and goes no further.
                notifyEditError(ActionType.BLUR, MelleZaError.TASK_UID_ERROR)
                return@runBlurEdit
            }
            val nextAction = getParamManager().resolveActionType(layerId, ActionType.BLUR)
            Logger2.info("edit_param", "finish Blur Edit,next Action ${nextAction?.name}")
            if(withIO) {
                dispatchParamEdit(layerId, nextAction)
            } else {
                dispatchParamEditNoIO(layerId, nextAction)
            }
        }
    }

    /**
     * Bokeh works on p2_1 when it is in memory, otherwise on the saved result for the BOKEH step.
     * It also needs the layer's mask from maskPath; if any of these is missing, the result is
     * SOURCE_BMP_NULL.
     */
    override fun bokenEdit(
        layId: String,
        bokenType: FaceSegmentView.BokehType,
        strength: Float,
        withIO: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layId)
        if (cellView == null) {
            notifyEditError(ActionType.BOKEH, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val param = getParamManager().getParam(layId)
        var p2_1 = param.p2_1
        if (p2_1 == null || p2_1.isRecycled) {
            val path = getParamManager().getEditResultPath(layId, ActionType.BOKEH)
            p2_1 = BitmapLoader.loadBitmap(cellView.context, path)
        }
        if (p2_1 != null && !p2_1.isRecycled) {
            val maskBitmap = BitmapLoader.loadBitmap(cellView.context, param.maskPath)
            if (maskBitmap == null) {
                notifyEditError(ActionType.BOKEH, MelleZaError.SOURCE_BMP_NULL)
                return
            }
            runBokehEdit(
                getTaskUid(layId),
                cellView.context,
                layId,
                p2_1, maskBitmap, bokenType, strength, withIO
            ) { uid ->
                if (uid != getTaskUid(layId)) {
                    notifyEditError(ActionType.BOKEH, MelleZaError.TASK_UID_ERROR)
                    return@runBokehEdit
                }
                val nextAction = getParamManager().resolveActionType(layId, ActionType.BOKEH)
                Logger2.info("edit_param", "finish bokenEdit,next Action ${nextAction?.name}")
                if (withIO) {
                    dispatchParamEdit(layId, nextAction)
                } else {
                    dispatchParamEditNoIO(layId, nextAction)
                }
            }
            // The return keeps the trailing error notice for the case where no input bitmap was
            // found.
            return
        }
        notifyEditError(ActionType.BOKEH, MelleZaError.SOURCE_BMP_NULL)
    }

    override fun saveStrokeBitmap(bitmap: Bitmap, path: String): String {
        return super<StrokeEditInterface>.saveStrokeBitmap(bitmap, path)
    }

    fun getDyLayerIds(): List<String> {
        return dyLayerIds
    }

    fun getFilterEditParam2(layerId: String, withIO: Boolean): IFilterEditParam? {
        return super<FilterEditInterface>.getFilterEditParam(layerId, withIO)
    }

    override fun getDynamicTextConfigs2(): List<IDynamicTextConfig>? {
        return super<TextEditInterface>.getDynamicTextConfigs2()
    }

    /**
     * Cancels the layer's AIGC job under its current task uid; the cancel result is dispatched
     * with an empty action list.
     */
    override fun cancelAIGC(cellView: IStaticCellView, action: IAction) {
        cancelLayerAIGC(getTaskUid(cellView.layerId), cellView, action) { layerId, actionResult, taskUid ->
            // ignore results of outdated tasks
            if (getTaskUid(layerId) != taskUid) {
                return@cancelLayerAIGC
            }
            dispatchActionResult(cellView, ArrayList(), actionResult)
        }
    }

    /**
     * Discarding the adjustment puts the touched views back to their first transforms before the
     * touch state is cleared; saveAdjustEdit only clears.
     */
    override fun cancelAdjustEdit() {
        touchView?.apply {
            restoreInitialTransforms()
            reset()
        }
    }

    /**
     * Restores the layer's bitmap from its last saved edit state, marks the mask unchanged and
     * stores the param back.
     */
    override fun cancelBmpEdit(layerId: String, actionType: ActionType) {
        val param = getParamManager().getParam(layerId)
        if (param == null) {
            Log.d(tag, "Force finish CancelEdit for layerEditParam is null")
            return
        }
        recoverBmpFromLastEditParam(layerId)
        param.maskChanged = false
        getParamManager().putParam(layerId, param)
    }

    /**
     * Same as cancelAIGC, for face-driven jobs; a null layer id is compared as ''.
     */
    override fun cancelTencentFaceDriven(cellView: IStaticCellView, action: IAction) {
        cancelFaceDrivenTask(getTaskUid(cellView.layerId), cellView, action) { layerId, actionResult, taskUid ->
            // ignore results of outdated tasks
            if (getTaskUid(layerId ?: "") != taskUid) {
                return@cancelFaceDrivenTask
            }
            dispatchActionResult(cellView, ArrayList(), actionResult)
        }
    }

    /**
     * 图像元素素材抠图
     */
    override fun checkMask(
        layerId: String,
        masterColor: Int?,
        kSizeLevel: KSizeLevel,
        finishBlock: (FaceFusionResult2?) -> Unit
    ) {
        // A mask counts as cached when any of maskBmp, maskPath or orgmaskPath is set. Only when
        // all three are empty is the cell's input cut out again.
        val maskCache = getParamManager().getParam(layerId)
        if (maskCache.maskBmp == null && maskCache.maskPath.isEmpty() && maskCache.orgmaskPath.isEmpty()) {
            //没有抠图缓存，需要重新抠图
            val cellView = getCellViewViaLayerId(layerId) ?: kotlin.run {
                // With no cell, the mask check is finished and a CONTEXT_IS_NULL result is
                // reported.
                getParamManager().finishMaskCheck(layerId)
                finishBlock(FaceFusionResult2(null, false, CloudErrorCode.CONTEXT_IS_NULL))
                return
            }
            val inputBitmap = cellView.uerInputBmp
            if (inputBitmap != null && !inputBitmap.isRecycled) {
                // The !! throw if the cell has no element or no local source path.
                val srcId = cellView.staticElement!!.localImageSrcPath!!
                cutoutWithParam(
                    cellView.context,
                    layerId,
                    srcId,
                    inputBitmap,
                    masterColor,
                    kSizeLevel
                ) { ret2 ->
                    val editParam = getParamManager().getParam(layerId)
                    // After a new cutout, p2 and p2_1 are cleared and the params stored before the
                    // result is reported.
                    editParam.p2 = null
                    editParam.p2_1 = null
                    saveParamEdit(layerId, true)
                    finishBlock(ret2)
                }
                return
            }
            // A cell without a usable input bitmap ends the check with INPUT_BITMAP_IS_NULL.
            getParamManager().finishMaskCheck(layerId)
            getParamManager().finishMaskCheck(layerId)
            finishBlock(FaceFusionResult2(null, false, CloudErrorCode.INPUT_BITMAP_IS_NULL))
            return
        }
        //直接使用抠图缓存
        getParamManager().finishMaskCheck(layerId)
        // The in-memory mask is preferred. Otherwise it is loaded from maskPath with the component
        // context, and the !! throws without a context.
        if (maskCache.maskBmp != null) {
            finishBlock(FaceFusionResult2(maskCache.maskBmp, true, null))
        } else {
            finishBlock(
                FaceFusionResult2(
                    BitmapLoader.loadBitmap(getContext()!!, maskCache.maskPath),
                    true,
                    null
                )
            )
        }
    }

    /**
     * Detaches the root, touch and rect views. The touch and rect views are dropped so
     * initManualMelleZaView creates new ones; the root view is kept for reuse.
     */
    override fun clearAdjustSource() {
        if (getRootView()?.parent != null) {
            (getRootView()?.parent as ViewGroup).removeView(getRootView())
        }
        if (touchView?.parent != null) {
            (touchView?.parent as ViewGroup).removeView(touchView)
            touchView?.reset()
            touchView = null
        }
        if (rectView?.parent != null) {
            (rectView?.parent as ViewGroup).removeView(rectView)
            rectView = null
        }
    }

    override fun clearLayerBmpForReplace(layerId: String) {
        getParamManager().clearLayerBmpForReplace(layerId)
    }

    //清空编辑参数
    override fun clearLayerEditParam(layerId: String) {
        getParamManager().removeLayerEditParam(layerId)
    }

    //清空资源
    override fun clearResForDefaultAction() {
        for (actionType in actionTypes) {
            if (actionType != null) {
                clearActionRes(actionType)
            }
        }
    }

    //清空暴露对象
    override fun clearSource() {
        if (getRootView()?.parent != null) {
            (getRootView()?.parent as ViewGroup).removeView(getRootView())
        }
        // The group is emptied before it is detached and forgotten.
        if (onePixelGroup?.parent != null) {
            onePixelGroup?.removeAllViews()
            val parent = onePixelGroup?.parent
            (parent as ViewGroup).removeView(onePixelGroup)
            onePixelGroup = null
        }
        if (touchView?.parent != null) {
            (touchView?.parent as ViewGroup).removeView(touchView)
            touchView?.reset()
            touchView = null
        }
        if (rectView?.parent != null) {
            (rectView?.parent as ViewGroup).removeView(rectView)
            rectView = null
        }
        releaseView()
        setEditCallback(null)
        autoProcessBlock = null
        job?.cancel()
        this.config = null
        ComponentBaseConfig.viewHeight = 0
        ComponentBaseConfig.viewWidth = 0
        getParamManager().clearAll()
        paramEditCallbacks.clear()
    }

    /**
     * Reports false at once without a config; otherwise confirmTextAction decides, and its result
     * is passed on.
     */
    override fun copyTextLayerData(
        b: Boolean,
        srcPath: String,
        targetPath: String,
        finishBlock: ((Boolean) -> Unit)?
    ) {
        // config为空时直接回调失败
        if (getMelleZaConfig() == null) {
            finishBlock?.invoke(false)
            return
        }

        confirmTextAction(b, srcPath, targetPath) { finishBlock?.invoke(it) }
    }

    /**
     * Cutout runs on the cell's user input bitmap with the config's mask color. Its result always
     * continues through dispatchParamEdit, whatever autoSave is.
     */
    override fun cutOutEdit(layId: String, kSizeLevel: KSizeLevel, autoSave: Boolean) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.SEGMENT, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val inputBmp = cellView.uerInputBmp
        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.SEGMENT, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        val taskUid = getTaskUid(layId)
        cutoutFromCellView(
            taskUid,
            cellView,
            layId,
            inputBmp,
            getMelleZaConfig()?.maskColor,
            kSizeLevel,
            autoSave
        ) { threeDTaskUid, _ ->
            if (threeDTaskUid != getTaskUid(layId)) {
                Logger2.log("task_tag", "threedTaskUid:$threeDTaskUid")
                Logger2.log("task_tag", "currentTaskUid:${getTaskUid(layId)}")
                notifyEditError(
                    ActionType.SEGMENT, MelleZaError.TASK_UID_ERROR
                )
                return@cutoutFromCellView
            }
            //抠图结果后续处理
            val id = getParamManager().resolveActionType(layId, ActionType.SEGMENT)
            dispatchParamEdit(layId, id)
        }
    }

    override fun getStrokeResultPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        return super<StrokeEditInterface>.getStrokeResultPath(path, layerId, bitmap, materialDir)
    }

    /**
     * Records the filter settings, with an empty string as the fourth argument. It then shows the
     * bitmap on the cell, combined with the cell bitmap through applyMaskBitmap, and calls
     * onComplete on the same thread.
     */
    fun refreshLayerFilter(
        srcPath: String,
        layerId: String,
        progress: Float,
        bitmap: Bitmap,
        saveToFile: Boolean,
        onComplete: (() -> Unit)?
    ) {
        super<FilterEditInterface>.updateLayerFilterParam(layerId, bitmap, srcPath, "", progress, saveToFile)
        showLayerResult(layerId, bitmap)
        onComplete?.invoke()
    }

    /** The layer's cell, which the editors read its picture and subject from, follows a filter or blur result; returns the cell. */
    private fun showLayerResult(layerId: String, bitmap: Bitmap) =
        (getCellViewViaLayerId(layerId) as? StaticModelCellView)?.apply { setFilterResult(bitmap, applyMaskBitmap(this, bitmap)) }

    override fun getDynamicTextView(layerId: String): IDynamicTextView? {
        return super<TextEditInterface>.getDynamicTextView(layerId)
    }

    /**
     * Needs both a config and a root view; the text layer is then handled by queryTextLayerData
     * with a no-op callback.
     */
    override fun deleteDyText(layerId: String) {
        // config为空时不处理
        if (getMelleZaConfig() == null) {
            return
        }

        // rootView为空时不处理
        if (getRootView() == null) {
            return
        }

        queryTextLayerData(layerId) { }
    }

    /**
     * Double exposure uses p2_1 when it is in memory, otherwise the saved input of the MULTIEXP
     * step. needSave is passed on as withIO and also picks the dispatch.
     */
    override fun doubleExposureEdit(
        viewGroup: ViewGroup,
        layId: String,
        filterPath: String,
        value: Float,
        mat: FloatArray,
        needSave: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.MULTIEXP, MelleZaError.LAYER_ID_ERROR)
            return
        }
        var inputBmp =
            getParamManager().getParam(layId).p2_1
        if (inputBmp == null || inputBmp.isRecycled) {
            val inputPath = getParamManager().getActionInputPath(
                cellView.layerId, ActionType.MULTIEXP
            )
            inputBmp = BitmapLoader.loadBitmap(cellView.context, inputPath)
        }

        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.MULTIEXP, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runDoubleExposureEdit(
            getTaskUid(layId),
            cellView.context,
            viewGroup,
            layId,
            filterPath,
            value,
            inputBmp,
            mat,
            needSave
        ) { taskUid ->
            if (taskUid != getTaskUid(layId)) {
                notifyEditError(
                    ActionType.MULTIEXP, MelleZaError.TASK_UID_ERROR
                )
                return@runDoubleExposureEdit
            }
            //后续数据处理
            val id = getParamManager().resolveActionType(
                layId, ActionType.MULTIEXP
            )
            if (needSave) {
                dispatchParamEdit(layId, id)
            } else {
                dispatchParamEditNoIO(layId, id)
            }
        }
    }

    override fun getTextLayerValue(layerId: String): String? {
        return super<TextEditInterface>.getTextLayerValue(layerId)
    }

    override fun getStrokeBitmapKey(bitmap: Bitmap): String {
        return super<StrokeEditInterface>.getStrokeBitmapKey(bitmap)
    }

    /**
     * Loads the layer's input bitmap. When the param has no input path it falls back to the
     * element's localImageTargetPath, and it gives null when no path is left.
     */
    fun getLayerInputBitmap(appContext: Context, layerId: String): Bitmap? {
        var inputBmpPath = getParamManager().getParam(layerId).inputBmpPath
        //编辑参数中没有输入图路径时，使用图层素材路径
        if (inputBmpPath.isEmpty()) {
            inputBmpPath = getCellViewViaLayerId(layerId)?.staticElement?.localImageTargetPath.toString()
        }
        if (!TextUtils.isEmpty(inputBmpPath)) {
            return BitmapLoader.loadBitmap(appContext, inputBmpPath)
        }
        return null
    }

    fun applyStEdit(
        taskUid: String,
        context: Context,
        layerId: String,
        editParam: IBaseEditParam,
        bitmap: Bitmap,
        finishBlock: (String?) -> Unit
    ) {
        super<STEditInterface>.startSTEdit(taskUid, context, layerId, editParam, bitmap, finishBlock)
    }

    /**
     * Disabling first tells every param-edit callback to finish its edit. The cell then takes the
     * new enabled state, and each translation-type view is set disabled in both cases.
     */
    override fun enableLayerViaId(layerId: String, enable: Boolean) {
        if (!enable) {
            onLayerEnableChanged(layerId, enable)
        }
        val cellView = getRootView()?.findCellView(layerId) ?: return
        cellView.isEnabled = enable
        for (view in cellView.translationTypeLayerViews) {
            (view as StaticModelCellView).isEnabled = false
        }
    }

    override fun getStrokeOutputPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        return super<StrokeEditInterface>.getStrokeOutputPath(path, layerId, bitmap, materialDir)
    }

    override fun applyComposeBean(
        bean: ComposeBean,
        config: IMelleZaConfig,
        layout: Layout,
        layers: MutableList<Layer>
    ) {
        super<TextEditInterface>.applyComposeBean(bean, config, layout, layers)
    }

    fun getLayerRenderer(): AsyncActionListener? {
        return asyncActionListener
    }

    override fun setTextVisible(layerId: String, visible: Boolean) {
        super<TextEditInterface>.setTextVisible(layerId, visible)
    }

    /**
     * Filter input is p2_1 or, failing that, the bitmap at inputBmpPath. p2 goes in the mask
     * position and isRefreshOnly in the useOriginal position.
     */
    override fun filterEdit(
        layId: String,
        filterPath: String,
        strength: Float,
        onePixelGroup: ViewGroup,
        needSave: Boolean,
        isRefreshOnly: Boolean,
    ) {
        val cellView = getCellViewViaLayerId(layId) ?: kotlin.run {
            notifyEditError(ActionType.FILTER, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val sp = getParamManager().getParam(layId)
        var p2_1 = sp.p2_1
        val p2 = sp.p2
        if ((p2_1 == null || p2_1.isRecycled) && !TextUtils.isEmpty(sp.inputBmpPath)) {
            p2_1 = BitmapLoader.loadBitmap(cellView.context, sp.inputBmpPath)
        }
        if (p2_1 == null || p2_1.isRecycled) {
            notifyEditError(ActionType.FILTER, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        runFilterEdit(
            getTaskUid(layId),
            layId,
            filterPath,
            strength,
            onePixelGroup,
            isRefreshOnly,
            cellView.context,
            p2_1,
            p2,
            needSave
        ) { taskUid ->
            if (taskUid != getTaskUid(layId)) {
                notifyEditError(
                    ActionType.FILTER, MelleZaError.TASK_UID_ERROR
                )
                return@runFilterEdit
            }
            //后续数据处理
            val id = getParamManager().resolveActionType(
                layId, ActionType.FILTER
            )
            if (needSave) {
                dispatchParamEdit(layId, id)
            } else {
                dispatchParamEditNoIO(layId, id)
            }
        }
    }

    override fun getStrokeEditPath(
        path: String,
        layerId: String,
        bitmap: Bitmap,
        materialDir: String
    ): String {
        return super<StrokeEditInterface>.getStrokeEditPath(path, layerId, bitmap, materialDir)
    }

    override fun saveSegmentBitmap(bitmap: Bitmap, materialDir: String): String? {
        return super<CutoutEditInterface>.saveSegmentBitmap(bitmap, materialDir)
    }

    override fun getCellBitmap(cellView: IStaticCellView): Bitmap? {
        return super<StrokeEditInterface>.getCellBitmap(cellView)
    }

    override fun setDynamicTextConfig(configId: String, config: IDynamicTextConfig) {
        super<TextEditInterface>.setDynamicTextConfig(configId, config)
    }

    /**
     * When results are recorded for the layer, the first result whose action matches the type
     * comes back. That is null if none matches, even when the layer declares the type. When
     * nothing is recorded, the declared action of that type is returned as an unsuccessful result.
     */
    override fun getActionState(layerId: String, actionType: ActionType): ActionResult? {
        if (actionResults.containsKey(layerId)) {
            actionResults[layerId]!!.forEach {
                if (it.action.type == actionType.type) return it
            }
        } else {
            getCellViewViaLayerId(layerId)?.layer?.actions?.forEach {
                if (it.type == actionType.type) return ActionResult(false, it)
            }
        }
        return null
    }

    override fun getAeTextLayerData(): List<IAeTextLayerData> {
        return getTextLayerAeData()
    }

    override fun getAeTextLayers(): List<ILayer>? {
        return getRootView()?.aeTextLayers
    }

    /**
     * If several AE text views share the id, the last one wins.
     */
    override fun getAeTextViewByLayerId(layerId: String): IAeTextView? {
        var ret: IAeTextView? = null
        getRootView()?.aeTextViews?.forEach {
            if (it.getAeTextLayer()?.id == layerId) {
                ret = it
            }
        }
        return ret
    }

    override fun getAeTypeface(): List<ITypeface>? {
        return layout?.ae_FT
    }

    /**
     * Only editable cells count: FLOAT cells with their float ref, and FRONT cells without one.
     * Every other type, and an empty root view, give nothing.
     */
    override fun getAllEditableLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        val views = getRootView()?.modelCells?.takeIf { it.isNotEmpty() } ?: return result
        views.forEach {
            val viewType = it.viewType
            if (it.isEditable) {
                if (viewType == CellTypeEnum.FLOAT.viewType) {
                    result.add(buildLayerImageDataWithRef(it))
                } else if (viewType == CellTypeEnum.FRONT.viewType) {
                    result.add(buildBasicLayerImageData(it))
                }
            }
        }
        return result
    }

    /**
     * Lists all cells in model order, one entry per FRONT, FLOAT, COPY or BG cell; other types are
     * left out.
     */
    override fun getAllLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        val views = getRootView()?.modelCells?.takeIf { it.isNotEmpty() } ?: return result
        views.forEach {
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                result.add(buildBasicLayerImageData(it))
            } else if (it.viewType == CellTypeEnum.FLOAT.viewType) {
                result.add(buildLayerImageDataWithRef(it))
            } else if (it.viewType == CellTypeEnum.COPY.viewType) {
                result.add(buildCopyLayerImageData(it.layerId))
            } else if (it.viewType == CellTypeEnum.BG.viewType) {
                result.add(buildBgLayerImageData(it.layerId))
            }
        }
        return result
    }

    override fun getBgCellViewViaFrontLayerId(layerId: String): IStaticCellView? {
        val root = getRootView() ?: return null
        return root.findBgCellView(layerId)
    }

    override fun getBgColor(): Int {
        return bgColor
    }

    override fun getBgEditParam(layerId: String): IBgEditParam? {
        return getBgEditParam2(layerId)
    }

    override fun getBgMusicConfig(): IMusicConfig? {
        return musicConfig
    }

    override fun getBokehEditParam(layerId: String): IBokehEditParam? {
        return super<BokehEditInterface>.getBokehEditParam(layerId)
    }

    override fun getCanvasSize(): Point {
        return canvasSize
    }

    override fun getCellViewViaLayerId(layerId: String): IStaticCellView? {
        return getRootView()?.findCellView(layerId)
    }

    override fun getConfig(): IMelleZaConfig? {
        return getMelleZaConfig()
    }

    override fun getCurrentEditCellView(): IStaticCellView? {
        val root = getRootView() ?: return null
        return root.findCellView(root.currentElementId)
    }

    override fun getCurrentLayerId(): String? {
        return getRootView()?.currentElementId
    }

    fun getCurrentTaskId(): String {
        return currentTaskId
    }

    override fun getCutoutEditParam(layerId: String): ICutoutEditParam? {
        return getCutoutParam(layerId)
    }

    override fun getCutoutOrginEditParam(layerId: String): ICutoutEditParam? {
        return getCutoutEditParam2(layerId)
    }

    override fun getDoubleExposureEditParam(layerId: String): IDoubleExposureParam? {
        return getDoubleExposureParam(layerId)
    }

    override fun getDyTextViewConfigsForPreview(): List<IDynamicTextConfig> {
        return getDynamicTextConfigs2().orEmpty()
    }

    override fun getDyTextViewsViaLayerId(layerId: String): IDynamicTextView? {
        return getDynamicTextView(layerId)
    }

    override fun getDynamicTextConfig(): List<IDynamicTextConfig>? {
        return getDynamicTextConfigs()
    }

    /**
     * Captures the root view as a bitmap with unfilled COPY, BG and FRONT cells hidden, then shows
     * every unfilled cell again, whatever its type. The capture is scaled only when both sizes are
     * positive; without a root view the result is null.
     */
    override fun getEditBitmap(width: Int, height: Int): Bitmap? {
        val view = getRootView()
        if (view != null) {
            // Hide unfilled image cells while the root view is captured
            for (childAt in view.modelCells) {
                val childAt = childAt as StaticModelCellView
                if (childAt.viewType == CellTypeEnum.COPY.viewType || childAt.viewType == CellTypeEnum.BG.viewType || childAt.viewType == CellTypeEnum.FRONT.viewType) {
                    if (!childAt.isViewFilled) {
                        childAt.visibility = View.INVISIBLE
                    }
                }
            }
            val createBitmap = SizedBitmapLoader.createBitmapFromView(view)
            for (childAt in view.modelCells) {
                val childAt = childAt as StaticModelCellView
                if (!childAt.isViewFilled) {
                    childAt.visibility = View.VISIBLE
                }
            }
            return if (width > 0 && height > 0 && createBitmap != null) SizedBitmapLoader.scaleBitmap(createBitmap, width, height) else createBitmap
        }
        return null
    }

    /**
     * Ids of editable media layers; a null layer id is skipped. Throws if a cell has no element.
     */
    override fun getEditableMediaId(): MutableList<String> {
        val result = mutableListOf<String>()
        getRootView()?.modelCells?.forEach {
            if (it.staticElement!!.type == "media" && it.staticElement!!.editbale == 1) {
                result.add(it.staticElement!!.layerId ?: return@forEach)
            }
        }
        return result
    }

    /**
     * Layers the user can act on: every FRONT cell, plus FLOAT cells that either have no
     * translation layers or, if they have some, are listed in getDyLayerIds. The order follows
     * modelCells.
     */
    override fun getEnabledLayers(): List<ILayer> {
        val list = mutableListOf<ILayer>()
        val layerIds = HashSet<String>()
//        float
        getRootView()?.floatMediaCells?.forEach {
            if (!it.translationTypeLayerIds.isNullOrEmpty()) {
                if (getDyLayerIds().contains(it.layerId)) {
                    layerIds.add(it.layerId)
                }
            } else {
                layerIds.add(it.layerId)
            }

        }
        getRootView()?.modelCells?.forEach {
            val layer = it.layer
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                list.add(layer)
            } else if (it.viewType == CellTypeEnum.FLOAT.viewType && layerIds.contains(it.layerId)) {
                list.add(layer)
            }
        }
        return list
    }

    override fun getFilterEditParam(layerId: String, isNeedBmp: Boolean): IFilterEditParam? {
        return getFilterEditParam2(layerId, isNeedBmp)
    }

    /**
     * Returns the stored list itself, or a new empty list.
     */
    override fun getLayerActionsResultList(layerId: String): List<ActionResult> {
        return if (actionResults.containsKey(layerId)) {
            actionResults[layerId]!!
        } else {
            mutableListOf<ActionResult>()
        }
    }

    /**
     * True when nothing is recorded or every result succeeded; for example, [success, failure]
     * gives false.
     */
    override fun getLayerActionsState(layerId: String): Boolean {
        return actionResults[layerId]?.any { !it.success }?.not() ?: true
    }

    /**
     * FLOAT layers are merged with their float ref, FRONT layers are blended with their background
     * and stroke, and other types are copied. A positive width and height scale the result and
     * recycle the unscaled one. The caller owns what comes back.
     */
    override fun getLayerBitmap(layerId: String, width: Int, height: Int): Bitmap? {
        if (getRootView() == null) return null
        val layerView = getRootView()!!.findCellView(layerId) ?: return null
        val result = when {
            layerView.viewType == CellTypeEnum.FLOAT.viewType -> {
                buildLayerBitmap(layerId)
            }
            layerView.viewType == CellTypeEnum.FRONT.viewType -> {
                getMediaLayerBitmapWithBlend(layerId)
            }
            else -> {
                layerView.p2Bitmap?.copy(Bitmap.Config.ARGB_8888, true)
            }
        }
        return result?.let { origin ->
            if (width > 0 && height > 0) {
                val scaled = SizedBitmapLoader.scaleBitmap(origin, width, height)
                SizedBitmapLoader.recycle(origin)
                scaled
            } else {
                origin
            }
        }
    }

    /**
     * Blended layers give a copy of p2_1. Other layers merge the first image layer's bitmap with
     * this cell's bitmap, image layer first. The result is null when either bitmap or the image
     * layer is missing, and the !! throw without a root view or cell.
     */
    override fun getLayerBitmapForManualEdit(layerId: String): Bitmap? {
        val layerView = getRootView()!!.findCellView(layerId)!!
        return if (layerView.isBlend) {
            getLayerP2_1BmpViaId(layerView.layerId)?.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            val imgLayerView = layerView.imgTypeLayerViews.takeIf { it.isNotEmpty() }?.first() ?: return null
            val original = imgLayerView.p2Bitmap ?: return null
            val blur = layerView.p2Bitmap ?: return null
            mergeStrokeBitmap(original.copy(Bitmap.Config.ARGB_8888, true), blur.copy(Bitmap.Config.ARGB_8888, true))
        }
    }

    /**
     * Screen rect of the layer's front image view, sized by its scale: a 200×100 view at scale 1.5
     * gives 300×150 from its on-screen origin. A missing view gives an empty rect at 0,0.
     */
    override fun getLayerBitmapRect(layerId: String): Rect? {
        val root = getRootView() ?: return null
        val view = root.findCellView(layerId)?.frontStaticImageView
        val rect = Rect()

        val location = IntArray(2)
        view?.getLocationOnScreen(location)

        val viewWidth: Float = if (view == null) 0f else view.width * view.scaleX
        val viewHeight: Float = if (view == null) 0f else view.height * view.scaleY
        rect.set(
            location[0], location[1], location[0] + viewWidth.toInt(), location[1] + viewHeight.toInt()
        )
        return rect
    }

    /**
     * Ids containing '_ref' are left out. Layouts before version 1.9 list BG cells and later ones
     * list COPY cells; FRONT cells are always listed. Each entry goes to index 0, so the result
     * runs in the opposite order to modelCells.
     */
    override fun getLayerData(): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()

        if (getRootView() == null) return result
        // 将bg放在第一图层
        getRootView()!!.modelCells.forEach {
            if (it.layerId.contains("_ref")) {
                return@forEach
            }
            if (it.viewType == CellTypeEnum.FRONT.viewType) {
                result.add(0, buildBasicLayerImageData(it))
            } else if (getRootView()!!.layoutVersion < 1.9f) {
                if (it.viewType == CellTypeEnum.BG.viewType) {
                    result.add(0, buildBgLayerImageData(it.layerId))
                }
            } else {
                if (it.viewType == CellTypeEnum.COPY.viewType) {
                    result.add(0, buildCopyLayerImageData(it.layerId))
                }
            }
        }
        return result
    }

    /**
     * Delegates to LayerPathResolver with the component context; the !! throws if no context was
     * set.
     */
    override fun getLayerP2_1BmpViaId(layerId: String): Bitmap? {
        return LayerPathResolver.getP2_1Bitmap(this, getContext()!!, layerId).let {
            Logger2.log("edit_param", " finish get p2_1Bitmap")
            it
        }
    }

    /**
     * Maps each media cell's layer id to its view size; a repeated id keeps the last cell. The !!
     * throws without a root view.
     */
    override fun getLayerRatios(): Map<String, Point> {
        return getRootView()!!.modelCells.filter {
            it.layer.type == "media"
        }.associate {
            it.layerId to Point(it.width, it.height)
        }
    }

    /**
     * Measures the on-screen rect of the cell of the root view's current element; null without a
     * root view or current cell.
     */
    override fun getLayerScreenRect(layerId: String): Rect? {
        var root = getRootView() ?: return null
        var view = root.findCellView(root.currentElementId) ?: return null
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height
        return Rect(left, top, right, bottom)
    }

    /**
     * Throws while no layout is loaded.
     */
    override fun getLayers(): List<ILayer> {
        return layout!!.layers
    }

    override fun getLayoutRatios(
        context: Context,
        layoutPath: String,
        isLayoutEdit: Boolean,
        finishBlock: (List<LayerRatiosSize>) -> Unit
    ) {
        GlobalScope.launch {
            getLayoutRatios(context, layoutPath, isLayoutEdit, finishBlock)
        }
    }

    override fun getOnePixelGroup(): ViewGroup? {
        return onePixelGroup
    }

    override fun getUiScope(): CoroutineScope {
        return scope
    }

    override fun getMediaImageCount(): Int {
        val mediaLayers = mutableListOf<ILayerModel>()
        val staticModelRootView = getRootView()
        staticModelRootView?.getModelCells()?.forEach {
            if (it.staticElement!!.editbale == 1 && it.layer.type == "media") {
                mediaLayers.add(LayerModel(it.layerId))
            }
        }
        return mediaLayers.size
    }

    /**
     * Editable media layers with their source and target paths and an immutable copy of the front
     * bitmap. The !! throw if a cell lacks an element, layer id or front bitmap.
     */
    override fun getMediaImageLayers(): List<ILayerModel> {
        val result = mutableListOf<ILayerModel>()
        val staticModelRootView = getRootView()
        staticModelRootView?.getModelCells()?.forEach {
            with(it.staticElement!!) {
                if (editbale == 1 && it.layer.type == "media") {
                    val layerModel = LayerModel(layerId!!)
                    layerModel.layerSrcPath = localImageSrcPath
                    layerModel.layerPath = localImageTargetPath
                    layerModel.thumbBitmap = it.frontBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
                    result.add(layerModel)
                }
            }
        }
        return result
    }

    override fun getMelleZaView(): View? {
        return getRootView()
    }

    override fun getStickerConfig(): List<IStickerConfig>? {
        return stickerConfigs?.filterNotNull()
    }

    /**
     * The FRONT layer itself comes first, then its FLOAT translation layers; a non-FRONT or
     * missing layer gives an empty list.
     */
    override fun getTargetMediaLayerData(layerId: String): List<ILayerImageData> {
        val result = mutableListOf<ILayerImageData>()
        val mediaLayers = getRootView()?.getModelCells() ?: return result
        if (mediaLayers.isEmpty()) return result
        val targetMediaLayer = getRootView()?.findCellView(layerId) ?: return result
        if (targetMediaLayer.viewType != CellTypeEnum.FRONT.viewType) {
            return result
        }
        result.add(buildBasicLayerImageData(targetMediaLayer))
        //查找前景图关联的参考图片
        val translationLayers = targetMediaLayer.translationTypeLayerIds
        for (translationLayerId in translationLayers) {
            val translationLayerView = getRootView()?.findCellView(translationLayerId)
            if (translationLayerView != null && translationLayerView.viewType == CellTypeEnum.FLOAT.viewType) {
                val data = buildLayerImageDataWithRef(translationLayerView)
                //排除重复的参考图
                if (data.referenceId == "" || result.none { it.id == data.referenceId }) {
                    result.add(data)
                }
            }
        }
        return result
    }

    /**
     * Shows only the cell with excludeLayerId and hides every other cell.
     */
    override fun hideLayers(excludeLayerId: String) {
        getRootView() ?: return
        getRootView()!!.getModelCells().forEach {
            val cellView = it as StaticModelCellView
            if (it.layerId == excludeLayerId) {
                cellView.visibility = View.VISIBLE
            } else {
                cellView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Shows the layer plus its image and translation layers; COPY cells stay hidden even when they
     * are linked.
     */
    override fun hideLayersExcludeRefLayers(excludeLayerId: String) {
        val targetMediaLayer = getRootView()?.findCellView(excludeLayerId) ?: return
        val refLayerList = mutableListOf<String?>()
        refLayerList.addAll(targetMediaLayer.imgTypeLayerIds)
        refLayerList.addAll(targetMediaLayer.translationTypeLayerIds)
        getRootView()!!.getModelCells().forEach {
            val cellView = it as StaticModelCellView
            if (it.viewType == CellTypeEnum.COPY.viewType ||
                (!refLayerList.contains(it.layerId) && it.layerId != excludeLayerId)
            ) {
                cellView.visibility = View.INVISIBLE
            } else {
                cellView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides one cell; a missing cell or root view changes nothing.
     */
    override fun hideTargetLayer(layerId: String) {
        getRootView() ?: return
        val targetLayer = getCellViewViaLayerId(layerId)
        targetLayer?.let {
            (targetLayer as StaticModelCellView).visibility = View.INVISIBLE
        }
    }

    /**
     * Only FRONT layers can report unsupported features. For example, an unblended layer with a
     * COPY translation layer and no BG gives BACKGROUND, BLUR, CARTOON3D, GENDERCHANGE and
     * AGECHANGE.
     */
    override fun getTemplateUnsupportedFeature(layerId: String): List<EnumComponentType> {
        val targetLayer = getRootView()?.findCellView(layerId) ?: return listOf()
        var withBg = false
        var withRmWatermark = false
        val result = mutableListOf<EnumComponentType>()
        if (targetLayer.viewType == CellTypeEnum.FRONT.viewType) {
            targetLayer.translationTypeLayerViews.forEach {
                if (it.viewType == CellTypeEnum.BG.viewType) {
                    withBg = true
                }
                if (it.viewType == CellTypeEnum.COPY.viewType) {
                    withRmWatermark = true
                }
            }
            //未混合且无背景层的图层不支持背景替换和背景虚化
            if (!targetLayer.isBlend && !withBg) {
                result.add(EnumComponentType.BACKGROUND)
                result.add(EnumComponentType.BLUR)
            }
            if (withBg || withRmWatermark) {
                //含背景层或复制层时不支持3D卡通、性别及年龄转换
                result.add(EnumComponentType.CARTOON3D)
                result.add(EnumComponentType.GENDERCHANGE)
                result.add(EnumComponentType.AGECHANGE)
            }
        }
        return result
    }

    override fun getTextLayerData(): List<IDyTextLayerData> {
        return getTextLayerDyData()
    }

    /**
     * True while the touch overlay has an active adjustment; false when there is no overlay.
     */
    override fun isAdjustChanged(): Boolean {
        return touchView?.isTouchActive() ?: false
    }

    /**
     * Tests membership in layerIds.
     */
    override fun isBelowMediaLayer(layerId: String): Boolean {
        return layerIds.contains(layerId)
    }

    override fun isAboveMediaLayer(layerId: String): Boolean {
        return getDyLayerIds().contains(layerId)
    }

    override fun getMyStoryConfig(): IStoryConfig {
        return buildStoryConfig()
    }

    override fun getMelleZaStoryConfig(): IStoryConfig {
        return buildMelleZaStoryConfig()
    }

    override fun getModelDuration(): Long {
        return lastUpdateTime
    }

    /**
     * Blended layers give a copy of their bitmap. Otherwise the first image layer's bitmap is the
     * background, dropped when its size differs from the front (for example 1080×1920 against
     * 720×1280), and p2_1 is the stroke. They are merged in the order background, stroke, front,
     * and every copy not returned is recycled.
     */
    override fun getMediaLayerBitmapWithBlend(layerId: String): Bitmap? {
        var finalBitmap: Bitmap?
        val targetLayer: StaticModelCellView = getRootView()?.findCellView(layerId) ?: return null
        val layerP2Bitmap =
            targetLayer.p2Bitmap?.copy(Bitmap.Config.ARGB_8888, true)
        if (targetLayer.isBlend) {
            finalBitmap = layerP2Bitmap
        } else {
            //查找背景图层
            val imgTypeList = targetLayer.imgTypeLayerIds
            val bgBitmap: Bitmap? = if (!imgTypeList.isNullOrEmpty()) {
                val bgLayerId = imgTypeList.first()
                val bgLayerView = getRootView()?.findCellView(bgLayerId)
                bgLayerView?.p2Bitmap?.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                null
            }
            //背景图与前景图尺寸不一致时废弃该背景图
            val bgWidthIsEquals = bgBitmap == null || layerP2Bitmap == null ||
                (layerP2Bitmap.width == bgBitmap.width && layerP2Bitmap.height == bgBitmap.height)
            var finalBgBitmap = if (bgWidthIsEquals) {
                bgBitmap
            } else {
                bgBitmap?.recycle()
                null
            }

            //查找描边图层
            var finalStrokeBitmap =
                getLayerP2_1BmpViaId(targetLayer.layerId)?.copy(Bitmap.Config.ARGB_8888, true)
            // The !! on the front copy throw when the layer has no bitmap but a background or
            // stroke was found.
            finalBitmap = if (finalBgBitmap != null) {
                if (finalStrokeBitmap != null) {
                    mergeStrokeBitmap(mergeStrokeBitmap(finalBgBitmap, finalStrokeBitmap), layerP2Bitmap!!)
                } else {
                    mergeStrokeBitmap(finalBgBitmap, layerP2Bitmap!!)
                }
            } else if (finalStrokeBitmap != null) {
                mergeStrokeBitmap(finalStrokeBitmap, layerP2Bitmap!!)
            } else {
                layerP2Bitmap
            }
            //recycle finalStrokeBitmap when it is not be used.
            if (finalBitmap != finalStrokeBitmap) SizedBitmapLoader.recycleBitmap(finalStrokeBitmap)
            //recycle finalBgBitmap when it is not be used.
            if (finalBitmap != finalBgBitmap && finalBgBitmap != null && !finalBgBitmap.isRecycled) {
                SizedBitmapLoader.recycleBitmap(finalBgBitmap)
            }
        }

        //contrast finalBitmap and layerP2Bitmap, they maybe has two bitmap instance.
        if (finalBitmap != layerP2Bitmap) {
            SizedBitmapLoader.recycleBitmap(layerP2Bitmap)
        }
        return finalBitmap
    }

    override fun getVideoSegmentParam(layerId: String): IVideoSegmentEditParam? {
        return getVideoSegmentEditParam(layerId)
    }

    override fun getStEditParam(layerId: String): ISTEditParam? {
        return this.getSTEditParam(layerId)
    }

    /**
     * Only CLOUDALGO actions with the style 'aiGenerate' are AIGC.
     */
    override fun isAIGCAction(action: IAction): Boolean {
        return (action.type == ActionType.CLOUDALGO.type && action.style == "aiGenerate")
    }

    /**
     * Reads the uid stored by generateTaskUid under templateId + layerId; null without a config or
     * before the first generateTaskUid.
     */
    override fun getTaskUid(layerId: String): String? {
        if (getMelleZaConfig() != null) {
            Logger2.d(logTag, "getTaskUid:${taskUidMap[getMelleZaConfig()!!.templateId + layerId]}")
            return taskUidMap[getMelleZaConfig()!!.templateId + layerId]
        }
        return null
    }

    override fun getStrokeEditParam(layerId: String): IStrokeEditParam? {
        return getStrokeEditParam2(layerId)
    }

    override fun getMelleZaCallback(): IMelleZaCallback? {
        return callback
    }

    override fun getSplitColorParam(layerId: String): ISplitColorsEditParam? {
        return getSplitColorsEditParam(layerId)
    }

    // Resolves a class by name, reporting a missing class as a JSON parse error.
    fun getClassByName(className: String): Class<*> {
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            throw JsonParseException(e.message)
        }
    }

    /**
     * Moves the root view into the container at the container's current width and height and
     * removes its click listener. It then attaches the touch overlay and adds a fresh RectView.
     * Both !! throw without a root view or config.
     */
    override fun initManualMelleZaView(
        melleZaViewContainer: ViewGroup,
        melleZaTouchViewContainer: ViewGroup,
        selectedRectContainer: ViewGroup
    ) {
        val melleZaView: View = getRootView()!!
        val context = getMelleZaConfig()!!.context
        val layoutParams = ViewGroup.LayoutParams(
            melleZaViewContainer.width,
            melleZaViewContainer.height
        )
        // A view can have only one parent, so it is removed from its previous container first.
        if (melleZaView.parent != null) {
            (melleZaView.parent as ViewGroup).removeView(melleZaView)
        }
        melleZaViewContainer.addView(melleZaView, layoutParams)
        melleZaView.setOnClickListener(null)
        melleZaView.requestLayout()
        attachTouchView(melleZaTouchViewContainer, context)
        val selectedRectView = RectView(context)
        rectView = selectedRectView
        selectedRectContainer.addView(selectedRectView)
    }

    /**
     * Re-runs a layer's stored edits on its source image, dispatching from the action type the
     * manager holds for the layer. A new task uid stops older callbacks, and the input path goes
     * back to the element's source path. For FRONT cells takeEffectCount becomes the number of
     * image layers, plus one when the cell is not among them: 2 image layers without the cell
     * itself give 3.
     */
    override fun keepBmpEdit(layerId: String) {
        generateTaskUid(layerId)
        val type = getParamManager().getActionType(layerId)
        val baseEditParam = getParamManager().getParam(layerId)
        getCellViewViaLayerId(layerId)?.let { cell ->
            baseEditParam.inputBmpPath =
                cell.staticElement!!.localImageSrcPath ?: ""
            if (cell.viewType == CellTypeEnum.FRONT.viewType) {
                // the front cell counts itself even when it is not among its image layers
                var count = cell.imgTypeLayerViews.size
                if (!cell.imgTypeLayerViews.contains(cell)) {
                    count += 1
                }
                mode = count
                Log.d("edit_param", "keepBmpEdit takeEffectCount = $mode")
            }
        }
        dispatchParamEdit(layerId, type)
    }

    /**
     * Forwards flag unchanged, whereas applyFloatSource(source, layerId) always passes false.
     */
    override fun replaceFloatSource(newSource: FloatSource, layerId: String, flag: Boolean) {
        applyFloatSource(newSource, layerId, flag)
    }

    override fun getMelleZaConfig(): IMelleZaConfig? {
        return config
    }

    /**
     * Without a config or without either text config, sourceReady(true) is reported at once.
     */
    override fun recoverTextEffectFile(
        textConfig: IDynamicTextConfig?,
        recoverTextConfig: IDynamicTextConfig?,
        sourceReady: ((isTextLayerEmpty: Boolean) -> Unit)?,
    ) {
        if (getMelleZaConfig() == null || textConfig == null || recoverTextConfig == null) {
            sourceReady?.invoke(true)
        } else {
            applyTextEdit(
                textConfig,
                recoverTextConfig,
                { sourceReady?.invoke(it) }
            )
        }
    }

    /**
     * Clears every style-transfer field (isGlobalCartoon goes back to true), stores the params,
     * then re-renders the layer on the main thread.
     */
    override fun removeStEdit(layId: String) {
        getStEditParam(layId)?.let {
            it.stName = ""
            it.stP2Path = ""
            it.stP2_1Path = ""
            it.gender = ""
            it.age = ""
            it.emotion = ""
            it.modId = ""
            it.isIfAgeParse = false
            it.isIfBarbieFace = false
            it.isGlobalCartoon = true
            it.setCombinationSegment(false)
            it.combinationParams = ""
            it.combinationMaskPath = ""
            it.combinationSourcePath = ""

        }
        saveParamEdit(layId, true)
        val cell = getRootView()!!.findCellView(layId)
        getUiScope().launch(Dispatchers.Main) {
            // redraw the layer without the removed ST effect
            cell?.let { processEffectByLayerId(layId, null) }
        }
    }

    override fun resetEditableMediaLayerViaId(layerId: String) {
        getRootView()?.resetMediaLayer(layerId)
    }

    override fun resetTouchViewPivot(view: View) {
        touchView?.normalizePivot(view)
    }

    fun getLogTag(): String = logTag

    /**
     * A zero width keeps the frame's default resize size; otherwise the resize handle is width by
     * width.
     */
    override fun refreshLayerRect(rect: Rect, center: Int, rotate: Float, width: Int) {
        rectView?.run {
            setRotate(rotate)
            setRotateCenter(center)
            if (width != 0) {
                setResizeSize(width, width)
            } else {
                setResizeSize()
            }
            setRect(rect)
        }
    }

    fun getParamEditCallbacks() = paramEditCallbacks

    override fun processEffectByLayerId(layerId: String, function: ((Boolean) -> Unit)?) {
        processEffectForLayer(layerId, function)
    }

    /** The layer edits being put into effect (takeEffectForEdit) that have not finished. */
    var takeEffectCount: Int
        get() = mode
        set(value) {
            // Same field as mode, so setConfig's reset to MODE_INIT also zeroes this count.
            mode = value
        }

    override fun recoverBmpFromLastEditParam(layerId: String) {
        realRecoverFromLastEditState(layerId)
    }

    /**
     * Edit params are loaded before actions.
     */
    override fun recoverEditParamsFromJson(editPath: String, actionPath: String) {
        getParamManager().run {
            loadEditParams(editPath)
            loadActions(actionPath)
        }
    }

    /**
     * Category 100 only. Releases element and bitmap of every cell that is a direct child of the
     * root, except the current layer and its linked translation and image layers. The BG and COPY
     * layers linked to each released cell are released too. Edit params of all layers are cleared
     * afterwards, the kept layers' included.
     */
    override fun releaseAllStaticCellView(currentLayerId: String?) {
        if (isCategory100()) {
            getRootView()!!.let { root ->
                for (index in 0 until root.childCount) {
                    val child = getRootView()!!.getChildAt(index)
                    if (child is StaticModelCellView) {
                        val cell = child as StaticModelCellView
                        // the current layer and the layers linked to it are kept
                        var isKeepViews =
                            currentLayerId == cell.layerId
                        val translationTypeTtList: List<IStaticCellView> =
                            cell.translationTypeLayerViews
                        val imgTypeLayerViews: List<IStaticCellView> = cell.imgTypeLayerViews
                        if (currentLayerId != null) {
                            getCellViewViaLayerId(currentLayerId)
                                ?.let { view ->
                                    view.translationTypeLayerViews?.forEach { v ->
                                        if (v.layerId == cell.layerId) {
                                            isKeepViews = true
                                        }
                                    }
                                }
                            getCellViewViaLayerId(currentLayerId)
                                ?.let { view ->
                                    view.imgTypeLayerViews
                                        ?.forEach { v ->
                                            if (v.layerId == cell.layerId) {
                                                isKeepViews = true
                                            }
                                        }
                                }
                        }
                        if (!isKeepViews) {
                            Logger2.debug(logTag, "release layer:" + cell.layerId)
                            cell.releaseElement()
                            cell.releaseBitmap()
                            translationTypeTtList.forEach {
                                if (it.viewType == CellTypeEnum.BG.viewType
                                    || it.viewType == CellTypeEnum.COPY.viewType
                                ) {
                                    it.releaseElement()
                                    it.releaseBitmap()
                                }
                            }
                            imgTypeLayerViews.forEach {
                                if (it.viewType == CellTypeEnum.BG.viewType
                                    || it.viewType == CellTypeEnum.COPY.viewType
                                ) {
                                    it.releaseElement()
                                    it.releaseBitmap()
                                }
                            }
                        }
                    }
                }
            }
            getParamManager().clearAll()
        }
    }

    override fun releaseEditParamP2_1() {
        getParamManager().releaseP2_1()
    }

    /**
     * Releases the bitmaps of cells other than FLOAT and STATIC that are neither the current layer
     * nor one of its image layers. Without a current layer id, or when its cell is missing,
     * nothing is released.
     */
    override fun releaseLayerBitmap(currentLayerId: String?) {
        val cellsList = getRootView()?.getModelCells()
        val cell : IStaticCellView? = if (currentLayerId == null)null else getCellViewViaLayerId(currentLayerId)
        var imgTypeList:List<String>? = null
        cell?.let {
            imgTypeList = it.imgTypeLayerIds
        }
        cellsList?.forEach {
            if (it.viewType != CellTypeEnum.FLOAT.viewType
                && it.viewType != CellTypeEnum.STATIC.viewType
                && imgTypeList != null && !imgTypeList!!.contains(it.layerId)) {
                if (currentLayerId == null || it.layerId != currentLayerId) {
                    it.releaseBitmap()
                }
            }
        }
    }

    /**
     * Releases the layer's bitmap and those of its image layers, except FLOAT and STATIC ones.
     */
    override fun releaseLayerBitmapViaLayerId(layerId: String) {
        val cell: IStaticCellView? = getCellViewViaLayerId(layerId)
        cell?.let {
            it.imgTypeLayerViews?.forEach { cellChild ->
                if (cellChild.viewType != CellTypeEnum.FLOAT.viewType &&
                    cellChild.viewType != CellTypeEnum.STATIC.viewType) {
                    cellChild.releaseBitmap()
                }
            }
        }
        cell?.releaseBitmap()
    }

    /**
     * Releases the root view and forgets it, so getRootView then returns null.
     */
    override fun releaseView() {
        getRootView()?.release()
        setRootView(null)
    }

    override fun removeEditParamCallback(callbackI: IParamEditCallback) {
        paramEditCallbacks.remove(callbackI)
    }

    /**
     * Retries a layer's actions from the first failure on. finishBlock becomes autoProcessBlock
     * and gets true, posted on the UI scope, when the cell is missing or nothing is left to retry.
     */
    override fun retryActions(layerId: String, finishBlock: (needRefreshTemplate: Boolean) -> Unit) {
        autoProcessBlock = finishBlock
        Log.d(logTag, "retryProcessEffect")
        val cellView = rootView?.getCellView(layerId) ?: run {
            uiScope.launch { autoProcessBlock?.invoke(true) }
            return
        }
        compressAigcImages()
        applyActionEffects(cellView)
        val actions = ArrayList<IAction>()
        val layerActionList = mutableListOf<ActionResult>()
        getLayerActions(layerId)?.apply { if (isNotEmpty()) layerActionList.addAll(this) }
        // Drop the leading actions that already succeeded; retry from the first failure on
        val iterator = layerActionList.iterator()
        // For example, [ok, ok, failed, ok] leaves [failed, ok]. The loop stops at the first
        // failure, which next() has already passed but not removed.
        while (iterator.hasNext()
            && iterator.next().success
        ) iterator.remove()
        layerActionList.forEach {
            actions.add(it.action)
            // Face actions, and actions marked needFace, refresh hasFace by running face detection
            // on p2_1. A missing p2_1 skips the detection, but the action is still retried.
            if (isFaceActionType(it.action.type!!) || it.action.needFace == true) {
                val bitmap = getLayerP2_1BmpViaId(cellView.layerId) ?: return@forEach
                val isFace = FaceDetectEngine.detect(melleZaConfig?.context, bitmap).faceCount > 0
                cellView.hasFace = isFace
            }
        }
        // Stored before dispatch: the number of actions being retried.
        layerIndexMap[layerId] = actions.size
        if (actions.isNotEmpty()) {
            // A new uid makes results of the earlier run stop at the uid check.
            generateTaskUid(layerId)
            handleAction(getCellViewViaLayerId(layerId)!!, actions)
        } else {
            uiScope.launch {
                autoProcessBlock?.invoke(true)
            }
        }
    }

    fun applyFloatSource(source: FloatSource, layerId: String) {
        super<FloatEditInterface>.applyFloatSource(source, layerId, false)
    }

    /**
     * Keeps the adjusted transforms and only clears the touch state.
     */
    override fun saveAdjustEdit() {
        touchView?.reset()
    }

    /**
     * Applies the background under the current task uid with file output; function runs when it
     * finishes.
     */
    override fun saveBackgroundResult(layerId: String, frontBmp: Bitmap, newBackground: Bitmap, function: (() -> Unit)?) {
        applyBgEdit(
            getTaskUid(layerId), layerId, frontBmp,
            newBackground, true
        ) { function?.invoke() }
    }

    /**
     * Runs on GlobalScope, outside getUiScope; rootView!! throws without a root view.
     */
    override fun saveBeautyResult(layerId: String, makeupP: Float, beautyP: Float,
                                  beautyBitmap: Bitmap, function: (() -> Unit)?) {
        val cellView = rootView!!.getCellView(layerId)
        GlobalScope.launch {
            applyBeautyResult(cellView, beautyBitmap, this@MelleZaComponent, function)
        }
    }

    override fun saveBlurResult(layerId: String, blurType: FaceSegmentView.BokehType, intensity: Float,
                                blurBitmap: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        saveBlurResultAsync(layerId, blurType, intensity, blurBitmap) {
            // the filter screen shows its result on the cell itself; the blur screen leaves that to this join
            showLayerResult(layerId, blurBitmap)?.apply { showFront(blurBitmap); setUerInputBmp(blurBitmap) }
            function?.invoke()
        }
    }

    override fun saveBokehResult(layerId: String, blurType: FaceSegmentView.BokehType, intensity: Float,
                                 blurBitmap: Bitmap, maskBmp: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        saveBokehResultAsync(layerId, blurType, intensity, blurBitmap, maskBmp, needSave) { function?.invoke() }
    }

    /**
     * Records an AI_AND_SEGMENT action carrying combinationParams and saves the results, then
     * applies them to the cell on the UI scope. If the cell is gone, function is called directly.
     */
    override fun saveCombinationBmpResult(layerId: String, combinationSourceBmp: Bitmap, combinationMaskBmp: Bitmap,
                                          combinationBmp: Bitmap, sourceBmp: Bitmap, combinationName: String,
                                          combinationParams: String, needSave: Boolean, function: (() -> Unit)?) {
        val action = createAction(
            ActionType.AI_AND_SEGMENT,
            ActionType.AI_AND_SEGMENT.type,
            combinationParams = combinationParams
        )
        saveSTResultAsync(
            layerId, combinationBmp, combinationSourceBmp, combinationMaskBmp,
            sourceBmp, action, needSave
        ) {
            getCellViewViaLayerId(layerId)?.let { cellView ->
                uiScope.launch {
                    applyCombinationBmpResult(cellView,
                            combinationBmp, function, this@MelleZaComponent)
                }
            } ?: function?.invoke()
        }
    }

    /**
     * Both file names are built from editPath; '/d/x' gives '/d/x_edit_param.json' and
     * '/d/x_edit_action.json', returned in that order.
     */
    override fun saveEditParamsToJson(editPath: String, actionPath: String): Pair<String, String> {
        val paramsPath = "${editPath}_edit_param.json"
        val actionPath = "${editPath}_edit_action.json"
        getParamManager().saveParams(paramsPath)
        getParamManager().saveActions(actionPath)
        return Pair(paramsPath, actionPath)
    }

    override fun saveFilterResult(layerId: String, filterPath: String, intensity: Float,
                                  filterBitmap: Bitmap, needSave: Boolean, function: (() -> Unit)?) {
        refreshLayerFilter(filterPath, layerId, intensity, filterBitmap, needSave) { function?.invoke() }
    }

    override fun saveMakeupResult(
        layerId: String,
        res: Res?,
        makeupP: Float,
        makeupBitmap: Bitmap,
        function: (() -> Unit)?
    ) {
        val cellView = rootView!!.getCellView(layerId)
        GlobalScope.launch {
            applyMakeupResult(cellView, makeupBitmap, this@MelleZaComponent, function)
        }
    }

    override fun saveMultiExpResult(layerId: String, filterPath: String?, strength: Float?, mat: FloatArray, resultBmp: Bitmap, needSave: Boolean, finishBlock: (() -> Unit)?) {
        saveMultiExpResultAsync(
            layerId, filterPath, strength, mat, resultBmp, needSave
        ) { finishBlock?.invoke() }
    }

    override fun saveNewBgBmp(layerId: String, bgBmp: Bitmap, finishBlock: () -> Unit) {
        applyBgBitmap(layerId, bgBmp) { finishBlock() }
    }

    override fun saveNewBokehBmp(layerId: String, bokehBmp: Bitmap, finishBlock: () -> Unit) {
        saveNewBokehBmpAsync(layerId, bokehBmp) { finishBlock() }
    }

    /**
     * finishBlock is posted on the UI scope; the other saveNew* methods pass it on as given.
     */
    override fun saveNewDoubleExposureBmp(layerId: String, doubleExposureBmp: Bitmap, finishBlock: () -> Unit) {
        saveNewDoubleExposureBmpAsync(layerId, doubleExposureBmp) {
            uiScope.launch {
                finishBlock()
            }
        }
    }

    override fun saveNewFilterBmp(layerId: String, filterBmp: Bitmap, finishBlock: () -> Unit) {
        saveNewFilterBmpAsync(layerId, filterBmp) { finishBlock() }
    }

    override fun saveNewSTBmp(layerId: String, sourceBmp: Bitmap, stBmp: Bitmap, finishBlock: () -> Unit) {
        saveNewSTBmpAsync(layerId, sourceBmp, stBmp) { finishBlock() }
    }

    override fun saveNewSplitColorBmp(layerId: String, splitBmp: Bitmap, finishBlock: () -> Unit) {
        applySplitColorEdit(layerId, splitBmp) { finishBlock() }
    }

    override fun saveNewStrokeBmp(layerId: String, strokeBmp: Bitmap, finishBlock: () -> Unit) {
        saveStrokeBmpAsync(layerId, strokeBmp) { finishBlock() }
    }

    /**
     * needSave stores the param and releases p2_1 through the manager. Otherwise the param's
     * bitmaps are freed and p2_1 is dropped without storing.
     */
    override fun saveParamEdit(layerId: String, needSave: Boolean) {
        val melleZaParam = getParamManager().getParam(layerId)
        if (needSave) {
            getParamManager().putParam(layerId, melleZaParam)
            releaseEditParamP2_1()
        } else {
            melleZaParam.releaseBmp()
            melleZaParam.p2_1 = null
        }
    }

    override fun saveSTResult(layerId: String, stBmp: Bitmap, sourceBmp: Bitmap, iAction: IAction,
                              needSave: Boolean, function: (() -> Unit)?) {
        saveSTResultAsync(layerId, stBmp, null,
            null, sourceBmp, iAction, needSave,
            { function?.invoke() })
    }

    /**
     * The same callback added twice is called twice.
     */
    override fun setEditParamCallback(callbackI: IParamEditCallback) {
        paramEditCallbacks.add(callbackI)
    }

    /** AIGC Host */
    override fun setAIGCHost(host: String) {
        ComponentBaseConfig.aigcHost = host
    }

    override fun setAutoProcessBlock(block: ((Boolean) -> Unit)?) {
        autoProcessBlock = block
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        super<IMelleZaComponent>.setBmpPool(bmpPool)
    }

    override fun setRect(rect: Rect) {
        rectView?.setRect(rect)
        rectView?.visibility = View.VISIBLE
    }

    override fun setConfig(config: IMelleZaConfig) {
        // This must come first, because the following lines read the stored config through
        // getMelleZaConfig()!!.
        this.config = config
        // These ComponentBaseConfig values are static and shared with other components.
        ComponentBaseConfig.previewScaleHeight = config.previewScaleHeight
        ComponentBaseConfig.previewScaleWith = config.previewScaleWith
        ComponentBaseConfig.seqImageLimit = config.seqImageLimit
        // Saved stories start with edits enabled, templates without.
        setEditEnable(getMelleZaConfig()!!.isFromMyStory)
        setContext(getMelleZaConfig()!!.context.applicationContext)
        ComponentBaseConfig.setViewSize(config.viewWith.toInt(), config.viewHeight.toInt())
        // The load only starts here. MainScope dispatches through Dispatchers.Main, so when this
        // is called on the main thread, the body runs after this method returns, and after the
        // mode reset below.
        initCondition()
        mode = MODE_INIT
    }

    override fun setCallback(callback: IMelleZaCallback?) {
        setEditCallback(callback)
    }

    override fun saveSegmentResult(
        layerId: String,
        maskBitmap: Bitmap,
        orgmaskBitmap: Bitmap,
        segmentBitmap: Bitmap,
        sourceBitmap: Bitmap,
        kSizeLevel: KSizeLevel,
        isFinal: Boolean,
        finalCb: (() -> Unit)?,
    ) {
        // Without a root view or cell it returns quietly, and finalCb is not called.
        val rootView = getRootView() ?: return
        val cellView = rootView.getCellView(layerId) ?: let {
            return
        }
        saveSegmentParamResultAsync(
            layerId, maskBitmap, orgmaskBitmap, segmentBitmap, sourceBitmap,
            cellView.staticElement!!.localImageSrcPath ?: "",
            kSizeLevel,
            isFinal
        ) {
            finalCb?.invoke()
        }
    }

    override fun setEditSaveBlockForCutout(function: (() -> Unit)?) {
        editSaveBlockForCutout = function
    }

    override fun setCurrentLayerId(layerId: String) {
        getRootView()?.setCurrentElementId(layerId)
    }

    /**
     * Only the old group's children are removed; the group itself stays where it is.
     */
    override fun setOnePixelGroup(value: ViewGroup?) {
        onePixelGroup?.removeAllViews()
        onePixelGroup = value
    }

    override fun saveStrokeResult(
        layerId: String,
        strokeResultInfo: StrokeResultInfo,
        bitmap: Bitmap?,
        isFinal: Boolean,
        finalCb: (() -> Unit)?,
    ) {
        saveStrokeResultAsync(layerId, strokeResultInfo, bitmap, isFinal) {
            finalCb?.invoke()
        }
    }

    /**
     * These hosts are stored in the static ComponentBaseConfig and apply to every component that
     * reads it.
     */
    override fun setSuperResolutionHost(host: String) {
        ComponentBaseConfig.superResolutionHost = host
    }

    override fun setTencentFaceDriverHost(host: String) {
        ComponentBaseConfig.tencentFaceDriverHost = host
    }

    override fun setLivePortraitHost(host: String) {
        ComponentBaseConfig.livePortraitHost = host
    }

    override fun setAiVideoLtxHost(host: String) {
        ComponentBaseConfig.aiVideoLtxHost = host
    }

    override fun setAsyncActionListener(listenr: AsyncActionListener?) {
        this.asyncActionListener = listenr
    }

    @Throws(IOException::class)
    override fun saveMelleZaStoryConfig(storyDir: String?, storyConfig: IStoryConfig?): String {
        return saveStoryConfig(storyDir, storyConfig)
    }

    /**
     * After the root view sets the resource, the layer's input path becomes the pair's first path,
     * and each image layer's input path becomes its own element's source path. finishBlock runs
     * once: right away when the cell is missing or has no image layers, otherwise after the last
     * image layer. Without a root view it is not called.
     */
    override fun setResToLayer(imgPath: Pair<String, String>, layerId: String, finishBlock: () -> Unit) {
        val rootView = getRootView() ?: return
        rootView.setResource(layerId, imgPath) {
            val param = getParamManager().getParam(layerId)
            param.inputBmpPath = imgPath.first
            getParamManager().putParam(layerId, param)

            val cell = getCellViewViaLayerId(layerId)
            if (cell?.imgTypeLayerViews?.isEmpty() != false) {
                finishBlock.invoke()
            }
            // 所有图片类型子图层都更新后再回调
            var i = 0
            cell?.imgTypeLayerViews?.forEach {
                val param = getParamManager().getParam(it.layerId)
                param.inputBmpPath = it.staticElement!!.localImageSrcPath ?: ""
                getParamManager().putParam(it.layerId, param)
                i++
                if (i == cell.imgTypeLayerViews.size) {
                    finishBlock.invoke()
                }
            }
        }
    }

    /**
     * Shows the image and makes it the layer's edit input.
     */
    override fun setBitmapToLayer(imgPath: String, layerId: String) {
        getRootView()?.setImagePath(layerId, imgPath)
        val param = getParamManager().getParam(layerId)
        param.inputBmpPath = imgPath
        getParamManager().putParam(layerId, param)
    }

    /**
     * Makes every model cell visible, for example after hideLayers.
     */
    override fun showAllLayers() {
        val rootView = getRootView() ?: return
        for (view in rootView.modelCells) {
            view.visibility = View.VISIBLE
        }
    }

    override fun showAllLayerBitmap() {
        getRootView()?.modelCells?.forEach {
            if (it.viewType != CellTypeEnum.FLOAT.viewType) {
                it.p2Bitmap
            }
        }
    }

    /**
     * Only a cell that is found is made visible.
     */
    override fun showTargetLayer(layerId: String) {
        getRootView() ?: return
        when (val cellView = getCellViewViaLayerId(layerId)) {
            null -> return
            else -> (cellView as StaticModelCellView).visibility = View.VISIBLE
        }
    }

    override fun setDyTextLayerVisible(layerId: String, visible: Boolean) {
        setTextVisible(layerId, visible)
    }

    /**
     * Always saved with file output (the fourth argument is true).
     */
    override fun saveSplitColorsResult(layerId: String, editParam: SplitColorEditParam, splitColorsBitmap: Bitmap, isFinal: Boolean, finalCb: (() -> Unit)?) {
        applySplitColorEdit(layerId, editParam, splitColorsBitmap, true) {
            finalCb?.invoke()
        }
    }

    /**
     * Split colors needs the mask at maskPath and either p2_1 or the saved input of the
     * SPLITCOLORS step; a missing one gives SOURCE_BMP_NULL. cell!! throws before that if the
     * layer has no cell. Results always continue through dispatchParamEdit.
     */
    override fun splitColorEdit(
        layerId: String,
        colorAlpha: Float,
        r: Float,
        b: Float,
        filterPath: String,
        onePixelGroup: ViewGroup,
    ) {
        val cell = getCellViewViaLayerId(layerId)
        val param = getParamManager().getParam(layerId)
        val context = cell!!.context
        val maskBmp =
            if (param.maskPath.isEmpty()) null else BitmapLoader.load(context, param.maskPath)
        if (maskBmp == null || maskBmp.isRecycled) {
            notifyEditError(ActionType.SPLITCOLORS, MelleZaError.SOURCE_BMP_NULL)
            return
        }

        var srcBmp = param.p2_1
        if (srcBmp == null || srcBmp.isRecycled) {
            srcBmp = BitmapLoader.load(context, getParamManager().getEditPath(layerId, ActionType.SPLITCOLORS))
        }

        if (srcBmp == null || srcBmp.isRecycled) {
            notifyEditError(ActionType.SPLITCOLORS, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        // The arguments go in as filterPath, 1f, b, colorAlpha, r, in that order.
        val splitColorParam = SplitColorEditParam(filterPath, 1f, b, colorAlpha, r)
        runSplitColorEdit(getTaskUid(layerId), cell.context, onePixelGroup, layerId, splitColorParam, srcBmp, maskBmp) { uid ->
            if (uid == getTaskUid(layerId)) {
                dispatchParamEdit(layerId, getParamManager().resolveActionType(layerId, ActionType.SPLITCOLORS))
            } else {
                notifyEditError(ActionType.SPLITCOLORS, MelleZaError.TASK_UID_ERROR)
            }
        }
    }

    /**
     * Style transfer takes p2_1 or, failing that, the bitmap at inputBmpPath; useIo picks the
     * dispatch.
     */
    override fun stEdit(layId: String, stName: IBaseEditParam, useIo: Boolean) {
        val view = getCellViewViaLayerId(layId)
        if (view == null) {
            notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.LAYER_ID_ERROR)
            return
        }

        val param = getParamManager().getParam(layId)
        var inputBmp = param.p2_1
        if ((inputBmp == null || inputBmp.isRecycled) && !TextUtils.isEmpty(param.inputBmpPath)) {
            inputBmp = BitmapLoader.load(view.context, param.inputBmpPath)
        }
        if (inputBmp == null || inputBmp.isRecycled) {
            notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.SOURCE_BMP_NULL)
            return
        }

        startSTEdit(getTaskUid(layId), view.context, layId, stName, inputBmp) { uid ->
            if (uid == getTaskUid(layId)) {
                val actionType = getParamManager().resolveActionType(layId, ActionType.STYLE_TRANSFORM)
                if (useIo) dispatchParamEdit(layId, actionType) else dispatchParamEditNoIO(layId, actionType)
            } else {
                notifyEditError(ActionType.STYLE_TRANSFORM, MelleZaError.TASK_UID_ERROR)
            }
        }
    }

    /**
     * Starts an AIGC job for an existing job id with a new task uid, and records the action type
     * once. The flag stays false until the job's callback sets it true. The input bitmap is loaded
     * on IO before the job starts on the main thread.
     */
    override fun startAIGCByJobId(jobId: String, cellView: IStaticCellView, action: IAction) {
        generateTaskUid(cellView.layerId)
        actionFlags[cellView.layerId] = false
        val actionType = action.getActionType()
        if (actionType != null) {
            if (!actionTypes.contains(actionType))
                actionTypes.add(actionType)
        }
        CoroutineScope(Dispatchers.Main).launch {
            val bitmap = async(Dispatchers.IO) {
                val param = getParamManager().getParam(cellView.layerId)
                BitmapLoader.load(cellView.context, param.inputBmpPath)
            }.await()
            val taskUid = getTaskUid(cellView.layerId)
            val context = getContext()!!
            startAIGCByJobId(
                jobId, taskUid, bitmap,
                LayerPathResolver.resolve(this@MelleZaComponent, context, cellView.layerId),
                cellView, action, getLayerRenderer()
            ) { _, _, _ ->
                actionFlags[cellView.layerId] = true
            }
        }
    }

    /**
     * Stroke works on the mask at getMaskPath, and an empty path gives SOURCE_BMP_NULL; flagInt
     * picks the dispatch.
     */
    override fun strokeEdit(
        layId: String,
        strokeType: StrokeType,
        strokeRes: String,
        strokeWith: Float,
        strokeScale: Float?,
        outWidth: Float?,
        outlinePath: String?,
        rootPath: String,
        flagInt: Boolean
    ) {
        val cellView = getCellViewViaLayerId(layId) ?: run {
            notifyEditError(ActionType.OUTLINE, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val layerParam = getParamManager().getParam(layId)
        // 空 mask 不加载
        val srcBitmap = if (layerParam.getMaskPath().isEmpty()) null
        else BitmapLoader.loadBitmap(cellView.context, layerParam.getMaskPath())
        if (srcBitmap == null || srcBitmap.isRecycled) {
            notifyEditError(ActionType.OUTLINE, MelleZaError.SOURCE_BMP_NULL)
            return
        }
        val taskUid = getTaskUid(layId)
        runStrokeEdit(
            taskUid,
            layId,
            strokeType,
            strokeRes,
            strokeWith,
            strokeScale,
            outWidth,
            outlinePath,
            rootPath,
            srcBitmap,
            cellView.context
        ) { resultTaskUid ->
            if (resultTaskUid != getTaskUid(layId)) {
                notifyEditError(ActionType.OUTLINE, MelleZaError.TASK_UID_ERROR)
                return@runStrokeEdit
            }
            val type = getParamManager().resolveActionType(layId, ActionType.OUTLINE)
            if (flagInt) {
                dispatchParamEdit(layId, type)
            } else {
                dispatchParamEditNoIO(layId, type)
            }
        }
    }

    override fun setTaskUid(taskUid: String?) {
        currentTaskId = taskUid ?: ""
    }

    /**
     * Updates both the AE text view's text and its layer's property; property!! throws when the
     * layer has none.
     */
    override fun updateAeTextView(aetext: String, layerId: String) {
        rootView?.aeTextViews?.forEach {
            if(it.getAeTextLayer()?.id == layerId){
                it.setTextContent(aetext)
                it.getAeTextLayer()!!.property!!.text = aetext
            }
        }
    }

    /**
     * An invalid background skips the edit, but function is still called, posted on the UI scope.
     */
    override fun updateBackground(
        layerId: String,
        frontBmp: Bitmap,
        newBackground: Bitmap,
        function: (() -> Unit)?
    ) {
        if(SizedBitmapLoader.isValid(newBackground)){
            applyBgEdit(getTaskUid(layerId), layerId, frontBmp, newBackground, true) {
                function?.invoke()
            }
        }else{
            getUiScope().launch {
                function?.invoke()
            }
        }

    }

    override fun updateDyTextLayer(layerId: String, editConfig: IDynamicTextConfig) {
        setDynamicTextConfig(layerId, editConfig)
    }

    override fun updateRectBorderWidth(width : Int) {
        rectView?.setBorderWidth(width)
    }

    override fun updateRectColor(color : Int) {
        rectView?.setBorderColor(color)
    }

    /**
     * Selecting a layer. In category 100, the selected layer's params and bitmaps are restored and
     * every other direct child cell is released. The touch overlay then comes to the front. FRONT
     * and FLOAT layers become current and get a touch list and a frame; DYTEXT layers hide the
     * overlay and take text editing.
     */
    override fun updateSelectedLayer(layerData: LayerData) {
        // release select layer image
        if (isCategory100()) {

            // The selected cell gets back its params, its bitmap, and the bitmaps of its BG and
            // COPY layers.
            val selectedCellView = getCellViewViaLayerId(layerData.getId())
            selectedCellView?.let {
                getParamManager().restoreLayerParam(it.context, it.layerId)
                // 恢复底图显示
                it.recoverBitmap()
                // 恢复跟随的背景/复制层显示
                it.translationTypeLayerViews.forEach {
                    if (it.viewType == CellTypeEnum.BG.viewType
                        || it.viewType == CellTypeEnum.COPY.viewType) {
                        it.recoverBitmap()
                    }
                }
                // 恢复图片类型的背景/复制层显示
                it.imgTypeLayerViews.forEach {
                    if (it.viewType == CellTypeEnum.BG.viewType
                        || it.viewType == CellTypeEnum.COPY.viewType) {
                        it.recoverBitmap()
                    }
                }
            }
            // release old layer bitmap
            val rootView = rootView!!
            val childCount = rootView.childCount
            var i = 0
            // Walks the direct children of the root; when the selected cell is missing, nothing is
            // released.
            if (childCount > 0) {
                do {
                    // 释放上一个图层
                    var releaseCurrent = false
                    val currLayerView = rootView!!.getChildAt(i)
                    if (currLayerView is StaticModelCellView && selectedCellView != null) {
                        val currStaticModelCellView = currLayerView
                        val currTypeLayerViews = currStaticModelCellView.translationTypeLayerViews
                        if (currStaticModelCellView.layerId == selectedCellView.layerId) {
                            releaseCurrent = true
                        }


                        selectedCellView.translationTypeLayerViews.forEach {
                            if (it.layerId == currStaticModelCellView.layerId) {
                                releaseCurrent = true
                            }
                        }

                        selectedCellView.imgTypeLayerViews.forEach {
                            if (it.layerId == currStaticModelCellView.layerId) {
                                releaseCurrent = true
                            }
                        }

                        // Cells that are neither the selection nor linked to it lose element and
                        // bitmap, along with their own BG and COPY layers.
                        if (!releaseCurrent) {
                            currStaticModelCellView.let {
                                it.releaseElement()
                                it.releaseBitmap()
                                // release translation layer element
                                currTypeLayerViews.forEach { transLayerView ->
                                    if (transLayerView.viewType == CellTypeEnum.BG.viewType
                                        || transLayerView.viewType == CellTypeEnum.COPY.viewType
                                    ) {
                                        // release element
                                        transLayerView.releaseElement()
                                        // release bitmap
                                        transLayerView.releaseBitmap()
                                    }
                                }

                                it.imgTypeLayerViews.forEach {

                                    if (it.viewType == CellTypeEnum.BG.viewType || it.viewType == CellTypeEnum.COPY.viewType) {
                                        // release element
                                        it.releaseElement()
                                        // release bitmap
                                        it.releaseBitmap()
                                    }
                                }

                            }
                        }
                    }

                    i++
                } while (childCount > i)
            }
        }

        touchView?.bringToFront()
        touchView?.visibility = View.VISIBLE

        var layerViewList: List<IStaticCellView> = emptyList()

        // current selected cell view
        if (layerData.getType() == CellTypeEnum.FRONT.viewType || layerData.getType() == CellTypeEnum.FLOAT.viewType) {
            setCurrentLayerId(layerData.getId())
            // refresh rect
            val cellView = getCellViewViaLayerId(layerData.getId())
            // Disabling the selection also makes param-edit callbacks finish their edit (see
            // enableLayerViaId).
            enableLayerViaId(layerData.getId(), false)
            // 选中层时，携带背景/复制层一起触控
            if (cellView != null) {
                val copyStaticCellViewList: MutableList<IStaticCellView>
                // For FRONT, the touch list is the cell followed by its BG and COPY translation
                // layers; for FLOAT, it is the cell's translation layers. The third argument to
                // updateViewList differs between the two.
                if (cellView.viewType == CellTypeEnum.FRONT.viewType) {
                    copyStaticCellViewList = ArrayList()
                    cellView.translationTypeLayerViews.forEach {
                        if (it.viewType == CellTypeEnum.BG.viewType || it.viewType == CellTypeEnum.COPY.viewType) {
                            copyStaticCellViewList.add(it)
                        }
                    }
                    // 选中的图层本身放在触控列表首位
                    copyStaticCellViewList.add(0, cellView)
                    getEditTouchView()?.updateViewList(cellView.layerId, copyStaticCellViewList, false)
                } else {
                    copyStaticCellViewList = cellView.translationTypeLayerViews
                    getEditTouchView()?.updateViewList(cellView.layerId, copyStaticCellViewList, true)
                }
                layerViewList = copyStaticCellViewList

                // FRONT layers frame their on-screen cell; FLOAT layers frame their scaled image
                // view.
                val layerRect: Rect? = if (cellView.viewType == CellTypeEnum.FRONT.viewType) {
                    getLayerScreenRect(layerData.getId())
                } else {
                    getLayerBitmapRect(layerData.getId())
                }
                layerRect?.let {
                    refreshLayerRect(it)
                    getEditTouchView()?.setLayerRect(it)
                }
            }

            // Each rect the overlay reports is applied to the selection frame; the call after the
            // branch applies the reported rect last.
            touchView?.rectCallback = { rect: Rect ->
                val currentCellView = getCurrentEditCellView()
                currentCellView?.let {
                    if (it.layer.getType() == "image") {
                        val headStickerRect = getLayerScreenRect(it.layerId!!)!!
                        refreshLayerRect(headStickerRect)
                    } else {
                        refreshLayerRect(rect)
                    }
                }
                refreshLayerRect(rect)
            }
            val newList = ArrayList<String?>()
            layerViewList.forEach {
                newList.add(it.layerId)
            }
        } else if (layerData.getType() == CellTypeEnum.DYTEXT.viewType) {
            // Only the selected dynamic text view edits and handles touch; the !! throws if the id
            // has no text view.
            touchView?.visibility = View.GONE
            // if select dynamicText layer show edit bar
            rootView?.let {
                it.dyTextViews.forEach {
                    it?.setInEdit(false)
                    it?.setHandleTouch(false)
                }

                val dyLayerView = it.getDyTextView(layerData.getId())
                dyLayerView?.setInEdit(true)
                dyLayerView?.setHandleTouch(true)
                refreshLayerRect(dyLayerView!!.getBorderRectOnScreen())

            }
        }
    }

    /**
     * Replaces a layer's image and records its local path: FRONT sets the source path and STROKE
     * the stroke path. BG only swaps the bitmap of the background cell that follows this cell.
     */
    override fun updateTargetLayerImg(bitmap: Bitmap, localPath: String, layerId: String, type: BitmapType) {
        rootView?.let {

            val cellView = it.getCellViewByLayerId(layerId)

            //update image view
            when (type) {
                BitmapType.FRONT -> {
                    cellView?.frontStaticImageView?.setImageBitmap(bitmap)
                    cellView?.staticElement?.setLocalImageSrcPath(localPath)

                }
                BitmapType.STROKE -> {
                    cellView?.strokeImageView?.setImageBitmap(bitmap)
                    cellView?.staticElement?.setStrokeImgPath(localPath)

                }

                BitmapType.BG -> {
                    // The BG target is the background cell that follows this cell's layer id.
                    // Nothing changes if the first lookup found no cell.
                    val cellView = rootView?.let { it.findBgCellView(cellView?.staticElement?.getLayerId()) }
                    cellView?.frontStaticImageView?.setImageBitmap(bitmap)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Video segmentation runs on the bitmap at inputBmpPath. No path, or a failed load, gives
     * SOURCE_BMP_NULL; isSave picks the dispatch.
     */
    override fun videoSegmentEdit(layId: String,isSave : Boolean) {
        val cellView = getCellViewViaLayerId(layId)
        if (cellView == null) {
            notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.LAYER_ID_ERROR)
            return
        }
        val videoParams = getParamManager().getParam(layId)
        var bitmap:Bitmap? = null
        if(!TextUtils.isEmpty(videoParams.inputBmpPath)){
            bitmap = BitmapLoader.loadBitmap(cellView.context, videoParams.inputBmpPath)
        }

        if (bitmap?.isRecycled == false) {
            handleVideoSegment(getTaskUid(layId),cellView.context,cellView,layId,bitmap){
                lastUid ->
                if(lastUid == getTaskUid(layId)){
                    val params = getParamManager().resolveActionType(layId, ActionType.VIDEO_SEGMENT)
                    if(isSave){
                        dispatchParamEdit(layId,params)
                    }else{
                        dispatchParamEditNoIO(layId,params)
                    }
                }else{
                    notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.TASK_UID_ERROR)
                }

            }
        } else {
            notifyEditError(ActionType.VIDEO_SEGMENT, MelleZaError.SOURCE_BMP_NULL)
        }
    }

    /**
     * Writes the same field as setAutoProcessBlock.
     */
    fun setResultCallback(callback: ((status: Boolean) -> Unit)?) {
        this.autoProcessBlock = callback
    }

    /**
     * Stores its argument as the background color that getBgColor returns.
     */
    fun setLayerOrder(index: Int) {
        this.bgColor = index
    }

    fun setExecutorService(service: ExecutorService?) {
        this.executorService = service
    }

    fun setTextConfigs(list: List<IDynamicTextConfig>) {
        this.dynamicTextConfigs = list
    }

    /**
     * Gives the paths, in order, to editable media cells in model order; for example, 3 paths for
     * 2 editable cells fill both and leave the third unused. finishBlock runs once all loadCount
     * loads have reported, or at once when loadCount is 0. Without a root view it is not called.
     */
    override fun setResToLayer(
        imgPaths: List<Pair<String, String>>,
        finishBlock: (() -> Unit)
    ) {
        val rootView = getRootView() ?: return
        val modelCellViews = rootView.modelCells
        var index = 0
        var finishedCount = 0
        val loadCount = minOf(imgPaths.size, modelCellViews.count { it.staticElement!!.type == "media" && it.staticElement!!.editbale == 1 })
        modelCellViews.forEachIndexed { cellIndex, cellView ->
            val staticElement = cellView.staticElement!!
            if (staticElement.type == "media" && staticElement.editbale == 1 && index < imgPaths.size) {
                val localPair = imgPaths[index]
                rootView.loadResToLayer(
                    staticElement.layerId,
                    localPair
                ) {
                    // Record the loaded image path and finish once every path that has a cell has been set
                    val loadedCell = modelCellViews[cellIndex]
                    // Recorded inside the load callback, where the cell's localImageTargetPath is
                    // read.
                    getParamManager().setLayerImagePath(
                        loadedCell.layerId,
                        loadedCell.staticElement!!.localImageTargetPath ?: ""
                    )
                    finishedCount++
                    if (finishedCount == loadCount) {
                        finishBlock()
                    }
                }
                index++
            }
        }
        if (loadCount == 0) finishBlock()
    }

    /**
     * Assigns the paths in order to editable media cells. It then records every cell's target path
     * as its image path, and gives each cell's image layers that same path as input.
     */
    override fun setBitmapToLayer(imgPaths: List<String>) {
        val rootView = getRootView() ?: return
        val modelCellViews = rootView.modelCells
        var index = 0
        modelCellViews.forEach {
            val staticElement = it.staticElement!!
            if (staticElement.type == "media" && staticElement.editbale == 1 && index < imgPaths.size) {
                val localPair = imgPaths[index]
                rootView.loadImageToLayer(
                    staticElement.layerId,
                    localPair
                )
                index++
            }
        }
        modelCellViews.forEach {
            getParamManager().setLayerImagePath(it.layerId,it.staticElement!!.localImageTargetPath ?: "")
        }

        modelCellViews.forEach{
            val cell = it as? StaticModelCellView?:return@forEach
            cell.imgTypeLayerViews?.apply {
                forEach {
                    val layerCell = it as IStaticCellView
                    val layerCellViewData = getParamManager().getParam(layerCell.layerId)
                    layerCellViewData.inputBmpPath= cell.staticElement!!.localImageTargetPath ?: ""
                    getParamManager().putParam(layerCell.layerId,layerCellViewData)
                }
            }
        }
    }

    /**
     * Cell types other than FRONT, FLOAT, BG and COPY fall back to the BG builder; both !! throw
     * without a root view or cell.
     */
    override fun getLayerData(layerId: String): ILayerImageData {
        val cellView = getRootView()!!.findCellView(layerId)!!
        return when (cellView.viewType) {
            CellTypeEnum.FRONT.viewType -> {
                buildBasicLayerImageData(cellView)
            }

            CellTypeEnum.FLOAT.viewType -> {
                buildLayerImageDataWithRef(cellView)
            }

            CellTypeEnum.BG.viewType -> {
                buildBgLayerImageData(layerId)
            }

            CellTypeEnum.COPY.viewType -> {
                buildCopyLayerImageData(layerId)
            }

            else -> {
                buildBgLayerImageData(layerId)
            }
        }

    }

    /**
     * Continues a layer's chain after actionType under a new task uid. isSave picks the dispatch,
     * and the third argument tells whether actionType is a non-param action.
     */
    override fun keepBmpEdit(layerId: String, actionType: ActionType, isSave: Boolean) {
        generateTaskUid(layerId)
        val params = getParamManager().resolveActionType(layerId, actionType)
        if (isSave)
            dispatchParamEdit(layerId,params,actionType.isNotParamAction())
        else
            dispatchParamEditNoIO(layerId,params,actionType.isNotParamAction())
    }

    /**
     * STROKE and BG only swap the bitmap. FRONT recycles the previously shown bitmap after the
     * swap, so the bitmap passed in must not be that one.
     */
    override fun updateTargetLayerImg(bitmap: Bitmap, layerId: String, type: BitmapType) {
        val rootView = getRootView() ?: return
        val cellView = rootView.findCellView(layerId)
        when (type) {
            BitmapType.STROKE -> {
                cellView?.strokeImageView?.setImageBitmap(bitmap)
            }

            BitmapType.FRONT -> {
                val oldBmp = (cellView?.frontStaticImageView?.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
                cellView?.frontStaticImageView?.setImageBitmap(bitmap)
                if (oldBmp != null && !oldBmp.isRecycled) {
                    oldBmp.recycle()
                }
            }

            BitmapType.BG -> {
                getRootView()?.findBgCellView(cellView?.staticElement?.layerId)?.frontStaticImageView?.setImageBitmap(
                    bitmap
                )
            }

            else -> {
            }
        }
    }

    // Forwards a click on the current editable media layer to the edit callback
    override fun onMediaLayerClicked(layerId: String) {
        getRootView()?.currentElementId?.let {
            getMelleZaCallback()?.editAbleMediaLayerClicked(it)
        }
    }

    /**
     * Filled by classifyLayers with the ids that come before the first editable media layer.
     */
    private val layerIdListWithoutVideo = mutableListOf<String>()

    /**
     * Filled by classifyLayers with the non-media ids that come after it.
     */
    private val layerListWithVideo = mutableListOf<String>()

    /** The template's length (compose.json's lifetime). */
    var timestamp: Long
        get() = lastUpdateTime
        set(value) {
            // The same field that getModelDuration reads.
            lastUpdateTime = value
        }

    /**
     * Puts the template's outline resources (outline/) from its source folder into the folder it is
     * edited in, when the two differ; false when they cannot be copied.
     */
    private fun applyStrokeFile(sourceRootPath: String?, rootPath: String?): Boolean {
        // Nothing is copied when either path is empty or both name the same folder.
        if (sourceRootPath.isNullOrEmpty() || rootPath.isNullOrEmpty() || sourceRootPath == rootPath) return true
        val source = File(sourceRootPath, "outline")
        val target = File(rootPath, "outline")
        // A missing source outline folder, or a target that already exists, counts as done; an
        // existing target is left as it is.
        if (!source.isDirectory || target.exists()) return true
        // copyRecursively overwrites files, and any exception it throws becomes false.
        return runCatching { source.copyRecursively(target, true) }.getOrDefault(false)
    }

    /**
     * Once the layout's fonts are on the device, builds the template's cells and text layers and
     * tells the callback the template is ready (InitConditionBlock); then done.
     */
    private fun applyLayout(layout: Layout, bean: ComposeBean?, done: () -> Unit) {
        initFontType(layout) {
            // A config cleared while fonts were loading stops here, and done is not called.
            val config = getMelleZaConfig() ?: return@initFontType
            // Builds the cells at once, passing a BooleanRef whose element is true and the compose
            // bean.
            InitConditionBlock(this, config, kotlin.jvm.internal.Ref.BooleanRef().apply { element = true }, bean)()
            done()
        }
    }

    /**
     * Internal entry to applyAudioLayers.
     */
    internal fun applyComposeConfig(config: IMelleZaConfig, bean: ComposeBean?) = applyAudioLayers(config, bean)

    /**
     * Needs a config and a layout; a null bean does nothing.
     */
    internal fun applyTextLayers(bean: ComposeBean?, layers: MutableList<Layer>) {
        val config = getMelleZaConfig() ?: return
        val layout = layout ?: return
        bean?.let { applyComposeBean(it, config, layout, layers) }
    }

    /** Builds a saved story's cells and text layers (InitConditionTextLayersCallback); then done. */
    private fun queryComposeLayers(layout: Layout?, storyConfig: IStoryConfig?, bean: ComposeBean?, done: (List<Layer>) -> Unit) {
        // Without a config nothing is built, and done is not called.
        val config = getMelleZaConfig() ?: return
        // Only text and dyText layers are passed to done.
        val textLayers = layout?.layers?.filter { it.type == "text" || it.type == "dyText" }.orEmpty()
        uiScope.launch {
            getRootView()?.initLayout(layout, bean, config)
            if (storyConfig != null) {
                // Story text layers are built with an empty compose bean when none was read.
                InitConditionTextLayersCallback(this@MelleZaComponent, storyConfig, bean ?: ComposeBean(), config)(emptyList())
            }
            done(textLayers)
        }
    }

    fun getOnCompleted(): (() -> Unit)? = onFinish

    fun setOnCompleted(block: (() -> Unit)?) {
        onFinish = block
    }

    fun getCoroutineDispatcher() = coroutineDispatcher

    /** The config, when the component has one (an edit cannot be put into effect without it). */
    fun checkPreCondition(): IMelleZaConfig? = getMelleZaConfig()

    /** The stroke settings of the current layer, as JSON (null without a current layer). */
    fun getStrokeEditParamJson(): String? {
        val layerId = getCurrentLayerId() ?: return null
        val param = getParamManager().getParam(layerId)
        return org.json.JSONObject().apply {
            put("strokeType", param.strokeType?.name)
            put("strokeRes", param.strokeRes)
            put("strokeWith", param.strokeWith.toDouble())
            put("strokeOutLine", param.strokeOutLine)
        }.toString()
    }

    /** Keeps the layer's edit after its automatic actions. */
    fun saveAutoEditParam(layerId: String) = saveParamEdit(layerId, true)

    /** The picture the layer's edits start from. */
    fun loadInputBitmap(context: Context, layerId: String): Bitmap? =
        BitmapLoader.load(context, getParamManager().getInputBmpPath(layerId))

    fun saveEngineBitmap(bitmap: Bitmap, cellView: IStaticCellView, strokeBitmap: Bitmap?) = saveEngineBmp(bitmap, cellView, strokeBitmap)

    /** Tells the edit callbacks a layer was switched off (its edits end). */
    private fun onLayerEnableChanged(layerId: String, enable: Boolean) {
        // Only disabling notifies; each callback's finishEdit is called.
        if (!enable) paramEditCallbacks.forEach { it.finishEdit() }
    }
}
