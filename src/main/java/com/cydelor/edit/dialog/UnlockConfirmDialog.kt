/*
 * Shows a confirm/cancel/close panel as a RelativeLayout whose layout is inflated only the first
 * time it becomes visible. Confirm and cancel each notify the optional UnlockListener and then
 * hide the view, while close hides it without notifying.
 */
package com.cydelor.edit.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes

/**
 * 弹出简单弹窗
 *
 */
class UnlockConfirmDialog : RelativeLayout {

    interface UnlockListener {
        fun onCancel()

        fun onConfirm()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    private var listener: UnlockListener? = null
    private var initialized: Boolean = false

    fun setListener(listener: UnlockListener?) {
        this.listener = listener
    }

    /**
     * The initialized flag makes inflation happen once; without it, every show would inflate
     * another copy of the layout into this view and bind the buttons again.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.VISIBLE && !initialized) {
            initialized = true
            initViews()
        }
        super.setVisibility(visibility)
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(LayoutRes.EDIT_LAYOUT_UNLOCK_CONFIRM, this, true)
        findViewById<View>(EditResourceIds.EDIT_UNLOCK_CONFIRM_CONFIRM).setOnClickListener { v ->
            onConfirmClick(v)
        }
        findViewById<View>(EditResourceIds.EDIT_UNLOCK_CONFIRM_CANCEL).setOnClickListener { v ->
            onCancelClick(v)
        }
        findViewById<View>(EditResourceIds.EDIT_UNLOCK_CONFIRM_CLOSE).setOnClickListener { v ->
            onCloseClick(v)
        }
    }

    private fun onConfirmClick(v: View?) {
        listener?.onConfirm()
        // Hiding goes through the overridden setVisibility, which skips inflation because the
        // value is GONE.
        visibility = View.GONE
    }

    private fun onCancelClick(v: View?) {
        listener?.onCancel()
        visibility = View.GONE
    }

    private fun onCloseClick(v: View?) {
        visibility = View.GONE
    }

}
