/*
 * Lists the three bitmap kinds STROKE, FRONT and BG used by static editing.
 */
package com.calnonex.component.base.component.static_edit

enum class BitmapType {
    STROKE, FRONT, BG
}
