/*
 * Declares the same eight events as IDyTextCallBack, but the methods that carry a view receive an
 * IDynamicTextView; SimpleDynamicTextCallback gives all of them empty bodies.
 */
package com.calnonex.component.base.component.text

import android.graphics.Rect
import com.calnonex.component.base.BaseCallback

interface IDynamicTextCallback : BaseCallback {
    fun onEdit(view: IDynamicTextView)

    fun onScale(view: IDynamicTextView)

    fun onDelete(view: IDynamicTextView)

    fun startHandleEffect()

    fun finishHandleEffect()

    fun onRectChange(rect: Rect)

    fun onTextAreaClick(view: IDynamicTextView)

    fun conditionReady()
}
