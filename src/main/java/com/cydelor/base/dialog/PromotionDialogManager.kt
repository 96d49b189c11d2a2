package com.cydelor.base.dialog

import android.app.Activity
import android.app.Dialog

/** Shows a promotion dialog over a screen, when there is one and the screen is still alive. */
class PromotionDialogManager private constructor() {

    fun show(activity: Activity, dialog: Dialog?) {
        if (dialog == null || activity.isFinishing || activity.isDestroyed) return
        dialog.show()
    }

    companion object {
        private val instance = PromotionDialogManager()

        @JvmStatic
        fun getInstance(): PromotionDialogManager = instance
    }
}
