/*
 * Turns a cell into its screen bounds, which attachTouchView tests raw touch points against.
 */
package com.calnonex.component.melleza.extension

import android.graphics.Rect
import android.view.View
import com.calnonex.component.base.component.static_edit.IStaticCellView

/** Where the layer's view is on the screen. */
fun IStaticCellView.toRect(): Rect {
    // A cell that is not a View gets an empty Rect, which contains no point.
    val view = this as? View ?: return Rect()
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
}
