package com.calnonex.component.base.component.makeup

import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.BaseCallback
import com.calnonex.component.base.EffectConfig
import com.calnonex.component.base.ExtendedBitmapPoolHolder
import com.calnonex.component.base.res.Res

interface IMakeupComponent: ExtendedBitmapPoolHolder {

    fun onPause()

    fun onResume()

    fun onDestory()

    fun clearRes()

    fun setEffectCallback(callback: BaseCallback?)

    fun setEffectConfig(effectConfig: EffectConfig?)

    /**
     * Other may be null, and strengths are passed as a mutable list.
     */
    fun setSourceData(bitmaps: MutableList<Bitmap>, other: MutableList<Res>?, strength: MutableList<Float>)

    /**
     * isRestore defaults to false. The makeup Res and input bitmap may be null, and the callback
     * receives the output bitmap.
     */
    fun handleMakeupWithoutUI(groupId: ViewGroup, isRestore: Boolean = false, mMakupRes: Res?, inputBitmap: Bitmap?, strength: Float, callback: ((Bitmap) -> Unit)?)

    fun cancelEdit()

    fun saveEditResult()

    val result: Array<Bitmap>
}
