/*
 * Blurs a layer's background bitmap and stores the result in that layer's edit param, marking the
 * layer's action as BLUR. The blur and bokeh jobs call back with the task uid they were started
 * with. When that uid no longer matches getTaskUid(layerId), the result is dropped and the caller
 * is still notified. Results that are kept go through saveBlurResultAsync. When updateImg is true,
 * it writes a JPEG thumbnail on the IO dispatcher and then updates the params on Main before the
 * callback runs.
 */
package com.calnonex.component.melleza

import android.content.Context
import android.graphics.Bitmap
import bitmaputil.SizedBitmapLoader
import com.cydelor.common.utils.Logger2
import com.cydelor.facesegment.FaceSegmentView
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.edit.param.BokehEditParam
import com.calnonex.component.base.component.static_edit.ActionResult
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.icellview.IAction
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * blur
 */
interface BlurEditInterface : MelleZaHost {

    /**
     * 对图层背景做默认模糊（不绘制），完成后保存模糊结果
     */
    fun handleLayerDefaultBlur(
        uid: String?,
        layerId: String,
        bgBitmap: Bitmap?,
        context: Context,
        actions: ArrayList<IAction>,
        action: IAction,
        finishBlock: (String, ActionResult, String?) -> Unit
    ) {
        Logger2.log("edit_param", "handleDefaultBlur")
        // A missing background ends at once with a failed ActionResult, and no blur job starts.
        if (null == bgBitmap) {
            finishBlock(layerId, ActionResult(false, action), uid)
            return
        }
        // Two mutable ARGB_8888 copies are made: targetBitmap is the blur input and resultBmp the
        // output buffer, so bgBitmap itself is never handed to the blur component.
        val targetBitmap: Bitmap = bgBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val blurComponent = ComponentFactory.instance.blurComponent!!
        //异步blur，不绘制
        val resultBmp = targetBitmap.copy(Bitmap.Config.ARGB_8888, true)
        GlobalScope.launch {
            blurComponent.getBlurWithoutUI(
                context,
                action,
                resultBmp,
                targetBitmap
            ) { blurBmp: Bitmap ->
                //防止快速切换，旧的算法回来还持有旧的图，去拿Blur，导致blur成异常的图
                if (uid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layerId)) {
                    // A newer task has replaced this one for the layer, so blurBmp is not saved
                    // and the caller gets a failed result.
                    finishBlock(layerId, ActionResult(false, action), uid)
                    return@getBlurWithoutUI
                }
                // A null action intensity is stored as strength 0.0f.
                saveBlurResultAsync(
                    layerId,
                    toBokehType(action.bokehType),
                    action.intensity ?: 0.0f,
                    blurBmp
                ) {
                    // Success is reported only after the save has finished.
                    finishBlock.invoke(layerId, ActionResult(true, action), uid)
                }
            }
        }
    }

    fun startBlurEdit(
        uid: String?,
        context: Context,
        layId: String,
        sourceBitmap: Bitmap,
        blurType: FaceSegmentView.BokehType,
        bokeh: Int,
        updateImg: Boolean,
        finishBlock: (String?) -> Unit
    ) {
        // The param is looked up before the bokeh job starts, and its fields are written when the
        // job's callback runs.
        val editParam = getParamManager().getParam(layId)
        val targetBitmap: Bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val param = BokehEditParam(sourceBitmap, context, targetBitmap, uid, layId)
        Logger2.log("edit_param", "start Blur Edit")
        bmpEdit.doBoken(param) { bokenBmp: Bitmap, taskUid: String? ->
            if (taskUid != ComponentFactory.instance.melleZaComponent!!.getTaskUid(layId)) {
                // The stale bitmap is recycled, but finishBlock still gets the stale uid, so the
                // caller must compare uids itself to tell this apart from success.
                SizedBitmapLoader.recycle(bokenBmp)
                finishBlock.invoke(taskUid)
                return@doBoken
            }
            editParam.p2_1 = bokenBmp
            editParam.blurType = blurType
            editParam.blurStrength = bokeh.toFloat()
            saveBlurResultAsync(
                layId,
                blurType,
                bokeh.toFloat(),
                bokenBmp,
                updateImg
            ) { finishBlock.invoke(taskUid) }
        }
    }

    fun saveBlurResultAsync(
        layerId: String,
        blurType: FaceSegmentView.BokehType,
        blurStrength: Float,
        blurBitmap: Bitmap,
        updateImg: Boolean = true,
        callback: (() -> Unit)?
    ) {
        // Without a work directory the callback still runs, but nothing is saved and no param or
        // action type changes.
        val thumbCacheFolder = workDir ?: run {
            callback?.invoke()
            return
        }
        val editParam = getParamManager().getParam(layerId)
        if (updateImg) { // 异步写p2_1与状态
            CoroutineScope(Dispatchers.IO).launch {
                var thumbP2_1Path = ""
                if (updateImg) {
                    val thumbBlurPath =
                        "${thumbCacheFolder}thumb_blur_p2_1_${System.currentTimeMillis()}.jpg"
                    thumbP2_1Path = saveBitmap(blurBitmap, thumbBlurPath)
                }
                Logger2.log("edit_param", "save Blur Edit result")
                withContext(Dispatchers.Main) {
                    editParam.p2_1 = blurBitmap
                    editParam.blurType = blurType
                    editParam.blurStrength = blurStrength
                    // An empty path from saveBitmap leaves the earlier blurP2_1Path in place.
                    if (thumbP2_1Path.isNotEmpty()) {
                        editParam.blurP2_1Path = thumbP2_1Path
                    }
                    getParamManager().setActionType(layerId, ActionType.BLUR)
                    getParamManager().putParam(layerId, editParam)
                    callback?.invoke()
                }
            }
        } else {
            // With updateImg false, the param is updated at once on the calling thread, no
            // thumbnail is written, and blurP2_1Path keeps its earlier value.
            editParam.p2_1 = blurBitmap
            editParam.blurType = blurType
            editParam.blurStrength = blurStrength
            getParamManager().setActionType(layerId, ActionType.BLUR)
            getParamManager().putParam(layerId, editParam)
            callback?.invoke()
        }
    }
}
