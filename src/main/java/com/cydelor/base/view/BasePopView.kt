package com.cydelor.base.view

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow

/**
 * A popup window around one content view. The popup is created on first need (createPopup) and
 * shown next to an anchor: the vertical gravity is 0 centre, 1 above, 2 below, 3 aligned to the
 * anchor's top, 4 to its bottom; the horizontal one 0 centre, 1 left of, 2 right of, 3 aligned to
 * the anchor's left, 4 to its right. The offsets are added after.
 */
open class BasePopView {
    private var contentView: View? = null
    private var popup: PopupWindow? = null
    private var focusAndOutside = false
    private var dismissListener: PopupWindow.OnDismissListener? = null

    fun setContentView(view: View): BasePopView = apply { contentView = view }

    fun setFocusAndOutsideEnable(enable: Boolean): BasePopView = apply {
        focusAndOutside = enable
        popup?.let { applyFocus(it) }
    }

    fun setOnDismissListener(listener: PopupWindow.OnDismissListener?): BasePopView = apply {
        dismissListener = listener
        popup?.setOnDismissListener(listener)
    }

    /** Creates the popup and measures its content, so getPopup().width is known before it shows. */
    fun createPopup(): BasePopView = apply {
        if (popup != null) return@apply
        val view = checkNotNull(contentView) { "setContentView first" }
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        popup = PopupWindow(view, view.measuredWidth, view.measuredHeight).also {
            it.setBackgroundDrawable(ColorDrawable(0))
            applyFocus(it)
            it.setOnDismissListener(dismissListener)
        }
    }

    fun getPopup(): PopupWindow = createPopup().popup!!

    fun findView(id: Int): View? = contentView?.findViewById(id)

    fun isShowing(): Boolean = popup?.isShowing == true

    fun dismissPop() {
        popup?.dismiss()
    }

    fun showAtAnchorView(anchor: View, vertGravity: Int, horizGravity: Int, x: Int, y: Int) {
        val window = getPopup()
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val width = window.width
        val height = window.height
        val left = when (horizGravity) {
            1 -> location[0] - width
            2 -> location[0] + anchor.width
            3 -> location[0]
            4 -> location[0] + anchor.width - width
            else -> location[0] + (anchor.width - width) / 2
        }
        val top = when (vertGravity) {
            1 -> location[1] - height
            2 -> location[1] + anchor.height
            3 -> location[1]
            4 -> location[1] + anchor.height - height
            else -> location[1] + (anchor.height - height) / 2
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, left + x, top + y)
    }

    private fun applyFocus(window: PopupWindow) {
        window.isFocusable = focusAndOutside
        window.isOutsideTouchable = focusAndOutside
    }
}
