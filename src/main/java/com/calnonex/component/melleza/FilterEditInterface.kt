/*
 * Applies filters to a layer's bitmap and records the outcome in the per-layer edit params held by
 * the param manager. Filtering runs either through the filter component without UI or through
 * bmpEdit.doFilter on a one-pixel view group. Each callback compares the returned task uid with
 * the component's current uid for that layer, dropping stale results but still calling
 * finishBlock. Fresh results are saved as JPEG thumbnails in workDir on the IO dispatcher, and
 * updateLayerFilterParam then stores them on the main thread and marks the layer's action as
 * FILTER.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.FilterEditParam
import com.calnonex.component.base.component.edit.param.IFilterEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import bitmaputil.SizedBitmapLoader

/**
 * @Description: 滤镜编辑
 */
interface FilterEditInterface : MelleZaHost {
    /**
     * Returns null when the layer has no cell view or the stored filter bitmap fails to load.
     * Without needDecryt, the stored param is cast and returned without loading any bitmap.
     */
    fun getFilterEditParam(layerId: String, needDecryt: Boolean): IFilterEditParam? {
        val cellView = getCellViewViaLayerId(layerId) ?: return null
        val param = getParamManager().getParam(layerId)
        if (!needDecryt) {
            return param as IFilterEditParam
        }

        val context = cellView.context
        val p2_1 = getParamManager().getLayerFilterPath(layerId, ActionType.FILTER)
        val bmpP2_1 = BitmapLoader.loadBitmap(context,p2_1) ?: return null
        param.setP2_1(bmpP2_1)

        val uiP2_1Path = param.getP2_1Path()
        // A separate UI bitmap is loaded only when its path is set and differs from the filter
        // path. Otherwise the already decoded filter bitmap is reused for the UI slot.
        if (p2_1 != uiP2_1Path && uiP2_1Path.isNotEmpty()) {
            val uiP2_1 = BitmapLoader.loadBitmap(context, uiP2_1Path)
            param.setUiP2_1(uiP2_1)
        } else {
            param.setUiP2_1(bmpP2_1)
        }
        return param
    }

    /**
     *   用默认滤镜处理源图，保存结果并更新图层滤镜参数
     */
    fun handleLayerDefaultFilter(
        taskUid: String?,
        layerId: String,
        isPreview: Boolean,
        filterPath: String,
        sourceBitmap: Bitmap,
        strength: Float,
        finishBlock: (String?) -> Unit
    ) {
        val filterComponent = ComponentFactory.instance.filterComponent!!
        val filter = Filter(getContext(), filterPath, false)
        filterComponent.handleFilterWithoutUI(
            true, filter, sourceBitmap, strength
        ) {
            // A result whose task uid no longer matches the layer's current one is ignored.
            // finishBlock still runs, so the caller always hears back.
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layerId)) {
                finishBlock(taskUid)
                return@handleFilterWithoutUI
            }
            if (it == null) {
                finishBlock(taskUid)
                return@handleFilterWithoutUI
            }
            // The file write runs on IO; the param update and callback switch back to Main
            // afterwards.
            CoroutineScope(Dispatchers.IO).launch {
                val thumbPath =
                    workDir + "thumb_filter_p2_1_" + System.currentTimeMillis() + ".jpg"
                saveBitmap(it, thumbPath)
                withContext(Dispatchers.Main) {
                    // Passes false as toDecrypt, whereas saveFilterResultAsync stores its results
                    // with true.
                    updateLayerFilterParam(layerId, it, filter.path, thumbPath, strength,false)
                    finishBlock(taskUid)
                }
            }
        }
    }

    private fun ViewGroup.clearFilterEffect() {
        val filterComponent = ComponentFactory.instance.filterComponent
        filterComponent?.clearRes()
        filterComponent?.setEffectConfig(this, true)
    }

    fun doLayerFilter(
        path: String?,
        layId: String,
        filterPath: String,
        strength: Float,
        onePixelGroup: ViewGroup,
        isNeedDecryt: Boolean,
        context: Context,
        bgBmp: Bitmap,
        p2_1: Bitmap?,
        needSave: Boolean,
        finishBlock: (String) -> Unit
    ) {
        // Clears the previous filter resources and effect configuration before the new request is
        // built.
        onePixelGroup.clearFilterEffect()
        val param =
            FilterEditParam(bgBmp, context, path, layId)
        param.setFilterStrength(strength)
        param.setNeedDecrypt(isNeedDecryt)
        param.setOnePixelGroup(onePixelGroup)
        param.setPath(filterPath)
        param.setFrontBmp(p2_1)
        bmpEdit.doFilter(param) { renderBmp, taskUid ->
            onePixelGroup.removeAllViews()
            // A stale render is recycled here, because nothing else will take ownership of it.
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)) {
                SizedBitmapLoader.recycle(renderBmp)
                finishBlock(taskUid ?: "")
                return@doFilter
            }
            // A null render ends the run without touching the stored param.
            renderBmp?:let {
                finishBlock(taskUid ?: "")
                return@doFilter
            }
            // needSave decides whether a thumbnail file is written before the param is updated.
            saveFilterResultAsync(layId, filterPath, strength, renderBmp, needSave) {
                finishBlock(taskUid ?: "")
            }
        }
    }

    fun saveFilterResultAsync(layerId: String, filterPath: String, strength: Float, filterBitmap: Bitmap, needThumb: Boolean, finishBlock: (() -> Unit)?) {
        // When needThumb is false, the param is updated synchronously with an empty thumbnail
        // path. updateLayerFilterParam treats that empty path as "keep the current thumbnail
        // path".
        if (needThumb) {
            CoroutineScope(Dispatchers.IO).launch {
                val thumbDir = workDir
                val p2_1Path = if (needThumb) {
                    // The timestamp is offset by 20 ms, so the name differs from one built from
                    // the unshifted time in the same millisecond.
                    val thumbPath = thumbDir + "thumb_filter_p2_1_" + (System.currentTimeMillis()+20) + ".jpg"
                    // The value returned by saveBitmap becomes the path stored on the param.
                    saveBitmap(filterBitmap, thumbPath)
                } else {
                    ""
                }
                withContext(Dispatchers.Main) {
                    updateLayerFilterParam(layerId, filterBitmap, filterPath, p2_1Path, strength, true)
                    finishBlock?.invoke()
                }
            }
        } else {
            updateLayerFilterParam(layerId, filterBitmap, filterPath, "", strength, true)
            finishBlock?.invoke()
        }
    }

    fun saveNewFilterBmpAsync(
        layerId: String,
        filterBmp: Bitmap,
        finishBlock: () -> Unit
    ) {
        val editParam = getParamManager().getParam(layerId)
        CoroutineScope(Dispatchers.IO).launch {
            val p2_1Path =
                workDir + "thumb_filter_p2_1_" + System.currentTimeMillis() + ".jpg"
            saveBitmap(filterBmp, p2_1Path)
            // Only the thumbnail path changes here, and it is set from the IO thread before
            // finishBlock runs on Main. The bitmap, strength and action type are left as they
            // were.
            editParam.setFilterP2_1Path(p2_1Path)
            Logger2.i(
                "edit_param",
                "update Layer: $layerId`s Filter result:${p2_1Path}"
            )
            withContext(Dispatchers.Main) {
                finishBlock()
            }
        }
    }
    fun updateLayerFilterParam(
        layerId: String,
        p2_1Bmp: Bitmap,
        filterPath: String,
        p2_1Path: String,
        strength: Float,
        toDecrypt: Boolean
    ) {
        val editParam = getParamManager().getParam(layerId)
        editParam.setP2_1(p2_1Bmp)
        editParam.setFilterPath(filterPath)
        editParam.setNeedDecryt(toDecrypt)
        // An empty path leaves the previously stored thumbnail path in place.
        if (p2_1Path.isNotEmpty()) {
            editParam.setFilterP2_1Path(p2_1Path)
        }
        editParam.setFilterStrength(strength)
        // The modified param is written back before the action type is set, so the layer ends up
        // recorded as FILTER with the new values.
        getParamManager().putParam(layerId, editParam)
        getParamManager().setActionType(layerId, ActionType.FILTER)
    }
}
