package com.calnonex.component.base.component.sticker

/**
 * A sticker shown over a template.
 */
interface IStickerView {
    /** Whether the sticker shows its edit frame and handles. */
    fun setInEdit(inEdit: Boolean)
}
