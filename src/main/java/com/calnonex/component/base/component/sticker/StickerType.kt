/*
 * Two sticker content kinds, BITMAP and GIF.
 */
package com.calnonex.component.base.component.sticker

enum class StickerType {
    BITMAP,
    GIF
}
