/*
 * None of the members keeps state or calls back. Both setEffectConfig overloads and both
 * setSourceData overloads discard their arguments.
 */
package defaults

import android.graphics.Bitmap
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.filter.IFilterComponent

/**
 * The factory's filter component while no filter module is registered: it does nothing and
 * delivers no result.
 */
class FilterComponentStub : IFilterComponent {
    override fun onPause() {}
    override fun onResume() {}
    override fun onDestory() {}
    override fun setEffectCallback(callback: BaseCallback?) {}
    override fun setEffectConfig(effectConfig: EffectConfig?) {}
    override fun setEffectConfig(onePixelLayout: ViewGroup, needDecrypt: Boolean) {}
    override fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float) {}
    override fun setSourceData(bitmapList: List<Bitmap>, from: Any?, value: Float, needDecrpty: Boolean) {}
    /**
     * finishBlock is never called, so no bitmap reaches the caller, not even null.
     */
    override fun handleFilterWithoutUI(needDecrypted: Boolean, filter: Filter, sourceBitmap: Bitmap, alpha: Float, finishBlock: (Bitmap?) -> Unit) {}
    override fun cancelEdit() {}
    override fun saveEditResult() {}
    override fun clearRes() {}
}
