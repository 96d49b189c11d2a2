package com.cydelor.base

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Reads the channel this install came from: the "CHANNEL" meta-data of the application when the
 * build names one, else the store that installed it.
 */
class ChannelReader private constructor(private val context: Context) {
    fun getChannelName(): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        info.metaData?.getString("CHANNEL")?.let { return it }
        @Suppress("DEPRECATION")
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // No install source is known (the app was not installed by a store or installer).
            null
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context?): ChannelReader? = context?.let { ChannelReader(it.applicationContext) }
    }
}
