/*
 * Declares a makeup component that applies a Res to one bitmap without UI through finishBlock, or
 * to lists of bitmaps, resources and strengths. The edit ends with save or cancel, and the result
 * comes back as a bitmap array.
 */
package com.calnonex.component.base.component.makeup

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import com.calnonex.component.base.res.Res

interface IMakeupComponent: ExtendedBitmapPoolHolder {
    fun handleMakeupWithoutUI(layout: ViewGroup, needFeather: Boolean, res: Res, sourceBitmap: Bitmap, progress: Float, finishBlock: (Bitmap) -> Unit)
    fun setSourceData(bitmapList: List<Bitmap>, resList: List<Res>, strengthList: List<Float>)
    fun saveEditResult()
    /**
     * Results come back as an array, unlike the list inputs that setSourceData takes.
     */
    fun getResult(): Array<Bitmap>
    fun cancelEdit()
    fun onResume()
    fun onPause()
    fun onDestory()
    fun clearRes()
    fun setEffectConfig(effectConfig: EffectConfig?)
    fun setEffectCallback(callback: BaseCallback?)
}
