/*
 * Builds a feedback email off the main thread and offers it to the user's mail apps through a
 * system chooser. An IO coroutine can capture a log file through FeedbackDeviceHelper and builds
 * the subject and body from string resources and device details. It then wraps the log in a
 * FileProvider URI. It finds which activities answer a mailto: SENDTO and makes one copy of the
 * ACTION_SEND template for each of them. Each app is granted access to the log, and the chooser
 * starts on the main dispatcher.
 */
package com.lanrovo.feedback.lib

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FeedBackTool {

    /**
     * Send feedback Async and save log to cache directory, which can be cleaned when cache is clean
     *
     * Note: You have to add provider for log files
     * <provider
     *          android:name="androidx.core.content.FileProvider"
     *          android:authorities="${BuildConfig.APPLICATION_ID}.feedback.provider"
     *          android:exported="false"
     *          android:grantUriPermissions="true">
     *          <meta-data
     *              android:name="android.support.FILE_PROVIDER_PATHS"
     *              android:resource="@xml/feedback_file_paths" />
     * </provider>
     *
     * Please add the following configuration to resxml/file_poths.xml:
     * <paths xmlns:android="http://schemas.android.com/apk/res/android">
     *     <cache-path name="feedback" path="log/"/>
     * </paths>
     */
    fun sendFeedbackEmailAsync(context: Context, attachLog: Boolean, @StringRes titleId: Int, deviceInfo: String, @StringRes signature: Int, userIdForDisplay: String, email: String, @StringRes emailChooserTitle: Int) {
        // Every call starts its own unscoped IO coroutine, so logcat reading and package queries
        // never run on the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            val logFile = if (attachLog) {
                FeedbackDeviceHelper.saveLogToFile(context.applicationContext)
            } else {
                null
            }

            val res = context.resources

            val subject = res.getString(titleId)

            // The signature string comes first, then one labelled line per helper value; RAM is
            // given in megabytes.
            val finalDeviceInfo =
                (res.getString(signature)).toString() +
                        "\nUserId: " + userIdForDisplay + "\nOS Version: " + FeedbackDeviceHelper.getOsVersionName() + "\nApp Version: " + FeedbackDeviceHelper.getAppVersionCode(context) + "\nDevice Model: " + FeedbackDeviceHelper.getDeviceModel() + "\nDeviceRAM: " + FeedbackDeviceHelper.getTotalRamMb(
                    context
                ) + "\nOS Language: " + FeedbackDeviceHelper.getOsLanguage()
            // The caller's deviceInfo text leads, separated from the diagnostics block by two
            // blank lines.
            val emailDetails = "$deviceInfo\n\n\n$finalDeviceInfo"

            val builder = Intent(Intent.ACTION_SEND)
            builder.type = "*/*"
            builder.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            builder.putExtra(Intent.EXTRA_SUBJECT, subject)
            builder.putExtra(Intent.EXTRA_TEXT, emailDetails)
            val logFileUri = if (logFile != null) {
                // The authority must match the manifest provider, packageName plus
                // ".feedback.provider", and the file must lie under the mapped cache log/ path, or
                // getUriForFile throws IllegalArgumentException.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.feedback.provider",
                    logFile
                ).apply {
                    builder.putExtra(Intent.EXTRA_STREAM, this)
                }
            } else {
                null
            }

            // This probe intent is used only to discover apps that handle mailto: links, so plain
            // ACTION_SEND handlers that are not mail clients are left out.
            val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
            val resInfo = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER
            )
            val intentList = arrayListOf<Intent>()
            for (resolveInfo in resInfo) {
                val activityInfo = resolveInfo.activityInfo
                // Each copy keeps the template's extras, while the explicit package and component
                // tie it to one mail app.
                val intent = Intent(builder)
                intent.setPackage(activityInfo.packageName)
                intent.component = ComponentName(activityInfo.packageName, activityInfo.name)

                if (logFileUri != null) {
                    // Access to the log URI is granted to each target package directly, because
                    // the intents themselves carry no grant flags.
                    context.grantUriPermission(
                        activityInfo.packageName,
                        logFileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                intentList.add(intent)
            }
            if (intentList.isNotEmpty()) {
                // The first app's intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS; with a single mail app that array is empty.
                val destination = intentList.removeAt(0)
                val chooserIntent = Intent.createChooser(destination, res.getString(emailChooserTitle))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
                // A non-Activity context, such as the application context, needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (context !is Activity) chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                CoroutineScope(Dispatchers.Main).launch {
                    context.startActivity(chooserIntent)
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                }
            }
        }
    }
}
