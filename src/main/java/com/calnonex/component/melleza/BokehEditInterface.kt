/*
 * Adds bokeh editing to the host through default interface methods: restoring a layer's saved
 * bokeh state, running a blur or bokeh effect off the main thread, and writing the results back
 * into that layer's edit param. Both effect paths compare the uid returned by their callback with
 * the layer's current task uid. On a mismatch they only report through finishBlock. Accepted
 * results are written into the param from getParamManager and committed with putParam and
 * setActionType(BOKEH). File writes run on Dispatchers.IO, and the param updates then move to
 * Dispatchers.Main before finishBlock runs.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.cydelor.facesegment.FaceSegmentView.BokehType
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.component.edit.param.BokehEditParam
import com.calnonex.component.base.component.edit.param.IBaseEditParam
import com.calnonex.component.base.component.edit.param.IBokehEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface BokehEditInterface: MelleZaHost{
    /**
     * Returns the layer's param only when both the bokeh edit image and a mask can be loaded.
     * Otherwise it returns null and leaves the param untouched, because its fields are assigned
     * only inside the success branch.
     */
    fun getBokehEditParam(layerId: String): IBokehEditParam? {
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val param = getParamManager().getParam(layerId)
        val context = cellView.context
        val p2_1Path =
            getParamManager().getEditPath(layerId, ActionType.BOKEH)
        val p2_1Bitmap: Bitmap? = BitmapLoader.load(context, p2_1Path)
        var maskBmp = param.maskBmp
        // A recycled in-memory mask cannot be drawn, so it is dropped and reloaded from maskPath.
        // An empty maskPath leaves it null, which makes the method return null.
        if (maskBmp == null || maskBmp.isRecycled) {
            val maskPath = param.maskPath
            maskBmp = null
            if (maskPath.isNotEmpty()) {
                maskBmp = BitmapLoader.load(context, maskPath)
            }
        }

        if (p2_1Bitmap != null && maskBmp != null) {
            param.maskBmp = maskBmp
            param.p2_1 = p2_1Bitmap
            val p2_1ThumbPath = param.p2_1Path
            // The UI bitmap is loaded separately only when param.p2_1Path is non-empty and differs
            // from the edit path. Otherwise the full bitmap is shared as uiP2_1, and
            // updateBokehLayer checks for that sharing before recycling.
            if (p2_1Path != p2_1ThumbPath && p2_1ThumbPath.isNotEmpty()) {
                param.uiP2_1 = BitmapLoader.load(context, p2_1ThumbPath)
            } else {
                param.uiP2_1 = p2_1Bitmap
            }
            return param
        }
        return null
    }
    fun handleLayerDefaultBokeh(
        uid: String?,
        cellView: IStaticCellView,
        actions: java.util.ArrayList<IAction>,
        action: IAction,
        maskBmp: Bitmap,
        sourceBitmap: Bitmap,
        finishBlock: (String?) -> Unit
    ) {
        // The `!!` throws at once if the factory holds no blur component, before any coroutine
        // starts.
        val blurComponent: IBlurComponent =
            ComponentFactory.instance.blurComponent!!
        GlobalScope.launch {
            val context = cellView.context
            blurComponent.getBlurWithoutUI(
                context,
                action,
                maskBmp,
                sourceBitmap
            ) { blurBitmap ->
                // a newer task has taken over this layer: report and skip the result
                if (uid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(cellView.layerId)) {
                    finishBlock(uid)
                    return@getBlurWithoutUI
                }
                // updateBokehLayer runs before finishBlock, so the caller is notified only after
                // the layer param is committed. maskBmp is recycled last, after the update.
                uiScope.launch {
                    updateBokehLayer(
                        cellView.layerId,
                        toBokehType(action.bokehType),
                        action.intensity ?: 0f,
                        blurBitmap,
                    )
                    finishBlock(uid)
                    SizedBitmapLoader.recycle(maskBmp)
                }
            }
        }
    }
    fun applyBokeh(
        uid: String?,
        context: Context,
        layId: String,
        sourceBitmap: Bitmap,
        maskBmp: Bitmap,
        bokenType: BokehType,
        strength: Float,
        saveThumb: Boolean,
        finishBlock: (String?) -> Unit
    ) {
        val effectParam =
            BokehEditParam(sourceBitmap, context, maskBmp, uid, layId)
        effectParam.bokehType = bokenType
        // toInt truncates toward zero, so a strength of 37.9 gives level 37, while the param below
        // keeps the unrounded 37.9f.
        effectParam.level = strength.toInt()
        Logger2.log("edit_param", "start bokenEdit")
        // The param is fetched before the effect starts, and the callback writes into this same
        // reference.
        val localParam = getParamManager().getParam(layId)
        bmpEdit.doBoken(effectParam) { bitmap, taskUid ->
            // a newer task has taken over this layer: drop the result
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)) {
                // The stale result is recycled without touching the param, and finishBlock still
                // receives the callback's uid.
                SizedBitmapLoader.recycle(bitmap)
                finishBlock(taskUid)
                return@doBoken
            }
            val param: IBaseEditParam = localParam
            // These fields are set at once, then saveBokehResultAsync sets them again together
            // with the mask state and commits the param.
            param.p2_1 = bitmap
            param.bokehType = bokenType
            param.bokehStrength = strength
            saveBokehResultAsync(layId, bokenType, strength, bitmap, maskBmp, saveThumb) {
                finishBlock(taskUid)
            }
        }
    }
    fun saveBokehResultAsync(
        layerId: String, blurType: BokehType,
        blurStrength: Float, blurBitmap: Bitmap,
        maskBmp: Bitmap, saveThumb: Boolean,
        finishBlock: (() -> Unit)?
    ) {
        val cacheDirPath = workDir
        // Without a work directory nothing is saved or committed, but finishBlock still runs so
        // the caller is not left waiting.
        if (cacheDirPath == null) {
            finishBlock?.invoke()
            return
        }
        val param = getParamManager().getParam(layerId)
        if (saveThumb) {
            CoroutineScope(Dispatchers.IO).launch {
                var bokehP2_1Path = ""
                // This check is always true here, because the outer branch already requires
                // saveThumb.
                if (saveThumb) {
                    val destPath = cacheDirPath +
                            "thumb_bokeh_p2_1_" + System.currentTimeMillis() + ".jpg"
                    bokehP2_1Path =
                        saveBitmap(blurBitmap, destPath)
                }
                // The mask save is started with async and awaited right away. A null result is
                // stored as an empty maskPath.
                val deferred = async {
                    val maskPath =
                        saveMaskBitmap(maskBmp)
                    maskPath
                }
                //在协程中等待结果
                val maskPath = deferred.await() ?: ""
                Logger2.log("edit_param", "save bokenEdit result")
                // The param writes land on Main after this function has returned, and finishBlock
                // runs only after them.
                withContext(Dispatchers.Main) {
                    param.maskPath = maskPath
                    param.maskBmp = maskBmp
                    param.p2_1 = blurBitmap
                    param.bokehType = blurType
                    param.bokehStrength = blurStrength
                    // An empty thumbnail path keeps the previous bokehP2_1Path.
                    if (bokehP2_1Path.isNotEmpty()) {
                        param.bokehP2_1Path = bokehP2_1Path
                    }
                    param.maskChanged = true
                    getParamManager().setActionType(layerId, ActionType.BOKEH)
                    getParamManager().putParam(layerId, param)
                    finishBlock?.invoke()
                }
            }
        } else {
            // Without a thumbnail the mask is not written to disk, maskPath keeps its old value,
            // and the commit and finishBlock run synchronously on the caller's thread.
            param.maskBmp = maskBmp
            param.p2_1 = blurBitmap
            param.bokehType = blurType
            param.bokehStrength = blurStrength
            param.maskChanged = true
            getParamManager().setActionType(layerId, ActionType.BOKEH)
            getParamManager().putParam(layerId, param)
            finishBlock?.invoke()
        }
    }
    fun saveNewBokehBmpAsync(layerId: String, bokehBmp: Bitmap, finishBlock: () -> Unit) {
        val cacheDirPath = workDir
        if (cacheDirPath == null) {
            finishBlock()
            return
        }
        val param = getParamManager().getParam(layerId)
        CoroutineScope(Dispatchers.IO).launch {
            // workDir is joined by plain concatenation, so it must end with a separator for the
            // file to land inside it. The millisecond timestamp keeps successive names apart.
            val bokehP2_1Path = cacheDirPath +
                    "thumb_bokeh_p2_1_" + System.currentTimeMillis() + ".jpg"
            saveBitmap(bokehBmp, bokehP2_1Path)
            // The path is assigned whatever saveBitmap returned. This write and finishBlock are
            // both posted to Main.
            Logger2.log(
                "edit_param",
                "update Layer: $layerId`s bokeh result:" + bokehP2_1Path
            )
            withContext(Dispatchers.Main) {
                param.bokehP2_1Path = bokehP2_1Path
                finishBlock()
            }
        }
    }
    /**
     * Commits synchronously on the calling thread. A null bitmap clears p2_1, after the old bitmap
     * has been recycled when the checks below allow it.
     */
    fun updateBokehLayer(
        layerId: String,
        bokehType: BokehType,
        strength: Float,
        bitmap: Bitmap?
    ) {
        val param = getParamManager().getParam(layerId)
        param.bokehStrength = strength
        param.bokehType = bokehType
        // The old bitmap is recycled before the reference is overwritten, since it cannot be
        // reached afterwards, unless it is the new bitmap or is shared as the UI bitmap.
        if (param.p2_1 !== bitmap && param.p2_1 !== param.uiP2_1) {
            param.p2_1?.recycle()
        }
        param.p2_1 = bitmap
        getParamManager().putParam(layerId, param)
        getParamManager().setActionType(layerId, ActionType.BOKEH)
    }
}
