/*
 * Implements the split colors component interface with bodies that keep nothing and return nothing
 * useful. Source data, effect configs and callbacks are accepted and dropped. Neither result path
 * calls its finishBlock. The bitmap pool accessors hand off to the interface defaults, and the
 * lifecycle hooks do nothing.
 */
package app.melleza

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.splitcolors.ISplitColorsComponent
import pool.BmpPool

class SplitColorsComponentStub : ISplitColorsComponent {
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    /**
     * Null, so callers must not assume a visible image rectangle exists.
     */
    override fun getImageArea(): RectF? {
        return null
    }

    override fun onDestory() {
    }

    override fun onPause() {
    }

    override fun clearRes() {
    }

    override fun setEffectConfig(effectConfig: EffectConfig?) {
    }

    /**
     * This overload ignores the layout, decrypt flag and bitmap just as the single-argument
     * overload ignores its config.
     */
    override fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean, bitmap: Bitmap?) {
    }

    override fun setSourceData(
        bitmapList: List<Bitmap?>,
        filterList: List<Any?>,
        strengthList: List<Float>,
        effectList: List<List<Pair<String, Any>?>>,
        maskList: List<Pair<String, Any>?>
    ) {
    }

    override fun saveEditResult() {
    }

    /**
     * finishBlock is not called, and getResult below also leaves its finishBlock uncalled, so no
     * result bitmap reaches the caller.
     */
    override fun handleSplitColorsWithoutUI(
        filter: Filter,
        sourceBitmap: Bitmap,
        strength: Float,
        effectParam: List<Pair<String, Any>?>,
        maskPair: Pair<String, Any>?,
        finishBlock: (resultBmp: Bitmap) -> Unit
    ) {
    }

    override fun getResult(finishBlock: (Bitmap) -> Unit) {
    }

    override fun setEffectCallback(callback: BaseCallback?) {
    }

    override fun cancelEdit() {
    }

    override fun onResume() {
    }

}
