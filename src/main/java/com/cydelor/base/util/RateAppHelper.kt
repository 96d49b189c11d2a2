/*
 * Shows a rate-the-app dialog whose rate button opens the store page for this package, logging an
 * event each time it is shown.
 */
package com.cydelor.base.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import analytics.Analytics

/** Asks the user to rate the app on its store page. */
object RateAppHelper {

    @JvmStatic
    fun showRateDialog(activity: Activity, from: String, count: Int) {
        // A finishing activity gets neither the dialog nor the event.
        if (activity.isFinishing) return
        // The "from" value joins screen and count with no separator, e.g. "home" and 3 give
        // "home3".
        Analytics.logEventWithParam("rate_dialog_show", "from", "$from$count")
        AlertDialog.Builder(activity)
            .setMessage(picture.editor.pictureeditor.pics.fx.R.string.rate_app_message)
            .setPositiveButton(picture.editor.pictureeditor.pics.fx.R.string.rate_app_rate) { _, _ ->
                try {
                    // The market scheme needs a store app; without one, tapping rate does nothing.
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.packageName)))
                } catch (e: ActivityNotFoundException) {
                    // no store on this device
                }
            }
            .setNegativeButton(picture.editor.pictureeditor.pics.fx.R.string.rate_app_close, null)
            .show()
    }
}
