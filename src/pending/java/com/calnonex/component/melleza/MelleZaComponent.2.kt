package com.calnonex.component.melleza

import android.graphics.Bitmap
import android.graphics.Point
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.AbsBmpEdit
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import com.calnonex.component.base.component.static_edit.icellview.IProperty
import com.calnonex.component.base.component.static_edit.icellview.IRef
import com.calnonex.component.base.component.static_edit.icellview.ITextInfo
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.melleza.bean.LayerImgData
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.bean.RefType
import com.calnonex.component.melleza.bean.typeadapter.ActionTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.PropertyTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.RefTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.TextInfoTypeAdapter
import com.calnonex.component.melleza.extension.downloadResource
import com.calnonex.component.melleza.view.EditTouchView
import com.calnonex.component.melleza.view.StaticModelRootView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Job
import utils.FontHelper
import bitmaputil.SizedBitmapLoader
import utils.TextFileUtils

class MelleZaComponent : IMelleZaComponent, StaticModelRootView.RootViewListener,
    AIGCEditInterface,
    StrokeEditInterface,
    SplitColorEditInterface,
    DoubleExposEditInterface, STEditInterface, TencentFaceDriverEditInterface,
    CutoutEditInterface,
    BgEditInterface, BokehEditInterface, VideoSegmentInterface, BlurEditInterface, TextEditInterface,
    FilterEditInterface, TencentFaceFusionEditInterface, SuperResolutionEditInterface,
    FloatEditInterface, LivePortraitEditInterface, AiVideoLtxEditInterface {

    override var config: IMelleZaConfig? = null
    private var job: Job? = null
    var finishCallback: (() -> Unit)? = null
    private var stickerConfigs: List<IStickerConfig>? = null
    var touchView: EditTouchView? = null
    private var musicConfig: IMusicConfig? = null
    private var layout: Layout? = null
    private var lastUpdateTime: Long = 0
    private var videoCount = 0
    private var actionCount = 0
    private var totalLayers = 0
    private var editEnabled = true
    private val logTag: String = com.calnonex.component.base.BuildConfig.LIBRARY_PACKAGE_NAME

    private var canvasSize: Point? = null

    override val bmpEdit: AbsBmpEdit = BmpEdit()

    private var executor: ExecutorService? =null

    private var actionResults: MutableMap<String, MutableList<ActionResult>> ?=null
    private var actionCompleted: ConcurrentHashMap<String, Boolean> ?=null
    private var intValueMap: MutableMap<String, Int>? = null
    private var stringValueMap: ConcurrentHashMap<String, String>? = null

    private fun applyConfigToRootView(): Boolean {
        val config = config ?: return false
        var reset = false
        // A new root view is created when the config asks for a reset or none exists yet. The old
        // one is released first, and true tells the caller that state was rebuilt.
        if (config.isResetStaticRootView || rootView == null) {
            this.rootView?.release()
            rootView = StaticModelRootView(config.context)
            reset = true
        }
        // These settings are applied on every call, so a reused root view picks up new sizes and
        // touch mode.
        this.rootView?.setEditable(config.canTouch)
        this.rootView?.setViewWidth(config.viewWith.toInt())
        this.rootView?.setViewHeight(config.viewHeight.toInt())
        this.rootView?.setEditUIListener(this)
        return reset
    }

    private fun readComposeBean(rootPath: String, decryt: Boolean): ComposeBean? {
        val config = config ?: return null
        // Returns null when there is no config, the file cannot be read, or parsing fails. Parse
        // errors are only printed.
        val result = TextFileUtils.readText(config.context, "$rootPath/compose.json", decryt) ?: return null
        var composeBean: ComposeBean? = null
        try {
            composeBean = Gson().fromJson(result, ComposeBean::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return composeBean
    }

    private fun readLayout(rootPath: String, decryt: Boolean): Layout? {
        val config = config ?: return null
        val result = TextFileUtils.readText(config.context, "$rootPath/layout.json", decryt)
        var composeBean: Layout? = null
        val gsonBuilder = GsonBuilder()
        // Layout holds interface-typed fields, which Gson cannot create on its own. These adapters
        // pick the concrete classes.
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

    private fun buildLayerBitmap(layerId: String): Bitmap? {
        val cellView = rootView!!.findCellView(layerId)!!
        val bitmapPath = config!!.rootPath + "/" + cellView.layer.path + "/thumb.png"
        // A prebuilt thumb.png in the layer folder takes precedence over compositing from the live
        // cell bitmaps.
        if (!File(bitmapPath).exists()) {
            val baseBitmap = cellView.p2Bitmap ?: return null
            var bitmap: Bitmap? = null
            // Each FLOAT cell referenced as a transition is merged with the base. If several
            // match, the last one wins.
            for (ref in cellView.layer.refs) {
                if (ref.type == RefType.REF_TRANSITION.string) {
                    val stickerCell = this.rootView?.findCellView(ref.id)
                    if (stickerCell != null && stickerCell.viewType == CellTypeEnum.FLOAT.viewType) {
                        val floatBitmap = stickerCell.p2Bitmap
                        if (floatBitmap != null) {
                            // Both inputs are copied so that the merge and the recycle below never
                            // touch the cells' own p2Bitmap.
                            val base = baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            val floatCopy = floatBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            // 合成
                            bitmap = if (cellView.layerId.toInt() < stickerCell.layerId.toInt()) {
                                this.mergeStrokeBitmap(base, floatCopy).copy(Bitmap.Config.ARGB_8888, true)
                            } else {
                                this.mergeStrokeBitmap(floatCopy, base).copy(Bitmap.Config.ARGB_8888, true)
                            }
                            SizedBitmapLoader.recycleBitmaps(base, floatCopy)
                        }
                    }
                }
            }
            // The result is always a fresh bitmap, even with no FLOAT ref, so the caller owns it
            // and may recycle it.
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

    private fun buildBgLayerImageData(result: String): ILayerImageData {
        val cellView = rootView!!.findCellView(result)!!

        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        // Only "media" layers can be replaced.
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        // A non-replaceable BG layer records the id of its last "image" ref, and a null id becomes
        // an empty string.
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

    private fun buildLayerImageDataWithRef(cellView: IStaticCellView): ILayerImageData {
        val layerImgData = LayerImgData()
        layerImgData.layerId = cellView.layerId
        layerImgData.isCanReplace = cellView.layer.type == "media"
        layerImgData.startTime = cellView.layer.start
        layerImgData.durationTime = cellView.layer.duration
        layerImgData.layerType = cellView.viewType
        // refId ends up as the layer id of the last ref that resolves to a FLOAT cell. Refs with
        // no cell are skipped.
        cellView.layer.refs.forEach {
            val cell = this.rootView?.findCellView(it.id)
            if (cell != null && cell.viewType == CellTypeEnum.FLOAT.viewType) {
                layerImgData.refId = cell.layerId
            }
        }
        return layerImgData
    }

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
     * Only totalLayers is reset here. videoCount and actionCount keep adding across calls.
     */
    private fun classifyLayers(layers: List<ILayer>) {
        totalLayers = 0
        for (i in layers.indices) {
            totalLayers++
            // 视频数量
            if (layers[i].editable == 1 && layers[i].type == "media") {
                videoCount++
            } else {
                val actions = layers[i].refs
                if (!actions.isNullOrEmpty()) {
                    actionCount++
                }
            }
            // 记录没有视频的id
            if (videoCount < 1) {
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
        var count = 0
        for (layer in layout.layers) {
            if (layer.type == "text" || layer.type == "dyText" || layer.type == "textEdit") {
                count++
            }
        }
        if (layout.AE_FT?.isNotEmpty() == true) {
            count += layout.AE_FT!!.size
        }
        // With no text layers and no AE_FT entries, complete runs right away, because no callback
        // would ever bring the count to zero.
        if (count == 0) {
            complete?.invoke()
            Logger2.log("count", "sync:finishBlock")
            return
        }
        for (layer in layout.layers) {
            if (layer.type == "text" || layer.type == "dyText" || layer.type == "textEdit") {
                // text and dyText layers take the font from text_info, and textEdit layers take it
                // from property. The matching field must be present, or the !! throws.
                val typeface = if (layer.type == "text" || layer.type == "dyText") {
                    layer.text_info!!.font_name
                } else if (layer.type == "textEdit") {
                    layer.property!!.typeface
                } else {
                    ""
                }
                val fontInfo = FontHelper.findFont(context!!, typeface)
                if (fontInfo == null) {
                    // A missing font is downloaded, and the count drops only in the download
                    // callback, so complete waits for it.
                    val taskUid = ComponentFactory.instance.getMelleZaComponent()?.getTaskUid(layer.id)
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
        // AE_FT entries are keyed by their index for the task uid, since they have no layer id.
        layout.AE_FT?.forEach {

            val fonts = it.typeface.toString()
            val fontInfo = FontHelper.findFont(this.context!!, fonts)
            if (fontInfo == null) {
                downloadResource(this,
                    ComponentFactory.instance.getMelleZaComponent()?.getTaskUid(it.index.toString()),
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

    override fun setEditEnable(editable: Boolean) {
        editEnabled = editable
    }
}
