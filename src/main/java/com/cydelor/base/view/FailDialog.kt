package com.cydelor.base.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup

/**
 * The centred "failed, retry?" dialog of the screens: the caller sets its content view; with a
 * width and height in pixels the window takes that size.
 */
class FailDialog @JvmOverloads constructor(
    context: Context,
    private val width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    private val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
) : Dialog(context) {

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(width, height)
    }

    /** Runs [callback] when the dialog goes away. */
    fun setOnDismissCallback(callback: () -> Unit) {
        setOnDismissListener { callback() }
    }
}
