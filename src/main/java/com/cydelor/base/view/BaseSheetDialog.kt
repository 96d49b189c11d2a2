package com.cydelor.base.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import picture.editor.pictureeditor.pics.fx.R

/**
 * A dialog that sits at the bottom of the screen, full width and [height] px tall.
 */
open class BaseSheetDialog(context: Context, private val height: Int) : Dialog(context, R.style.HomeDialogTheme) {

    override fun show() {
        super.show()
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
    }
}
