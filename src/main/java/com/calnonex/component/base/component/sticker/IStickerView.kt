package com.calnonex.component.base.component.sticker

/**
 * A sticker shown over a template.
 */
interface IStickerView
