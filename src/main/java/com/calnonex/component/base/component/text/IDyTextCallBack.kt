/*
 * Declares the events an IDyTextView reports: edit, scale, delete and text-area click pass the
 * view, while onRectChange passes a Rect.
 */
package com.calnonex.component.base.component.text

import android.graphics.Rect
import com.calnonex.component.base.BaseCallback

interface IDyTextCallBack : BaseCallback {
    fun onEdit(view: IDyTextView)

    fun onScale(view: IDyTextView)

    fun onDelete(view: IDyTextView)

    fun startHandleEffect()

    fun finishHandleEffect()

    fun onRectChange(rect: Rect)

    fun onTextAreaClick(view: IDyTextView)

    fun conditionReady()
}
