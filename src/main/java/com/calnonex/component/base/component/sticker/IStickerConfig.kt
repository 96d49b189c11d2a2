package com.calnonex.component.base.component.sticker

/**
 * Saved state of a sticker, from which it is restored.
 */
interface IStickerConfig
