/*
 * Reads this app's version from its own package info. A missing package gives 0 for the code or an
 * empty string for the name.
 */
package com.cydelor.common.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The installed app's version, from the package manager. */
object AppVersionUtils {
    @JvmStatic
    fun getVersionCode(context: Context): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From Android 9 (P), the long code includes the major part. Before that, the int code is
        // widened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }

    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
