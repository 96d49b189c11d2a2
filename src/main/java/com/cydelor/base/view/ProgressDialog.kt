/*
 * Shows a percentage progress dialog with a cancel button and animated progress changes.
 * setProgress either writes the text at once or runs a ValueAnimator whose updates go through the
 * same guarded text writer. dismiss and hide stop the animator and reset the progress to 0. Cancel
 * taps and back presses are passed to the registered CancelCallback.
 */
package com.cydelor.base.view

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.base.Ids
import com.cydelor.base.LayoutIds
import com.cydelor.base.StyleRes

class ProgressDialog(context: Context) : Dialog(context, StyleRes.dialog_theme) {

    interface CancelCallback {
        fun onCancel()
    }

    /**
     * Guards progress and the text, so the compare and the write in applyProgressText happen as
     * one step.
     */
    private val lock: Any = Any()

    private var percentText: TextView? = null
    private var cancelButton: ImageView? = null
    private var loadingDialog: CancelCallback? = null
    private var animator: ValueAnimator? = null
    private var progress = 0

    init {
        setContentView(LayoutIds.dialog_progress)
        percentText = findViewById(Ids.tv_progress)
        cancelButton = findViewById(Ids.iv_cancel)
        cancelButton?.setOnClickListener { onCancelClicked(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun onCancelClicked(v: View) {
        loadingDialog?.onCancel()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        loadingDialog?.onCancel()
    }

    override fun show() {
        try {
            // Any exception from the base call is swallowed, so show, hide and dismiss never throw
            // to callers.
            super.show()
        } catch (ignored: Exception) {

        }
    }

    private fun onAnimationUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Int
        applyProgressText(v)
    }

    private fun applyProgressText(v: Int) {
        synchronized(lock) {
            // Skipping equal values avoids rewriting the text on animator frames that repeat an
            // integer.
            if (progress != v) {
                progress = v
                percentText?.text = "$v%"
            }
        }
    }

    fun cancelAnimation() {
        animator?.cancel()
    }

    override fun dismiss() {
        cancelAnimation()
        setProgress(0, 0)
        try {
            super.dismiss()
        } catch (ignored: Exception) {

        }
    }

    override fun hide() {
        animator?.cancel()
        setProgress(0, 0)
        try {
            super.hide()
        } catch (ignored: Exception) {

        }
    }

    fun setLoadingDialog(cancelLoadingCallback: CancelCallback?) {
        loadingDialog = cancelLoadingCallback
    }

    fun setProgress(v: Int, animationDuration: Long) {
        // Decreases and zero durations jump straight to the value. For example, at 40,
        // setProgress(30, 500) shows "30%" at once, while setProgress(80, 1000) animates from 40
        // to 80 over one second.
        if (v <= progress || animationDuration == 0L) {
            applyProgressText(v)
        } else {
            animator?.cancel()
            animator = ValueAnimator.ofInt(progress, v)
            animator?.let {
                it.duration = animationDuration
                it.addUpdateListener { animation -> onAnimationUpdate(animation) }
                it.start()
            }
        }
    }
}
