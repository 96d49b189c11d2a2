/*
 * Declares a text view contract built around an ILayer, covering text content, visibility,
 * selection state, a background resource, and a Bitmap export that may return null.
 */
package com.calnonex.component.base.component.text

import android.graphics.Bitmap
import com.calnonex.component.base.component.static_edit.icellview.ILayer

interface IAeTextView {

    fun setTextContent(text: String)

    fun getAeTextLayer(): ILayer

    fun setVisible(visibility: Int)

    fun setSelectStatus(selected: Boolean)

    fun getBitmap(dstWidth: Int, dstHeight: Int): Bitmap?

    fun setAeTextLayer(layer: ILayer, isNormalScale: Boolean)

    fun setAeTextBackgroundResource(resId: Int)

}
