/*
 * Runs the double-exposure step for a layer and stores its result. applyDoubleExposure (through
 * bmpEdit) and runMultiExp (through the shared multi-exposure component) produce a result bitmap.
 * That bitmap goes to saveMultiExpResultAsync, which writes it into the layer's param and sets the
 * layer's action type to MULTIEXP. getDoubleExposureParam works the other way when an effect is
 * restored: it reloads the result, mask and UI bitmaps from stored paths. Each effect callback
 * compares its task id with melleZaComponent's current uid for the layer, so a job that is no
 * longer current reports back without saving.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.DoubleExposureParam
import com.calnonex.component.base.component.edit.param.IDoubleExposureParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.static_edit.icellview.IAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface DoubleExposEditInterface : MelleZaHost {

    /**
     * 恢复双重曝光效果时获取参数
     */
    fun getDoubleExposureParam(layerId: String): IDoubleExposureParam? {
        // Returns null when the layer has no cell view. The cell view only supplies the Context
        // used to load bitmaps.
        val cellView =
            getCellViewViaLayerId(layerId) ?: return null
        val param =
            getParamManager().getParam(layerId)
        val context = cellView.context
        // The stored MULTIEXP action uid is used as the path from which the result bitmap is
        // loaded.
        val uid = getParamManager().getActionUid(layerId, ActionType.MULTIEXP)
        val iMultiExpP2Bitmap = BitmapLoader.loadBitmap(context, uid)
        var maskBitmap = param.getMaskBmp()
        // The check `!= false` holds when the mask is null and when it has been recycled, so both
        // cases reload the mask from maskPath.
        if (maskBitmap?.isRecycled != false) {
            maskBitmap = BitmapLoader.loadBitmap(context, param.maskPath)
        }
        iMultiExpP2Bitmap ?: return null
        param.setP2_1(iMultiExpP2Bitmap)
        param.setMaskBmp(maskBitmap)
        val p2Path = param.getP2_1Path()
        // When the UI path is empty or equals the uid, the result bitmap is reused as the UI
        // bitmap instead of loading a second copy.
        if (uid == p2Path || p2Path.isEmpty()) {
            param.setUiP2_1(iMultiExpP2Bitmap)
        } else {
            val uiP2 = BitmapLoader.loadBitmap(context, p2Path)
            param.setUiP2_1(uiP2)
        }
        return param
    }

    fun runMultiExp(
        taskId: String?,
        cellView: IStaticCellView,
        actions: ArrayList<IAction>,
        action: IAction,
        sourceBitmap: Bitmap,
        maskBitmap: Bitmap,
        filterPath: String,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        // The `!!` throws if the factory has no multi-exposure component, so one must exist before
        // this is called.
        val multiExpComponent = ComponentFactory.instance.multiExpComponent!!

        // This 3x3 identity matrix is passed to the filter as "mat" and is also stored with the
        // saved result.
        val mat = floatArrayOf(
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f
        )

        // The effect runs at a fixed strength of 1.0 with the given mask. The lambda receives the
        // processed bitmap.
        multiExpComponent.handleMultiExpWithoutUI(
            Filter(getContext(), filterPath),
            sourceBitmap,
            1.0f,
            "mat" to mat,
            "mask" to maskBitmap
        ) { multiexpBitmap: Bitmap ->
            //check the owner of this component
            if (taskId != ComponentFactory.instance.melleZaComponent!!
                    .getTaskUid(cellView.layerId)
            ) {
                // A stale task reports ActionResult(false) with its own taskId. It returns without
                // saving and without releasing the component.
                finishBlock(cellView.layerId, ActionResult(false, action), taskId)
                return@handleMultiExpWithoutUI
            }
            // The shared component is paused, destroyed and cleared before the save, so the next
            // job starts from a fresh state.
            multiExpComponent.onPause()
            multiExpComponent.onDestory()
            multiExpComponent.clearRes()
            // Intensity is passed as null here, so the stored strength becomes 0f.
            saveMultiExpResultAsync(
                cellView.layerId,
                filterPath,
                null,
                mat,
                multiexpBitmap
            ) {
                finishBlock(cellView.layerId, ActionResult(true, action), taskId)
            }
        }
    }

    //设置多重曝光配置
    private fun resetMultiExpComponent(group: ViewGroup) {
        // These are null-safe calls, so nothing happens when no component exists. The component is
        // reconfigured for the given group.
        val multiExpComponent = ComponentFactory.instance.multiExpComponent
        multiExpComponent?.onPause()
        multiExpComponent?.onDestory()
        multiExpComponent?.clearRes()
        multiExpComponent?.setEffectConfig(group, true, null)
    }

    fun applyDoubleExposure(
        taskId: String?,
        context: Context,
        viewGroup: ViewGroup,
        layId: String,
        filterPath: String,
        intensity: Float,
        sourceBmp: Bitmap,
        mat: FloatArray,
        isNeedIOResult: Boolean,
        finishBlock: (taskId: String?) -> Unit
    ) {
        resetMultiExpComponent(viewGroup)
        val statusParam =
            getParamManager().getParam(layId)

        val maskBitmapPath = statusParam.maskPath
        // An empty maskPath means no mask, and DoubleExposureParam then receives null.
        val maskBitmap = if (maskBitmapPath.isEmpty()) {
            null
        } else {
            BitmapLoader.loadBitmap(context, maskBitmapPath)
        }

        val param = DoubleExposureParam(sourceBmp, context, taskId, layId)
        param.setFilterPath(filterPath)
        param.setStrength(intensity)
        param.setMaskBitmap(maskBitmap)
        param.setMat(mat)

        Logger2.d("edit_param","Ready to do Double Exposure")

        bmpEdit.doDoubleExposure(
            param
        ) { newSource, uid ->
            //check the owner of this component
            if (uid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)) {
                // A stale result is recycled, but finishBlock is still called with its uid so the
                // caller is not left waiting.
                SizedBitmapLoader.recycleBitmap(newSource)
                finishBlock(uid)
                return@doDoubleExposure
            }
            saveMultiExpResultAsync(
                layId,
                filterPath,
                intensity,
                mat,
                newSource,
                isNeedIOResult
            ) {
                finishBlock(uid)
            }
        }
    }

    //保存特效结果
    fun saveMultiExpResultAsync(
        layerId: String,
        filterPath: String?,
        intensity: Float?,
        mat: FloatArray,
        resultBmp: Bitmap,
        isNeedIOResult: Boolean = true,
        finishBlock: (() -> Unit)?
    ) {
        // With no workDir, finishBlock runs without touching the param, and the layer keeps its
        // previous state.
        val cachePath = workDir
        if (cachePath == null) {
            finishBlock?.invoke()
            return
        }
        // The I/O branch writes a JPEG on the IO dispatcher and then updates the param on Main.
        // The other branch updates the param at once and leaves doubleExposureP2_1Path unchanged.
        if (isNeedIOResult) {
            CoroutineScope(Dispatchers.IO).launch {
                val fileName = if (isNeedIOResult) "thumb_multi_exp_p2_1_${System.currentTimeMillis()}" + ".jpg"
                else ""
                val newPath = if (isNeedIOResult) {
                    // The file name is joined to cachePath with no separator, so workDir must end
                    // with one. An example is <workDir>thumb_multi_exp_p2_1_<millis>.jpg.
                    val path = "$cachePath$fileName"
                    saveBitmapToLocal(
                        resultBmp,
                        path
                    )
                } else {
                    ""
                }
                // The param is read, changed and put back on the main thread, after the file write
                // has finished.
                withContext(Dispatchers.Main) {
                    val param = getParamManager().getParam(layerId)
                    param.doubleExposureFilterPath = filterPath ?: ""
                    // A null intensity is stored as 0f.
                    param.doubleExposureStrength = intensity ?: 0f
                    param.doubleExposureMat = mat
                    param.setP2_1(resultBmp)
                    param.doubleExposureP2_1Path = newPath
                    getParamManager().putParam(layerId, param)
                    getParamManager().setActionType(layerId, ActionType.MULTIEXP)
                    finishBlock?.invoke()
                }
            }
        } else {
            // This runs synchronously on the caller's thread, so finishBlock has already run by
            // the time this method returns.
            val param = getParamManager().getParam(layerId)
            param.doubleExposureFilterPath = filterPath ?: ""
            param.doubleExposureStrength = intensity ?: 0f
            param.doubleExposureMat = mat
            param.setP2_1(resultBmp)
            getParamManager().putParam(layerId, param)
            getParamManager().setActionType(layerId, ActionType.MULTIEXP)
            finishBlock?.invoke()
        }
    }

    //保存特效结果
    fun saveNewDoubleExposureBmpAsync(
        layerId: String,
        doubleExposureBmp: Bitmap,
        finishBlock: () -> Unit
    ) {
        // The param object is fetched before the coroutine starts. The coroutine later sets its
        // path directly, without calling putParam.
        val doubleExposureParam =
            getParamManager().getParam(layerId)
        CoroutineScope(Dispatchers.IO).launch {
            val cachePath = workDir
            val fileName = "thumb_multi_exp_p2_1_${System.currentTimeMillis()}" + ".jpg"
            val path = "$cachePath$fileName"
            saveBitmapToLocal(
                doubleExposureBmp,
                path
            )
            // The computed path is assigned here, whereas saveMultiExpResultAsync stores the value
            // returned by saveBitmapToLocal.
            doubleExposureParam.doubleExposureP2_1Path = path
            Logger2.d("edit_param","update Layer: $layerId`s double exposure result:$path")
            withContext(Dispatchers.Main) {
                // finishBlock runs on Main only after the file write and the path update are done.
                finishBlock()
            }
        }
    }

}
