/*
 * Sticker listener that is told of rect changes and of delete, copy or edit actions on a given
 * sticker view.
 */
package com.calnonex.component.base.component.sticker

import android.graphics.Rect

interface IStickerCallback {
    fun onRectChange(rect: Rect)
    fun onDelete(currentView: IStickerView)
    fun onCopy(currentView: IStickerView)
    fun onEdit(currentView: IStickerView)
}
