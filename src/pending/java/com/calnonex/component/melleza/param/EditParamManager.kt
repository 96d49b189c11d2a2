package com.calnonex.component.melleza.param

import android.content.Context
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.static_edit.ActionType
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

    /** Where the result of an edit of the layer is kept, beside the layer's input. */
    fun getEditPath(layerId: String, type: ActionType): String {
        val param = getParam(layerId)
        val dir = File(param.rootPath.ifEmpty { File(param.inputBmpPath).parent ?: "" }, "edit")
        return File(dir, "${layerId}_${type.type}.png").absolutePath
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
