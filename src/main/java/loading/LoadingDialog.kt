/*
 * Builds the dialog's layout in code as a vertical stack: the close button, a progress bar half
 * the screen wide, and the percentage text. A progress call updates the bar and its label
 * together. A close tap dismisses the dialog first and then runs the listener. release clears the
 * listener so the caller's lambda is no longer held.
 */
package loading

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import picture.editor.pictureeditor.pics.fx.R

/**
 * The template editor's loading dialog: a progress bar with its percentage and a close button that
 * is enabled only when the caller allows it.
 */
class LoadingDialog(private val activity: Activity) : Dialog(activity, R.style.EditLoadingDialogTheme) {
    /**
     * The bar runs from 0 to 100, matching the percentage shown in the label.
     */
    private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val percentText = TextView(activity).apply { gravity = Gravity.CENTER }
    private val closeView = ImageView(activity).apply { setImageResource(android.R.drawable.ic_menu_close_clear_cancel) }
    private var onClose: (() -> Unit)? = null

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(closeView)
            addView(progressBar, LinearLayout.LayoutParams(activity.resources.displayMetrics.widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(percentText)
        }
        setContentView(root)
        closeView.setOnClickListener {
            dismissLoading()
            onClose?.invoke()
        }
        // Starts the label at 0% so it is not blank before the first update.
        setProgress(0)
    }

    fun setOnCloseListener(listener: () -> Unit) {
        onClose = listener
    }

    fun setCloseEnable(enable: Boolean) {
        closeView.isEnabled = enable
        closeView.alpha = if (enable) 1f else 0.3f
    }

    fun showDialog() {
        // Skips showing while the activity is finishing or destroyed, since the window it would
        // attach to is going away.
        if (!activity.isFinishing && !activity.isDestroyed) show()
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
        percentText.text = "$progress%"
    }

    fun updateProgress(progress: Int) = setProgress(progress)

    fun dismissLoading() {
        if (isShowing) dismiss()
    }

    fun release() {
        dismissLoading()
        onClose = null
    }
}
