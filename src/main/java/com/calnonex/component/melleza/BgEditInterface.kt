package com.calnonex.component.melleza

import android.graphics.Bitmap
import com.calnonex.component.base.component.edit.param.BgEditParam
import com.calnonex.component.base.component.edit.param.IBgEditParam
import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.melleza.view.StaticModelCellView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * background replacement: the layer's cut-out subject put in front of a new background
 */
interface BgEditInterface : MelleZaHost {

    fun getBgEditParam2(layerId: String): IBgEditParam? = getParamManager().getParam(layerId)

    /**
     * Puts frontBmp (the subject) over background, keeps the result as the layer's picture and
     * calls finishBlock with uid; nothing is kept when the result is stale or missing.
     */
    fun applyBgEdit(
        uid: String?,
        layerId: String,
        frontBmp: Bitmap,
        background: Bitmap,
        withIO: Boolean,
        finishBlock: (String?) -> Unit
    ) {
        val context = getContext() ?: return finishBlock(uid)
        val param = BgEditParam(background, context, uid, layerId)
        param.segmentBitmap = frontBmp
        bmpEdit.doBgReplace(param) { _, composed ->
            if (composed == null || uid != getTaskUid(layerId)) {
                finishBlock(uid)
                return@doBgReplace
            }
            applyBgBitmap(layerId, composed, withIO) { finishBlock(uid) }
        }
    }

    fun applyBgEditWithCallback(
        uid: String?, layerId: String, frontBmp: Bitmap, background: Bitmap, withIO: Boolean,
        finishBlock: (String?) -> Unit
    ) = applyBgEdit(uid, layerId, frontBmp, background, withIO, finishBlock)

    /** Keeps bgBmp as the layer's background result and shows it; with IO it is also saved among the work files. */
    fun applyBgBitmap(layerId: String, bgBmp: Bitmap, withIO: Boolean = true, finishBlock: () -> Unit) {
        val param = getParamManager().getParam(layerId)
        param.bgBmp = bgBmp
        param.p2_1 = bgBmp
        getUiScope().launch { (getCellViewViaLayerId(layerId) as? StaticModelCellView)?.showFront(bgBmp) }
        getParamManager().setActionType(layerId, ActionType.BG)
        val dir = workDir
        if (!withIO || dir == null) {
            finishBlock()
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val path = saveBitmap(bgBmp, dir + "thumb_bg_p2_1_" + System.currentTimeMillis() + ".jpg")
            withContext(Dispatchers.Main) {
                if (path.isNotEmpty()) param.p2_1Path = path
                finishBlock()
            }
        }
    }
}
