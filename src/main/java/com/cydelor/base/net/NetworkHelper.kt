package com.cydelor.base.net

import android.os.Build
import com.cydelor.common.utils.AppContextHolder
import java.util.Locale

/**
 * Facts about this device and install that the app's servers and the attribution SDK are given.
 * Needs AppContextHolder to be set.
 */
object NetworkHelper {
    fun getDeviceInfo(): Map<String, String> {
        val context = AppContextHolder.getContext()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val locale = Locale.getDefault()
        return mapOf(
            "package" to context.packageName,
            "appVersion" to (info.versionName ?: ""),
            "osVersion" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT.toString(),
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "language" to locale.language,
            "country" to locale.country
        )
    }
}
