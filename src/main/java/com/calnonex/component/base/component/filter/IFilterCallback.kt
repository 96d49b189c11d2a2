/*
 * Extends BaseCallback with effect-run events; finishHandleEffect comes bare or with a mutable
 * bitmap list.
 */
package com.calnonex.component.base.component.filter

import android.graphics.Bitmap
import com.calnonex.component.base.BaseCallback

interface IFilterCallback : BaseCallback {
    fun startHandleEffect()
    fun conditionReady()
    fun finishHandleEffect()
    fun cancelListener()
    fun finishHandleEffect(bitmaps: MutableList<Bitmap>)
}
