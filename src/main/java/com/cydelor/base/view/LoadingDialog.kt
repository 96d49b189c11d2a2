package com.cydelor.base.view

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import picture.editor.pictureeditor.pics.fx.R

/**
 * A spinner over the screen while something loads.
 */
class LoadingDialog(activity: Activity) : Dialog(activity, R.style.HomeDialogTheme) {
    init {
        setCancelable(false)
        setContentView(ProgressBar(activity))
    }
}
