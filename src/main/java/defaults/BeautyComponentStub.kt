/*
 * Every setter and lifecycle call returns without storing anything, so the stub keeps no state,
 * and its results do not depend on the order of calls.
 */
package defaults

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.beauty.IBeautyCallback
import com.calnonex.component.base.component.beauty.IBeautyComponent
import com.calnonex.component.base.component.beauty.IBeautyConfig

/**
 * The factory's beauty component while no beauty module is registered: it does nothing, and
 * handleBeautyWithoutUI hands the source back unchanged.
 */
class BeautyComponentStub : IBeautyComponent {
    override fun setBeautyConfig(config: IBeautyConfig) {}
    override fun setBeautyCallback(beautyCallback: IBeautyCallback?) {}
    override fun setSourceData(bitmapList: MutableList<Bitmap>, whiteStrengthList: MutableList<Float>, beautyStrengthList: MutableList<Float>) {}
    /**
     * Calls finishBlock synchronously, before returning, with the same Bitmap instance. The
     * layout, the decrypt flag and both strength parameters are ignored.
     */
    override fun handleBeautyWithoutUI(layout: ViewGroup, needDecrypt: Boolean, sourceBitmap: Bitmap, brightParam: Float, whiteParam: Float, finishBlock: (Bitmap) -> Unit) {
        finishBlock(sourceBitmap)
    }
    /**
     * A new empty array, never null, so callers can iterate over it without a check.
     */
    override fun getResult(): Array<Bitmap> = emptyArray()
    override fun saveEditResult() {}
    override fun cancelEdit() {}
    override fun clearRes() {}
}
