/*
 * Calls the listener whenever a back-key event passes through this layout, then continues with the
 * normal dispatch. Both key actions (down and up) trigger it, in both the pre-IME and the normal
 * dispatch paths.
 */
package com.cydelor.edit.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.constraintlayout.widget.ConstraintLayout

class CombineTextInputLayout(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ConstraintLayout(context, attrs, defStyleAttr) {
    var listener: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            listener?.invoke()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The pre-IME path sees the back key before an open soft keyboard consumes it, so the listener
     * can fire while the keyboard is showing.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            listener?.invoke()
        }
        return super.dispatchKeyEventPreIme(event)
    }
}
