/*
 * Builds in code a dialog that cannot be cancelled, with a title, a horizontal bar out of 100, a
 * percent label and a cancel text. Callers register a CancelCallback and push values through
 * updateProgress, which clamps them and mirrors the bar in the label. Tapping cancel only calls
 * the callback and leaves dismissing to the caller.
 */
package com.cydelor.base.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import picture.editor.pictureeditor.pics.fx.R

/**
 * Shows how far a download (and the work after it) has got, with a button to cancel it.
 */
class DownloadProgressDialog(activity: Activity) : Dialog(activity, R.style.HomeDialogTheme) {

    interface CancelCallback {
        fun onCancel()
    }

    /**
     * A max of 100 lets progress be read as a percent.
     */
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val percent = TextView(activity)
    private var cancelCallback: CancelCallback? = null

    init {
        // The back key and outside taps cannot close it, so cancelling goes through the callback.
        setCancelable(false)
        // 20 dp in pixels, e.g. 40 px at density 2.0.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundResource(R.drawable.home_dialog_bg)
            addView(TextView(activity).apply {
                setText(R.string.download_progress_title)
                setTextColor(activity.resources.getColor(R.color.home_text_primary))
            })
            // The bar is 240 dp wide, e.g. 480 px at density 2.0.
            addView(bar, LinearLayout.LayoutParams((240 * activity.resources.displayMetrics.density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(percent)
            addView(TextView(activity).apply {
                setText(R.string.download_cancel)
                setTextColor(activity.resources.getColor(R.color.home_accent))
                setPadding(pad, pad / 2, pad, 0)
                setOnClickListener { cancelCallback?.onCancel() }
            })
        }
        setContentView(root)
    }

    /**
     * Null clears it, so the cancel text does nothing.
     */
    fun setCancelCallback(callback: CancelCallback?) {
        cancelCallback = callback
    }

    /** [progress] in percent; [remainMillis] is not shown. */
    fun updateProgress(progress: Int, remainMillis: Long) {
        // Out-of-range values are clamped, e.g. 130 shows 100% and -5 shows 0%.
        bar.progress = progress.coerceIn(0, 100)
        // The label reads the bar back, so both always agree.
        percent.text = "${bar.progress}%"
    }
}
