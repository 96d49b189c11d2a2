package com.cydelor.base.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import analytics.Analytics
import com.cydelor.base.AppConfigCache
import picture.editor.pictureeditor.pics.fx.R

/**
 * Asks the user to rate the app; "Rate" opens the app's page in the Play Store (or its web page
 * when the store app is missing).
 */
object RateUtils {

    /** [from] names the asking screen in the events; [shownCount] is how often it was shown in this version. */
    @JvmStatic
    fun showRateDialog(activity: Activity, from: String, shownCount: Int) {
        if (activity.isFinishing || activity.isDestroyed) return
        AppConfigCache.setShowCountForThisVersion(shownCount + 1)
        Analytics.onEvent("rate_show", "from", from)
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                Analytics.onEvent("rate_click", "from", from)
                openStorePage(activity)
            }
            .setNegativeButton(R.string.rate_later, null)
            .show()
    }

    private fun openStorePage(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
        }
    }
}
