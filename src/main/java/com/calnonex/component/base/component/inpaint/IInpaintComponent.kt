/*
 * Declares an inpaint component that takes a config, an image and a callback, and steps forward
 * and back with matching enable flags. It can inpaint an image with a mask without UI, and ends by
 * saving or cancelling.
 */
package com.calnonex.component.base.component.inpaint

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.inpaint.InpaintView
import com.cydelor.inpaint.SpliteInpaintView
import com.calnonex.component.base.BitmapPoolHolder

interface IInpaintComponent: BitmapPoolHolder  {
    fun setInpaintConfig(config: IInpaintConfig?)

    fun setImage(bitmap: Bitmap)

    fun setInpaintCallback(callback: IInpaintCallback)

    fun nextSetup()

    fun preSetup()

    val isNextSetupEnable: Boolean

    val isPreSetupEnable: Boolean

    /**
     * Every parameter, the callback included, is nullable, and the callback gets a nullable
     * Bitmap.
     */
    fun simpleInpaintWithoutUI(context: Context?, image: Bitmap?, mask: Bitmap?, callback: ((Bitmap?) -> Unit)?)

    fun showPaintSize(isShow: Boolean)

    fun setInpaintSize(size: Float)

    fun cancelInpaintEdit()

    fun saveInpaintEdit(): String?

    val inpaintView: SpliteInpaintView?

    val inpaintResult: Bitmap?

    fun clearRes()

    fun setInpaintListener(callback: InpaintView.InpaintListener?)
}
