/*
 * A callable that dismisses the given dialog only if it exists and is showing, and otherwise does
 * nothing.
 */
package com.android.library.common.billinglib.data

import android.app.Dialog

/**
 * loading弹窗正在显示时将其关闭
 */
internal class DismissLoadingAction(private val loadingDialog: Dialog?) :
    () -> Unit {

    override fun invoke() {
        if (loadingDialog != null && loadingDialog.isShowing) {
            loadingDialog?.dismiss()
        }
    }
}
