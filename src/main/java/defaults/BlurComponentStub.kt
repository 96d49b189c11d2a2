/*
 * Every member returns at once without keeping state. Only blurBitmap answers through its
 * callback, and the getters answer null.
 */
package defaults

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SpliteView
import com.calnonex.component.base.blur.api.IBlurConfig
import com.calnonex.component.base.component.blur.IBlurCallback
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.component.static_edit.icellview.IAction

/**
 * The factory's blur component while no blur module is registered: it does nothing, and
 * blurBitmap hands back null.
 */
class BlurComponentStub : IBlurComponent {
    override fun setBlurConfig(config: IBlurConfig) {}
    override fun setBlurCallback(listener: IBlurCallback) {}
    /**
     * Calls finishBlock synchronously with null, so the caller's null branch runs before this
     * method returns.
     */
    override fun blurBitmap(context: Context, action: IAction, maskBitmap: Bitmap, sourceBitmap: Bitmap, finishBlock: (Bitmap?) -> Unit) {
        finishBlock(null)
    }
    /**
     * Unlike blurBitmap, finishBlock is never invoked here, so a caller waiting for the callback
     * receives nothing.
     */
    override fun getBlurWithoutUI(
        context: Context, type: FaceSegmentView.BokehType, maskBitmap: Bitmap, sourceBitmap: Bitmap, level: Int,
        finishBlock: (Bitmap) -> Unit
    ) {}
    override fun clearRes() {}
    override fun updateBlurEffect(blurType: FaceSegmentView.BokehType, level: Int) {}
    override fun updatePaintSize(paintSize: Float) {}
    override fun showMaskColor(maskColor: Int) {}
    override fun setResetState(isReset: Boolean) {}
    /**
     * Null here and from getBlurResult, so callers must handle a missing view and a missing
     * result.
     */
    override fun getSpliteView(): SpliteView? = null
    override fun saveBlurResult() {}
    override fun getBlurResult(): Bitmap? = null
    override fun cancelBlur() {}
}
