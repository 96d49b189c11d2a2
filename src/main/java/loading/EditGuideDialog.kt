package loading

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.TextView
import picture.editor.pictureeditor.pics.fx.R

/**
 * The first-visit guide of the template editor: one line telling where to tap; a tap closes it and
 * the listener then shows the photo list's own guide.
 */
class EditGuideDialog(activity: Activity, private val listener: OnGuideListener?) :
    Dialog(activity, R.style.EditLoadingDialogTheme) {

    fun interface OnGuideListener {
        fun onGuideFinish()
    }

    init {
        val text = TextView(activity).apply {
            gravity = Gravity.CENTER
            setText(R.string.edit_guide_tip)
            setOnClickListener { dismiss() }
        }
        setContentView(text)
        setOnDismissListener { listener?.onGuideFinish() }
    }
}
