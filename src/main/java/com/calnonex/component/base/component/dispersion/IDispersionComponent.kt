/*
 * Callers set a callback and a config, then pass the source, mask and fragment images with the
 * starting parameters. After that they can change one parameter at a time or swap the images. They
 * forward the host's resume, pause and destroy calls, and at the end read the result through a
 * block, cancel the edit or clear resources.
 */
package com.calnonex.component.base.component.dispersion

import android.graphics.Bitmap
import android.graphics.PointF
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder

/**
 * Dispersion (particles blown off the subject) effect.
 */
interface IDispersionComponent : ExtendedBitmapPoolHolder {
    fun setEffectCallback(callback: BaseCallback?)
    fun setEffectConfig(config: EffectConfig?)
    fun setSourceData(
        mBitmap: Bitmap?,
        mask: Bitmap?,
        defaultBitmap: Bitmap?,
        fragmentBitmap: Bitmap?,
        strength: Float,
        spiritAlpha: Float,
        pointSize: Float,
        divisionNumber: Int,
        anchorPoint: PointF?,
        posterized: Boolean
    )
    fun updateParamImages(mBitmap: Bitmap?, mask: Bitmap?, fragmentBitmap: Bitmap?)
    fun setStrength(strenght: Float)
    fun setAlpha(alpha: Float)
    fun setPointSize(size: Float)
    fun setSpiritDivide(divide: Int)
    fun setAnchor(anchor: PointF)
    fun setReverse(reverse: Boolean)
    fun onResume()
    fun onPause()
    fun onDestory()
    /**
     * The result comes back through finishBlock rather than as a return value.
     */
    fun getResult(finishBlock: (Bitmap) -> Unit)
    fun cancelEdit()
    fun clearRes()
}
