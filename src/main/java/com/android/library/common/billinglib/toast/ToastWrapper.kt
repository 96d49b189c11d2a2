/*
 * Shows a string resource as a long toast built on the application context.
 */
package com.android.library.common.billinglib.toast

import android.content.Context
import android.widget.Toast

object ToastWrapper {
    fun showLongToast(context: Context, resId: Int) {
        Toast.makeText(context.applicationContext, resId, Toast.LENGTH_LONG).show()
    }
}
