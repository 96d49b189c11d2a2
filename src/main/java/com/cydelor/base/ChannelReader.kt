package com.cydelor.base

import android.content.Context
import android.content.pm.PackageManager

/** Reads the distribution channel the app was built for: the manifest's meta-data "CHANNEL". */
class ChannelReader private constructor(private val context: Context) {

    fun getChannelName(): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL")
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context?): ChannelReader? = context?.let { ChannelReader(it.applicationContext ?: it) }
    }
}
