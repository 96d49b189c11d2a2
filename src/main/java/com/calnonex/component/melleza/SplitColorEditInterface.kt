/*
 * Runs the split-colours effect on a layer's picture and stores the outcome as that layer's edit
 * in the param manager. runSplitColorEdit renders through the factory's component. It passes the
 * result to applySplitColorEdit unless the layer's task uid has changed in the meantime. The param
 * overload copies the effect's settings into the stored param. The bitmap overload then keeps the
 * bitmap, sets the action type and can save a JPEG off the main thread.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.SplitColorEditParam
import com.calnonex.component.base.component.edit.param.ISplitColorsEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import com.cydelor.mediabridgelib.bean.Filter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * split colours: the subject kept in colour over a tinted background
 */
interface SplitColorEditInterface : MelleZaHost {

    fun getSplitColorsEditParam(layerId: String): ISplitColorsEditParam? = getParamManager().getParam(layerId)

    /**
     * Runs the split-colours component on srcBitmap with the mask and the param's colours in the
     * one-pixel group, keeps the result and calls onResult with uid.
     */
    fun runSplitColorEdit(
        uid: String?,
        context: Context,
        parent: ViewGroup,
        layerId: String,
        param: SplitColorEditParam,
        srcBitmap: Bitmap,
        maskBitmap: Bitmap,
        onResult: (String?) -> Unit
    ) {
        // With no split-colours component, onResult gets uid at once and nothing is stored.
        val component = ComponentFactory.instance.splitColorsComponent ?: return onResult(uid)
        component.clearRes()
        component.setEffectConfig(parent, true, null)
        val effect = listOf<Pair<String, Any>?>("r" to param.r, "b" to param.b, "alpha" to param.alpha)
        component.handleSplitColorsWithoutUI(Filter(context, param.filterPath), srcBitmap, param.strength, effect, "mask" to maskBitmap) { result ->
            parent.removeAllViews()
            // When the layer's current task uid differs from uid, the result is dropped, though
            // onResult is still called.
            if (uid != getTaskUid(layerId)) {
                onResult(uid)
                return@handleSplitColorsWithoutUI
            }
            applySplitColorEdit(layerId, param, result, true) { onResult(uid) }
        }
    }

    fun saveSplitColorResult(layerId: String, param: SplitColorEditParam, bitmap: Bitmap, withIO: Boolean, finishBlock: () -> Unit) =
        applySplitColorEdit(layerId, param, bitmap, withIO, finishBlock)

    /** Keeps the split-colours result and its settings as the layer's edit (saved with IO). */
    fun applySplitColorEdit(layerId: String, param: SplitColorEditParam, bitmap: Bitmap, withIO: Boolean, finishBlock: () -> Unit) {
        val editParam = getParamManager().getParam(layerId)
        editParam.filterPath = param.filterPath
        // The param's r, b and alpha become the stored colour, angle and spread.
        editParam.scColor = param.r
        editParam.scAngle = param.b
        editParam.scSpread = param.alpha
        applySplitColorEdit(layerId, bitmap, withIO, finishBlock)
    }

    fun applySplitColorEdit(layerId: String, bitmap: Bitmap, withIO: Boolean = true, finishBlock: () -> Unit) {
        val editParam = getParamManager().getParam(layerId)
        editParam.p2_1 = bitmap
        getParamManager().setActionType(layerId, ActionType.SPLITCOLORS)
        val dir = workDir
        // Without IO, or with no work folder, the bitmap stays in memory only and finishBlock runs
        // right away on the calling thread.
        if (!withIO || dir == null) {
            finishBlock()
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // dir is joined by plain concatenation, so it must end with a separator. The file name
            // carries the current time in milliseconds.
            val path = saveBitmap(bitmap, dir + "thumb_split_colors_p2_1_" + System.currentTimeMillis() + ".jpg")
            withContext(Dispatchers.Main) {
                // An empty path from saveBitmap keeps the earlier p2_1Path. finishBlock runs on
                // the main thread either way.
                if (path.isNotEmpty()) editParam.p2_1Path = path
                finishBlock()
            }
        }
    }
}
