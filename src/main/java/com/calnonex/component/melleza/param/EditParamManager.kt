package com.calnonex.component.melleza.param

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The edit state of every layer of a static template: its LayerEditParam and the chain of edits
 * (action types) that make its picture, in order. An edit that finishes asks resolveActionType for
 * the next one; null ends the chain.
 */
class EditParamManager {
    private val params = ConcurrentHashMap<String, LayerEditParam>()
    private val chains = ConcurrentHashMap<String, MutableList<ActionType>>()
    private val uids = ConcurrentHashMap<String, String>()
    private val maskChecked = ConcurrentHashMap<String, Boolean>()

    /** The layer's edit state, made on first use. */
    fun getParam(layerId: String): LayerEditParam = params.getOrPut(layerId) { LayerEditParam(layerId) }

    operator fun get(layerId: String): LayerEditParam = getParam(layerId)

    operator fun set(layerId: String, param: IBaseEditParam) = putParam(layerId, param)

    fun putParam(layerId: String, param: IBaseEditParam) {
        if (param is LayerEditParam) params[layerId] = param
    }

    /** Adds the action to the end of the layer's chain (once). */
    fun setActionType(layerId: String, type: ActionType?) {
        type ?: return
        val chain = chains.getOrPut(layerId) { mutableListOf() }
        synchronized(chain) {
            if (!chain.contains(type)) chain.add(type)
        }
    }

    fun setType(layerId: String, type: ActionType?) = setActionType(layerId, type)

    /** The layer's last recorded action, or null. */
    fun getActionType(layerId: String): ActionType? = chains[layerId]?.lastOrNull()

    /** The edit after done in the layer's chain (the first when done is null); null at the end. */
    fun resolveActionType(layerId: String, done: ActionType?): ActionType? {
        val chain = chains[layerId] ?: return null
        synchronized(chain) {
            if (done == null) return chain.firstOrNull()
            val i = chain.indexOf(done)
            return if (i < 0 || i + 1 >= chain.size) null else chain[i + 1]
        }
    }

    fun hasBmpEdit(layerId: String): Boolean = chains[layerId]?.isNotEmpty() == true

    /** A new uid for the layer's current run of an action; results of older runs are stale. */
    fun getActionUid(layerId: String, type: ActionType): String =
        "${layerId}_${type.type}_${System.nanoTime()}".also { uids[layerId] = it }

    fun getInputBmpPath(layerId: String): String = getParam(layerId).inputBmpPath

    /** Where the result of the layer's edit of that type was saved ("" when it has none). */
    fun getEditPath(layerId: String, type: ActionType): String {
        val param = getParam(layerId)
        return when (type) {
            ActionType.BOKEH -> param.bokehP2_1Path
            ActionType.BLUR -> param.blurP2_1Path
            ActionType.FILTER, ActionType.FILTER_BUILT_IN -> param.filterP2_1Path
            ActionType.MULTIEXP -> param.doubleExposureP2_1Path
            ActionType.OUTLINE -> param.strokeBmpPath
            ActionType.BG -> param.bgPath
            ActionType.TENCENT_FACE_FUSION -> param.tencentFaceFusionP2_1Path
            ActionType.TENCENT_FACE_DRIVEN -> param.tencentFaceDrivenP2_1Path
            ActionType.LIVE_PORTRAIT -> param.livePortraitP2_1Path
            ActionType.AIVIDEO_LTX -> param.aiVideoLtxP2_1Path
            ActionType.SUPER_RESOLUTION -> param.superResolutionP2_1Path
            ActionType.VIDEO_SEGMENT -> param.videoSegmentP2_1Path
            ActionType.SEGMENT, ActionType.SPLITCOLORS -> param.p2_1Path
            else -> param.stP2_1Path
        }
    }

    fun getEditResultPath(layerId: String, type: ActionType): String = getEditPath(layerId, type)

    /** The saved result of the layer's edit of that type, when its file is there; else "". */
    fun getCachePath(layerId: String, type: ActionType): String =
        getEditPath(layerId, type).takeIf { it.isNotEmpty() && File(it).exists() } ?: ""

    /** What an edit of that type starts from: the result of the edit before it, else the layer's input. */
    fun getActionInputPath(layerId: String, type: ActionType): String {
        val chain = chains[layerId]
        val before = chain?.let { synchronized(it) { it.indexOf(type).takeIf { i -> i > 0 }?.let { i -> it[i - 1] } } }
        return before?.let { getEditPath(layerId, it) }?.takeIf { it.isNotEmpty() } ?: getParam(layerId).inputBmpPath
    }

    /** The subject's mask a segment of the layer made, and where it was saved. */
    fun setMaskResult(layerId: String, mask: Bitmap?, maskPath: String) {
        val param = getParam(layerId)
        param.maskBmp = mask
        if (maskPath.isNotEmpty()) param.maskPath = maskPath
        finishMaskCheck(layerId)
    }

    /** The picture the layer shows, which its edits start from. */
    fun setLayerImagePath(layerId: String, path: String) {
        getParam(layerId).inputBmpPath = path
    }

    fun putLocalImagePath(layerId: String, path: String) = setLayerImagePath(layerId, path)

    /** Lets go of the layers' edited pictures (their files stay). */
    fun releaseP2_1() {
        params.values.forEach {
            if (it.p2_1?.isRecycled == false) it.p2_1?.recycle()
            it.p2_1 = null
        }
    }

    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean = f.declaredClass == Bitmap::class.java
        override fun shouldSkipClass(clazz: Class<*>): Boolean = clazz == Bitmap::class.java
    }).create()

    /** Writes every layer's edit state (without its pictures) to path, as JSON. */
    fun saveParams(path: String) = File(path).apply { parentFile?.mkdirs() }.writeText(gson.toJson(HashMap(params)))

    /** Writes every layer's chain of edits to path, as JSON. */
    fun saveActions(path: String) =
        File(path).apply { parentFile?.mkdirs() }.writeText(gson.toJson(chains.mapValues { (_, v) -> v.map { it.name } }))

    fun loadEditParams(path: String) {
        val file = File(path).takeIf { it.exists() } ?: return
        val map: Map<String, LayerEditParam>? = gson.fromJson(file.readText(), object : TypeToken<Map<String, LayerEditParam>>() {}.type)
        map?.forEach { (id, p) -> params[id] = p }
    }

    fun loadActions(path: String) {
        val file = File(path).takeIf { it.exists() } ?: return
        val map: Map<String, List<String>>? = gson.fromJson(file.readText(), object : TypeToken<Map<String, List<String>>>() {}.type)
        map?.forEach { (id, names) -> chains[id] = names.mapNotNull { n -> ActionType.values().firstOrNull { it.name == n } }.toMutableList() }
    }

    fun getLayerFilterPath(layerId: String, type: ActionType): String = getParam(layerId).filterPath

    /** Marks the layer's subject mask as made, so later edits reuse it. */
    fun finishMaskCheck(layerId: String) {
        maskChecked[layerId] = true
    }

    fun isMaskChecked(layerId: String): Boolean = maskChecked[layerId] == true

    /** Reloads the layer's saved pictures from their paths after they were released. */
    fun restoreLayerParam(context: Context, layerId: String) {
        val param = params[layerId] ?: return
        if (param.p2_1 == null && param.p2_1Path.isNotEmpty()) {
            param.p2_1 = com.calnonex.component.melleza.BitmapLoader.load(context, param.p2_1Path)
        }
        if (param.maskBmp == null && param.maskPath.isNotEmpty()) {
            param.maskBmp = com.calnonex.component.melleza.BitmapLoader.load(context, param.maskPath)
        }
    }

    /** Forgets the layer's edits, for a new picture put into it. */
    fun clearLayerBmpForReplace(layerId: String) {
        params.remove(layerId)?.releaseBmp()
        chains.remove(layerId)
        maskChecked.remove(layerId)
    }

    fun removeLayerEditParam(layerId: String) = clearLayerBmpForReplace(layerId)

    fun clearAll() {
        params.values.forEach { it.releaseBmp() }
        params.clear()
        chains.clear()
        uids.clear()
        maskChecked.clear()
    }
}
