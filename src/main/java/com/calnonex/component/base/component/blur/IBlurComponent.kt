package com.calnonex.component.base.component.blur

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SpliteView
import com.calnonex.component.base.blur.api.IBlurConfig
import com.calnonex.component.base.component.static_edit.icellview.IAction

/**
 * Background blur (bokeh) of a photo around its subject.
 */
interface IBlurComponent {
    fun setBlurConfig(config: IBlurConfig)
    fun setBlurCallback(listener: IBlurCallback)
    fun blurBitmap(context: Context, action: IAction, maskBitmap: Bitmap, sourceBitmap: Bitmap, finishBlock: (Bitmap?) -> Unit)

    /** Blurs the background around the mask's subject with the action's bokeh, without a view. */
    fun getBlurWithoutUI(context: Context, action: IAction, maskBitmap: Bitmap, sourceBitmap: Bitmap, finishBlock: (Bitmap) -> Unit) =
        blurBitmap(context, action, maskBitmap, sourceBitmap) { it?.let(finishBlock) }

    /** Blurs the background around the mask's subject with a bokeh shape and level, without a view. */
    fun getBlurWithoutUI(context: Context, type: FaceSegmentView.BokehType, maskBitmap: Bitmap, sourceBitmap: Bitmap, level: Int, finishBlock: (Bitmap) -> Unit)
    fun updateBlurEffect(blurType: FaceSegmentView.BokehType, level: Int)
    fun updatePaintSize(paintSize: Float)
    fun showMaskColor(maskColor: Int)
    fun setResetState(isReset: Boolean)
    fun getSpliteView(): SpliteView?
    fun saveBlurResult()
    fun getBlurResult(): Bitmap?
    fun cancelBlur()

    /** Lets go of what the last blur kept (its view and pictures). */
    fun clearRes()
}
