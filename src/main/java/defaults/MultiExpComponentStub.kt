/*
 * Apart from the matrix accessors, every member returns without effect, and no finishBlock passed
 * in is ever invoked. The only state is a float array that setMatrix replaces and getMatrix
 * returns, so a matrix set earlier stays until the next setMatrix.
 */
package defaults

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.ViewGroup
import com.cydelor.mediabridgelib.bean.Filter
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.component.multiexp.IMultiExpComponent

/**
 * The factory's multiple-exposure component while no multiexp module is registered: it does
 * nothing and delivers no result.
 */
class MultiExpComponentStub : IMultiExpComponent {
    /**
     * Starts as nine zeros until setMatrix is called.
     */
    private var matrix = FloatArray(9)
    override fun onPause() {}
    override fun onResume() {}
    override fun onDestory() {}
    override fun setEffectCallback(callback: BaseCallback?) {}
    override fun setEffectConfig(config: EffectConfig?) {}
    override fun setEffectConfig(onePixelLayout: ViewGroup, isReverse: Boolean, bitmap: Bitmap?) {}
    override fun setSourceData(bitmapList: List<Bitmap>, filterList: List<Filter?>, strengthList: List<Float>, maskList: List<Pair<String, Any>?>, useFaceProtect: Boolean) {}
    override fun setSourceData(multiExpFilter: Filter, commonFilter: Filter?, commonFilterStrength: Float?, sourceBitmap: Bitmap, strength: Float, maskParam: Pair<String, Any?>?, useFaceProtect: Boolean) {}
    /**
     * Neither overload of handleMultiExpWithoutUI calls finishBlock, so callers get no bitmap from
     * this stub.
     */
    override fun handleMultiExpWithoutUI(filter: Filter, sourceBitmap: Bitmap, strength: Float, matrixParam: Pair<String, Any>?, maskParam: Pair<String, Any>?, finishBlock: (Bitmap) -> Unit) {}
    override fun handleMultiExpWithoutUI(multiExpFilter: Filter, commonFilter: Filter?, commonFilterStrength: Float?, sourceBitmap: Bitmap, strength: Float, matrixParam: Pair<String, Any?>?, maskParam: Pair<String, Any?>?, finishBlock: (Bitmap) -> Unit) {}
    override fun resetTouchView() {}
    override fun cancelEdit() {}
    override fun saveEditResult() {}
    override fun setShowBmp(bitmap: Bitmap) {}
    override fun setBorderColor(color: Int) {}
    override fun doLandmarkDetector(bitmap: Bitmap) {}
    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes what later
     * calls see.
     */
    override fun getMatrix(): FloatArray = matrix
    /**
     * Keeps the caller's array reference without copying it or checking its length, so later edits
     * to that array show through getMatrix.
     */
    override fun setMatrix(mat: FloatArray) {
        matrix = mat
    }
    override fun getResult(finishBlock: (Bitmap) -> Unit) {}
    override fun enableTouch(enableMove: Boolean, enableScale: Boolean) {}
    override fun clearRes() {}
    /**
     * Null, so no image area is reported.
     */
    override fun getImageArea(): RectF? = null
}
